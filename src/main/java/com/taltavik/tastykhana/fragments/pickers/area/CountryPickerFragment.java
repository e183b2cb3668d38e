/*
 * Shows a picker of countries fetched with GetAllCountriesRequest. The factory sets no server
 * title, only the NEXTGEN_COUNTRY string resource. The language and country event handlers are
 * overridden with empty bodies, so they do nothing in this picker. A pick goes to a parent
 * fragment or activity implementing CountryPickerListener, or else to the base class. Unlike the
 * city picker, loading does not cancel earlier requests and no data-updated callback is sent.
 */
package com.taltavik.tastykhana.fragments.pickers.area;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.addressHandler.CountryChangedEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.LanguageChangedEvent;
import com.taltavik.tastykhana.data.models.Country;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetAllCountriesRequest;

import java.util.ArrayList;

/**
 * 
 * Picker Fragment which shows list of countries
 * 
 */
public class CountryPickerFragment extends ItemPickerFragment<Country> {

    /**
     * Preselects by item only, with a null title.
     */
    public static CountryPickerFragment getInstance(Country currentItem, boolean showLoadingInitially) {

        CountryPickerFragment fragment = new CountryPickerFragment();
        fragment.setArguments(getBundleParams(currentItem, null, R.string.NEXTGEN_COUNTRY,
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

        // The parent fragment takes priority over the activity; if neither implements the
        // interface, mListener stays null.
        if (getParentFragment() instanceof CountryPickerListener) {
            try {
                mListener = ((CountryPickerListener) getParentFragment());
            }
            catch (ClassCastException e) {
                // ignore
            }

        } else if (activity instanceof CountryPickerListener) {
            try {
                mListener = (CountryPickerListener) activity;
            }
            catch (ClassCastException e) {
                // ignore
            }
        }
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

        if (mListener != null) {
            // The listener gets only the item, with no type.
            mListener.onItemSelected(mCurrentItem);
        } else {
            super.notifyListener();
        }
    }

    /**
     * The empty override replaces the base handler, so a language change does not affect this
     * picker.
     */
    @Override
    public void onEvent(LanguageChangedEvent e) {

        // This event should be ignored
    }

    /**
     * The empty override means a country change does not update this picker's selection.
     */
    @Override
    public void onEvent(CountryChangedEvent e) {

        // This event should be ignored
    }

    /*
     * (non-Javadoc)
     * @see
     * com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#getType()
     */
    @Override
    public int getType() {

        // Fixed type value for the country picker.
        return 0;
    }

    @Override
    protected String getScreenName() {

        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#tryLoadingData()
     */
    @Override
    protected void tryLoadingData() {

        // Starts a new request without first cancelling any earlier one.
        JsonRequest<?> request = new GetAllCountriesRequest(this, mRequestListener);
        startLocalRequest(request);
    }

    /**
     * Listener interface which needs to handled by Activity or fragment containing this fragment
     * 
     */
    public interface CountryPickerListener {

        public void onItemSelected(Country item);
    }

    /**
     * Parent Activity or fragment should implement this interface
     */
    private CountryPickerListener mListener;

    private VolleyListener<ArrayList<Country>> mRequestListener = new VolleyListener<ArrayList<Country>>() {

        /*
         * (non-Javadoc)
         * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
         */
        @Override
        public void onResponse(ArrayList<Country> response) {

            // The reply goes to setItems as is, and no listener callback follows.
            setItems(response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };
}
