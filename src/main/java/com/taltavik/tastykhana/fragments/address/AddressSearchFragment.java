/*
 * Home-screen step where the user chooses a delivery area, either from a country data picker or
 * from a GPS fix, and then moves on to the restaurant list. An AddressUtils instance holds the
 * chosen local data. The AddressView reads it through getAddressHandler and calls back into
 * showPicker and showRestaurants. The LocationHandler is created in onCreate, connected in onStart
 * and stopped in onStop. Its callbacks either set an address from coordinates or show an error,
 * and both hide the loading indicator shown when the lookup began. The fragment stays on the
 * EventBus from onCreate to onDestroy, so a CountryChangedEvent reloads the stored configuration
 * into the handler.
 */
package com.taltavik.tastykhana.fragments.address;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.analytics.AdjustTrackingManager;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.callbacks.AuthenticationEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.CountryChangedEvent;
import com.taltavik.tastykhana.custom.fragments.HomePageFragment;
import com.taltavik.tastykhana.custom.views.address.AddressView;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.fragments.pickers.area.CountryDataPickerFragment;
import com.taltavik.tastykhana.utils.AddressUtils;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.DeviceUtils;
import com.taltavik.tastykhana.utils.LocationHandler;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;

import de.greenrobot.event.EventBus;

public class AddressSearchFragment extends HomePageFragment implements
        AddressView.AreaFragmentListener, LocationHandler.LocationHandlerInterface,
        CountryDataPickerFragment.CountryDataPickerListener {
    private AddressUtils mAddressHandler;
    private AddressView mAddressFragment;
    private static final String COUNTRY_PICKER_TAG = "countryPicker";
    private LocationHandler mLocationHandler;
    /**
     * Set when the restaurant list is requested and reset in onStart, so the list is requested at
     * most once per start.
     */
    private boolean mIsSearchCalled;

    public AddressSearchFragment() {
        setCustomActivityBackgroundResource(R.color.onboarding_background);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAddressHandler = new AddressUtils(
                ConfigurationStore.getConfiguration(), this, true);
        // Null again only after onDestroy, so one handler serves each create/destroy cycle. The
        // cast selects the LocationHandlerInterface overload of getLocation for the null argument.
        if (mLocationHandler == null) {
            mLocationHandler = new LocationHandler(getActivity());
            mLocationHandler.getLocation((LocationHandler.LocationHandlerInterface) null);
        }
        AdjustTrackingManager.trackHomeScreen();
        // Checking first avoids registering the same subscriber twice with EventBus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mLocationHandler.connect();
        mIsSearchCalled = false;
    }

    @Override
    public void onStop() {
        // The indicator is hidden here only while a lookup is still running. Otherwise
        // onNewLocation or onError has already hidden it.
        if (mLocationHandler.isSearchingForLocation()) {
            hideLoading(false, R.string.NEXTGEN_OBTAINING_YOUR_LOCATION);
        }
        mLocationHandler.stop(false);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_layout_fragment,
                container, false);
        mAddressFragment = (AddressView) view.findViewById(R.id.areaFrame);
        mAddressFragment.initView(this, null);
        View locationView = view.findViewById(R.id.locationButton);
        locationView.setOnClickListener(mAddressButtonsListener);
        view.findViewById(R.id.showRestaurantsButton).setOnClickListener(
                mAddressButtonsListener);
        Utils.checkClosed(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The display is refreshed only on a fresh creation, not when state is restored.
        updateAllDisplay(savedInstanceState);
    }

    /**
     * EventBus calls this for each CountryChangedEvent, and it reloads the current configuration
     * into the handler.
     */
    public void onEvent(CountryChangedEvent event) {
        mAddressHandler.setLocalData(ConfigurationStore.getConfiguration());
    }

    protected View.OnClickListener mAddressButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.locationButton:
                    getUserGPSLocation();
                    break;
                case R.id.showRestaurantsButton:
                    searchRestaurants(true);
                    break;
            }
        }
    };

    /**
     * If the GPS provider is off, the user gets an alert. If a lookup is already running, nothing
     * new starts. Otherwise loading is shown and a lookup starts with this fragment as callback.
     * The GPS click is tracked in all three cases.
     */
    private void getUserGPSLocation() {
        LocationManager manager =
                (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        if (!manager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            DeviceUtils.buildAlertMessageNoGps(getActivity());
        } else if (!mLocationHandler.isSearchingForLocation()) {
            showLoading(false, R.string.NEXTGEN_OBTAINING_YOUR_LOCATION);
            mLocationHandler.getLocation(this);
        }
        GTMUtils.clickOnGPS();
    }

    @Override
    public void showPicker(int currentVisibleField) {
        // Any running location lookup is stopped and its loading indicator hidden before the
        // picker opens.
        if (mLocationHandler.isSearchingForLocation()) {
            mLocationHandler.stop(false);
            hideLoading(false, R.string.NEXTGEN_OBTAINING_YOUR_LOCATION);
        }
        int[] allowedPickers = new int[]{2, 3, 4, 5};
        CountryDataPickerFragment fr = (CountryDataPickerFragment) getChildFragmentManager()
                .findFragmentByTag(COUNTRY_PICKER_TAG);
        // The picker is created only when none is attached under COUNTRY_PICKER_TAG, so repeated
        // taps do not open duplicates.
        if (fr == null) {
            fr = CountryDataPickerFragment.getInstance(
                    mAddressHandler.getLocalData(), currentVisibleField,
                    allowedPickers);
            showDialogFragment(fr, COUNTRY_PICKER_TAG,
                    getChildFragmentManager());
        }
    }

    @Override
    protected String getScreenName() {
        return "Select Location Screen";
    }

    public void updateAllDisplay(Bundle savedInstanceState) {
        if (savedInstanceState == null && mAddressFragment != null) {
            mAddressFragment.updateLocalDataDisplayed();
        }
    }

    /**
     * Does nothing until the view, the local data and its API configuration all exist. A
     * validation result of zero or less means the fields are valid. A positive result is shown as
     * a toast only when forceSearch is true, so the button click passes true and reports errors,
     * while automatic calls from showRestaurants and onItemSelected pass false and stay silent.
     */
    protected void searchRestaurants(boolean forceSearch) {
        if (mAddressFragment != null
                && mAddressHandler.getLocalData() != null
                && mAddressHandler.getLocalData().getApiConfiguration() != null) {
            int validateError = mAddressFragment.validateResturantSearchFields();
            if (validateError <= 0) {
                /* we've a go for search */
                System.out.println("go home");
                // Blocks a second request within one start, for example a button click after
                // onItemSelected has already searched.
                if (mHomeListener != null && !mIsSearchCalled) {
                    System.out.println("really go home");
                    mIsSearchCalled = true;
                    mHomeListener.showRestaurantsList();
                }
            } else if (forceSearch) {
                Utils.showToast(getActivity(), validateError);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getTitle(Context context) {
        return TranslationUtils.getInstance().loadString(context, null,
                mTitleListener, R.string.NEXTGEN_ADDRESS);
    }

    @Override
    public void showRestaurants() {
        Fragment fr = getChildFragmentManager().findFragmentByTag(
                COUNTRY_PICKER_TAG);
        // No automatic search happens while the picker dialog is attached.
        if (fr == null) {
            searchRestaurants(false);
        }
    }

    @Override
    public AddressUtils getAddressHandler() {
        return mAddressHandler;
    }

    @Override
    public void onError(LocationHandler instance) {
        // The error is shown and tracked only while the fragment is on screen, but the loading
        // indicator is hidden in every case.
        if (isVisible() && isResumed()) {
            Utils.showToast(getActivity(), R.string.NEXTGEN_ERROR_LOCATING);
            GTMUtils.gpsError();
        }
        hideLoading(false, R.string.NEXTGEN_OBTAINING_YOUR_LOCATION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the handler makes the null check in onCreate build a new one if this instance
        // is created again.
        mLocationHandler = null;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onNewLocation(LocationHandler instance, double latitude,
                              double longitude) {
        // The coordinates go to AddressUtils, and the loading indicator started in
        // getUserGPSLocation is then hidden.
        mAddressHandler.setGoogleAddress(latitude, longitude);
        hideLoading(false, R.string.NEXTGEN_OBTAINING_YOUR_LOCATION);
    }

    @Override
    public void showErrorDialog(DialogFragment dialog) {
        // The dialog is shown only while the fragment is attached, since the child fragment
        // manager is needed.
        if (isAdded() && !isDetached() && getChildFragmentManager() != null) {
            showDialogFragment(dialog, "Location Updates",
                    getChildFragmentManager());
        }
    }

    @Override
    public boolean onItemSelected(CountryLocalData localData,
                                  boolean addressChanged) {
        // When the selection changes to a different, non-null local data, pending requests for the
        // old data are cancelled first. The new data is then stored and a silent search is
        // attempted. An AuthenticationEvent is posted and true is returned whether or not the
        // address changed.
        if (addressChanged) {
            if (localData != mAddressHandler.getLocalData()
                    && localData != null) {
                mAddressHandler.cancelAllLocalRequests();
            }
            mAddressHandler.setLocalData(localData);
            searchRestaurants(false);

        }
        EventBus.getDefault().post(new AuthenticationEvent());
        return true;
    }

}
