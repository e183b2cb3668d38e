/*
 * Base for home page fragments that depend on a delivery area, keeping the area shown (mArea) and
 * the configuration's selected area when it was last synced (mOriginalConfigurationArea). onCreate
 * restores both from saved state, else takes mArea from the arguments, then fills any still
 * missing one from the configuration. onStart adopts a newly selected area and tells the subclass
 * through onAreaChanged; onSaveInstanceState stores both areas.
 */
package com.taltavik.tastykhana.fragments.user;

import android.os.Bundle;

import com.taltavik.tastykhana.custom.fragments.HomePageFragment;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.utils.ConfigurationStore;

public abstract class HomePageFragmentWithArea extends HomePageFragment
{

    private static final String BUNDLE_SAVED_AREA = "saved_area";
    protected Area mArea;

    protected Area mOriginalConfigurationArea;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Saved state takes priority over arguments, so a recreated fragment keeps the area it
            // last used.
            mArea = savedInstanceState.getParcelable("a");
            mOriginalConfigurationArea = savedInstanceState.getParcelable(BUNDLE_SAVED_AREA);
        }
        else if( getArguments() !=null)
        {
            mArea = getArguments().getParcelable("a");
        }

        if (ConfigurationStore.getConfiguration() != null)
        {
            if (mArea == null)
            {
                mArea = ConfigurationStore.getConfiguration().getSelectedArea();
            }

            // For example, arguments give area A while the configuration holds B: mArea is A and
            // the remembered area is B, so onStart keeps A until the configuration changes to
            // something other than B.
            if (mOriginalConfigurationArea == null)
            {
                mOriginalConfigurationArea = ConfigurationStore.getConfiguration().getSelectedArea();
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Pick up an area selected elsewhere while this fragment was stopped
        if (ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getSelectedArea() != null && !ConfigurationStore.getConfiguration().getSelectedArea().equals(mOriginalConfigurationArea))
        {
            mArea = ConfigurationStore.getConfiguration().getSelectedArea();
            // Remembering the new area makes the change fire onAreaChanged only once, not on every
            // later start.
            mOriginalConfigurationArea = mArea;

            onAreaChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under "a", the same key used for arguments.
        outState.putParcelable("a", mArea);
        outState.putParcelable(BUNDLE_SAVED_AREA, mOriginalConfigurationArea);
    }

    /**
     * Called from onStart after mArea has already been set to the new area.
     */
    protected abstract void onAreaChanged();

}
