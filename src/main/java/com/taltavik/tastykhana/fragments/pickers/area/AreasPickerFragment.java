/*
 * Shows a picker of either the districts (type 3) or the areas (type 4) of one city. The static
 * factories pack the city, the district, the type and the current selection into arguments, and
 * onCreate reads them back. Saved state takes priority over arguments for the city and the
 * district. Items come straight from the district's sub-areas when these are already present;
 * otherwise a GetCityRequest fetches the city, and in area mode the reply is narrowed to the
 * chosen district's sub-areas. Between onViewCreated and onDestroyView, EventBus events keep the
 * city, district and selection in step. A pick goes to a parent fragment or activity implementing
 * AreaPickerListener, or else to the base class.
 */
package com.taltavik.tastykhana.fragments.pickers.area;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.AreaPickerAdapter;
import com.taltavik.tastykhana.adapters.ItemsPickerAdapter;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.callbacks.addressHandler.AreaChangedEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.CityChangedEvent;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.City;
import com.taltavik.tastykhana.data.models.ServerAnswer;
import com.taltavik.tastykhana.data.models.configuration.FormElement;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetCityRequest;

import de.greenrobot.event.EventBus;

/**
 * 
 * Picker which shows list of Areas and districts
 * 
 */
public class AreasPickerFragment extends ItemPickerFragment<Area> {
    /**
     * Argument and saved-state keys; the type travels only in the arguments, while city and
     * district are also written by onSaveInstanceState.
     */
    private static final String BUNDLE_TYPE = "type";
    private static final String BUNDLE_CITY = "city";
    private static final String BUNDLE_DISTRICT = "district";
    // 3 = district picker, 4 = area picker
    private int mType = 4;
    private City mCity;
    private Area mDistrict;

    /*
     * (non-Javadoc)
     * @see com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (getArguments() != null) {
            // If the key is absent, mType keeps its default of 4, so the picker then shows areas.
            mType = getArguments().getInt(BUNDLE_TYPE, mType);
            mCity = getArguments().getParcelable(BUNDLE_CITY);
            mDistrict = getArguments().getParcelable(BUNDLE_DISTRICT);
        }

        // Saved values replace the argument values, so a district or city changed later by an
        // event survives re-creation; mType is not saved and always comes from the arguments.
        if (savedInstanceState != null) {
            mCity = savedInstanceState.getParcelable(BUNDLE_CITY);
            mDistrict = savedInstanceState.getParcelable(BUNDLE_DISTRICT);
        }

        super.onCreate(savedInstanceState);
        // The adapter is built once, with the city name current at its first getAdapter call, so
        // mCity must already be restored by this point.
        getAdapter().setDisplayHeaders(true);
    }

    /**
     * Builds the arguments; an addressType of 3 picks the district label and form element, and any
     * other value picks the area ones. The title is the server-configured label, or null when no
     * form element exists. A null currentItem selects by position, otherwise by item; for example,
     * getDistrictInstance(city, null, true) yields position 0 with NEXTGEN_DISTRICT.
     */
    private static Bundle getBundleParams(City city, Area district, int currentPosition,
            Area currentItem, int addressType, boolean showLoadingInitially) {

        int stringId = R.string.NEXTGEN_AREA;
        String type = "area";
        if (addressType == 3) {
            stringId = R.string.NEXTGEN_DISTRICT;
            type = "district";
        }

        FormElement element = FormElement.getElementForType(type);
        String title = null;
        if (element != null) {
            title = element.getLabel();
        }

        Bundle bundle = null;
        if (currentItem == null) {
            bundle = getBundleParams(currentPosition, title, stringId, showLoadingInitially);
        } else {
            bundle = getBundleParams(currentItem, title, stringId, showLoadingInitially);
        }

        // Guards against a null result from the base overloads, so the type, city and district
        // keys are always stored.
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putInt(BUNDLE_TYPE, addressType);
        bundle.putParcelable(BUNDLE_CITY, city);
        bundle.putParcelable(BUNDLE_DISTRICT, district);
        return bundle;
    }

    /**
     * @param city
     * @param selectedItem
     * @param showLoadingInitially : Whether to show loader initially
     * @return
     */
    public static AreasPickerFragment getDistrictInstance(City city, Area selectedItem,
            boolean showLoadingInitially) {

        // A district picker carries no district, so tryLoadingData always requests the city.
        AreasPickerFragment fragment = new AreasPickerFragment();
        fragment.setArguments(getBundleParams(city, null, 0, selectedItem, 3,
                showLoadingInitially));
        return fragment;
    }

    /**
     * @param city
     * @param selectedItem
     * @param showLoadingInitially : Whether to show loader initially
     * @return
     */
    public static AreasPickerFragment getAreaInstance(City city, Area district, Area selectedItem,
            boolean showLoadingInitially) {

        // An area picker carries its district, so the sub-areas can be shown without a request
        // when the district already holds them.
        AreasPickerFragment fragment = new AreasPickerFragment();
        fragment.setArguments(getBundleParams(city, district, 0, selectedItem, 4,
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

        // A parent fragment that implements the listener wins over the activity; if neither
        // implements it, mListener stays null and notifyListener falls back to the base class.
        if (getParentFragment() instanceof AreaPickerListener) {
            try {
                mListener = ((AreaPickerListener) getParentFragment());
            } catch (ClassCastException e) {
                // ignore
            }

        } else if (activity instanceof AreaPickerListener) {
            try {
                mListener = (AreaPickerListener) activity;
            } catch (ClassCastException e) {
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
        // The check avoids registering twice when the view is re-created; events are only received
        // while a view exists.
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

        // Reloads only for a non-null city that differs from the current one: it updates the
        // adapter's city name, clears the lists and fetches again. For example, receiving the same
        // city again does nothing here.
        if (event.newCity != null && (mCity == null || !mCity.equals(event.newCity))) {
            mCity = event.newCity;
            ((AreaPickerAdapter) getAdapter()).setCityName(mCity.getName());
            resetLists();
            tryLoadingData();
        }
        // Runs for every event, so a null city clears mCity without clearing the list or
        // reloading.
        mCity = event.newCity;
    }

    public void onEvent(AreaChangedEvent event) {

        // A matching event type selects the item: event type 2 on an area picker (4) or type 1 on
        // a district picker (3).
        if (isValidEvent(event)) {
            setSelectedItem(event.newArea);
        } else if (event.type == 1 && mType == 4) {
            // District changed while this picker shows areas
            mDistrict = event.newArea;
            // A district change on an area picker replaces the list with the new district's
            // sub-areas, or with null when the district was cleared; any other mismatched pair is
            // ignored.
            if (mDistrict != null) {
                setItems(mDistrict.getSubAreas());
            } else {
                setItems(null);
            }
        }
    }

    private boolean isValidEvent(AreaChangedEvent event) {

        return event.type == 2 && mType == 4
                || event.type == 1 && mType == 3;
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

    /**
     * Listener interface which needs to handled by Activity or fragment containing this fragment
     * 
     */
    public interface AreaPickerListener {

        /**
         * @param item Item which is selected
         * @param type Type of Address
         */
        public void onItemSelected(Area item, int type);

        public void onItemDataUpdated(Area item, int type);
    }

    /**
     * Parent Activity or fragment should implement this interface
     */
    private AreaPickerListener mListener;

    private VolleyListener<ServerAnswer<Area>> mAreaListener = new VolleyListener<ServerAnswer<Area>>() {

        /*
         * (non-Javadoc)
         * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
         */
        @Override
        public void onResponse(ServerAnswer<Area> response) {

            if (response != null && response.getDataList() != null) {
                // An area picker with a known district looks for an equal entry in the reply and
                // shows its sub-areas; if none matches, the list is left as it was. Otherwise the
                // reply's own list is shown as is.
                if (mType == 4 && mDistrict != null) {
                    for (Area area : response.getDataList()) {
                        if (area.equals(mDistrict)) {
                            setItems(area.getSubAreas());
                            break;
                        }
                    }
                } else {
                    setItems(response.getDataList());
                }
                // Passes the current selection back with the picker type once fresh data has
                // arrived; nothing is sent when no item is selected or no listener is attached.
                if (mListener != null) {
                    if (mCurrentItem != null) {
                        mListener.onItemDataUpdated(mCurrentItem, mType);
                    }
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    /*
     * (non-Javadoc)
     * @see
     * com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#notifyListener()
     */
    @Override
    protected void notifyListener() {

        if (mListener != null) {
            // Passing mType lets one listener tell district picks (3) from area picks (4).
            mListener.onItemSelected(mCurrentItem, mType);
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

        return mType;
    }

    /*
     * (non-Javadoc)
     * @see com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#onStart()
     */
    @Override
    public void onStart() {

        // Sends analytics only when the city has a name, and before the base onStart runs.
        if (mCity != null && mCity.getName() != null) {
            GTMUtils.pickersAreaListDisplay(mCity.getName());
        }
        super.onStart();
    }

    @Override
    protected String getScreenName() {

        return null;
    }

    @Override
    protected ItemsPickerAdapter<Area> getAdapter() {

        // When no city is known yet, the adapter starts with an empty name;
        // onEvent(CityChangedEvent) updates it later.
        if (mAdapter == null) {
            String cityName = "";
            if (mCity != null) {
                cityName = mCity.getName();
            }
            mAdapter = new AreaPickerAdapter(this, cityName);
        }
        return mAdapter;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#onSaveInstanceState(android
     * .os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Stores the city and district as they are now, including changes made by events after
        // creation.
        outState.putParcelable(BUNDLE_CITY, mCity);
        outState.putParcelable(BUNDLE_DISTRICT, mDistrict);
        super.onSaveInstanceState(outState);
    }

    /*
     * (non-Javadoc)
     * @see com.taltavik.tastykhana.fragments.pickers.area.ItemPickerFragment#tryLoadingData()
     */
    @Override
    protected void tryLoadingData() {

        // Cancels any earlier request first, so a late reply for an old city cannot overwrite the
        // list. Sub-areas the district already holds are used without a network call.
        cancelLocalRequests();
        if (mDistrict != null && mDistrict.getSubAreas() != null) {
            setItems(mDistrict.getSubAreas());
        } else {
            JsonRequest<?> request = new GetCityRequest(mCity, this, mAreaListener);
            startLocalRequest(request);
        }
    }
}
