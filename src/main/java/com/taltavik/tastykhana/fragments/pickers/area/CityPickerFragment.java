/*
 * Shows a picker of all cities, fetched each time loading runs. The title is the server-configured
 * "city" label when one exists, and NEXTGEN_CITY is passed as the string resource. From
 * onViewCreated to onDestroyView, a CityChangedEvent on EventBus moves the selection to the new
 * city. A pick goes to a parent fragment or activity implementing CityPickerListener, or else to
 * the base class, and a finished load reports the current selection through onItemDataUpdated.
 */
package com.taltavik.tastykhana.fragments.pickers.area;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.CityPickerAdapter;
import com.taltavik.tastykhana.adapters.ItemsPickerAdapter;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.callbacks.addressHandler.CityChangedEvent;
import com.taltavik.tastykhana.data.models.City;
import com.taltavik.tastykhana.data.models.configuration.FormElement;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetAllCitiesRequest;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 
 * Picker Fragment which shows list of cities
 * 
 */
public class CityPickerFragment extends ItemPickerFragment<City> {

    private static String getServerTitle() {

        // Returns null when the configuration has no "city" form element.
        FormElement element = FormElement.getElementForType("city");
        String title = null;
        if (element != null) {
            title = element.getLabel();
        }
        return title;
    }

    /**
     * Preselects by list position rather than by item.
     */
    public static CityPickerFragment getInstance(int currentPosition, boolean showLoadingInitially) {

        CityPickerFragment fragment = new CityPickerFragment();

        fragment.setArguments(getBundleParams(currentPosition, getServerTitle(),
                R.string.NEXTGEN_CITY, showLoadingInitially));
        return fragment;
    }

    /**
     * @param currentItem
     * @param showLoadingInitially : Whether to show loader initially
     * @return
     */
    public static CityPickerFragment getInstance(City currentItem, boolean showLoadingInitially) {

        // Preselects a given city; both factories use the same title and string resource.
        CityPickerFragment fragment = new CityPickerFragment();
        fragment.setArguments(getBundleParams(currentItem, getServerTitle(), R.string.NEXTGEN_CITY,
                showLoadingInitially));
        return fragment;
    }

    /*
     * (non-Javadoc)
     * @see com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // The parent fragment takes priority over the activity; mListener stays null if neither
        // implements the interface.
        if (getParentFragment() instanceof CityPickerListener) {
            try {
                mListener = ((CityPickerListener) getParentFragment());
            }
            catch (ClassCastException e) {
                // ignore
            }

        } else if (activity instanceof CityPickerListener) {
            try {
                mListener = (CityPickerListener) activity;
            }
            catch (ClassCastException e) {
                // ignore
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#onViewCreated(android
     * .view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // The check prevents a second registration if the view is created again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void onEvent(CityChangedEvent event) {

        // Passes along whatever city the event carries, including null, without comparing it to
        // the current selection.
        setSelectedItem(event.newCity);
    }

    /*
     * (non-Javadoc)
     * @see com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#onDetach()
     */
    @Override
    public void onDetach() {

        super.onDetach();
        mListener = null;

    }

    /*
     * (non-Javadoc)
     * @see
     * com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#notifyListener()
     */
    @Override
    protected void notifyListener() {

        // The base-class notification runs only when no listener is attached.
        if (mListener != null) {
            mListener.onItemSelected(mCurrentItem);
        } else {
            super.notifyListener();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#getType()
     */
    @Override
    public int getType() {

        // Fixed type value for the city picker.
        return 2;
    }

    /*
     * (non-Javadoc)
     * @see com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#onStart()
     */
    @Override
    public void onStart() {

        GTMUtils.pickersCityListDisplay();
        super.onStart();
    }

    @Override
    protected String getScreenName() {

        return null;
    }

    @Override
    protected ItemsPickerAdapter<City> getAdapter() {

        // Created once on first use and reused for the fragment's lifetime.
        if (mAdapter == null) {
            mAdapter = new CityPickerAdapter(this);
        }
        return mAdapter;
    }

    /*
     * (non-Javadoc)
     * @see com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#tryLoadingData()
     */
    @Override
    protected void tryLoadingData() {

        // Cancels any pending request first, so only the latest request's reply fills the list.
        cancelLocalRequests();
        JsonRequest<?> request = new GetAllCitiesRequest(this, mRequestListener);
        startLocalRequest(request);
    }

    /**
     * Listener interface which needs to handled by Activity or fragment containing this fragment
     * 
     */
    public interface CityPickerListener {

        public void onItemSelected(City item);

        public void onItemDataUpdated(City item);
    }

    /**
     * Parent Activity or fragment should implement this interface
     */
    private CityPickerListener mListener;

    private VolleyListener<ArrayList<City>> mRequestListener = new VolleyListener<ArrayList<City>>() {

        /*
         * (non-Javadoc)
         * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
         */
        @Override
        public void onResponse(ArrayList<City> response) {

            // The reply is handed to setItems unchanged, with no null check here.
            setItems(response);
            // The selected city is reported again after data arrives, and only when both a
            // listener and a selection exist.
            if (mListener != null) {
                if (mCurrentItem != null) {
                    mListener.onItemDataUpdated(mCurrentItem);
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };
}
