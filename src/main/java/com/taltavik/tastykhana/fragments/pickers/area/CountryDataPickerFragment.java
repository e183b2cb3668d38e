/*
 * Hosts a sequence of child picker fragments inside one full-window dialog and funnels their
 * callbacks into a single CountryLocalData. getInstance holds on to the caller's object, and an
 * AddressUtils built in onCreate writes each choice into it. After every choice, onPickerDone
 * searches the higher picker numbers for one that is both allowed and still needed, and pushes it
 * onto the child back stack. When none is left, the collected data goes to the listener. The back
 * key is passed first to the shown picker, then unwinds the child back stack, and only then
 * reaches the dialog.
 */
package com.taltavik.tastykhana.fragments.pickers.area;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.FPDialogFragment;
import com.taltavik.tastykhana.custom.fragments.FoodpandaDialogWithHeader;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.City;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.configuration.ApiConfiguration;
import com.taltavik.tastykhana.utils.AddressUtils;
import com.taltavik.tastykhana.utils.Utils;

/**
 * Dialog that walks the user through the location pickers the country configuration asks for:
 * city (2), district (3), area or postcode (4) and address (5). It starts with the requested
 * picker, writes every choice into the local data it was given and then opens the next picker
 * whose value is still missing. When nothing is missing the listener gets the data; the dialog
 * closes only when the listener accepts it. Closing the dialog any other way also reports the
 * data, unless the listener was cleared first.
 */
public class CountryDataPickerFragment extends FPDialogFragment implements CityPickerFragment.CityPickerListener,
        AreasPickerFragment.AreaPickerListener, PolygonPickerFragment.PolygonAreaPickerListener,
        DialogInterface.OnKeyListener {

    /**
     * The keys below are used both for the creation arguments and for the saved instance state.
     */
    private static final String BUNDLE_LOCAL_DATA = "local_data";
    private static final String BUNDLE_PICKER_TYPE = "picker_type";
    private static final String BUNDLE_ALLOWED_PICKERS = "allowed_pickers";
    private static final String BUNDLE_ADDRESS_CHANGED = "address_changed";
    /**
     * The tag given to every child picker added to the container.
     */
    private static final String PICKER_TAG = "CountryDataPicker";

    /**
     * The numbers give the order in which pickers are asked. onPickerDone counts upward from the
     * finished one, and getCurrentPickerType compares a picker's getType result against them.
     */
    private static final int CITY_PICKER = 2;
    private static final int DISTRICT_PICKER = 3;
    private static final int AREA_PICKER = 4;
    private static final int ADDRESS_PICKER = 5;

    /**
     * This is the caller's own object only until the fragment is recreated. After that it is a
     * copy read from the parcel, and the caller's object no longer sees later choices.
     */
    private CountryLocalData mLocalData;
    /**
     * Built in onCreate around whatever object mLocalData holds at that point, so its writes
     * always reach the data later handed to the listener.
     */
    private AddressUtils mAddressHandler;
    /**
     * Null allows every picker type.
     */
    private int[] mAllowedPickers;
    /**
     * Only ever set to true inside the dialog, so one real change stays reported even if the user
     * later picks the old values again.
     */
    private boolean mAddressChanged;
    /**
     * Cleared before or after a report, so the data is reported at most once: either by
     * onPickerDone or by onDismiss.
     */
    private CountryDataPickerListener mListener;

    public interface CountryDataPickerListener {
        /**
         * @return true when the data is accepted and the picker may close
         */
        boolean onItemSelected(CountryLocalData localData, boolean addressChanged);
    }

    /**
     * The data is kept as the same object: a caller that hands over its live data sees every
     * choice at once, a caller that hands over a clone keeps its own data until it accepts.
     */
    public static CountryDataPickerFragment getInstance(CountryLocalData data, int pickerType, int[] allowedPickers) {
        CountryDataPickerFragment fragment = new CountryDataPickerFragment();
        // The field is lost when the system rebuilds the fragment. onCreate then falls back on the
        // saved state or on the parceled copy in the arguments.
        fragment.mLocalData = data;
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_LOCAL_DATA, data);
        args.putInt(BUNDLE_PICKER_TYPE, pickerType);
        args.putIntArray(BUNDLE_ALLOWED_PICKERS, allowedPickers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs on every attach. A listener set through setAddressSelectedListener before showing
        // is replaced when the parent fragment or the activity implements the interface, and kept
        // otherwise. The parent fragment wins over the activity.
        if (getParentFragment() instanceof CountryDataPickerListener) {
            mListener = (CountryDataPickerListener) getParentFragment();
        } else if (activity instanceof CountryDataPickerListener) {
            mListener = (CountryDataPickerListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
        if (savedInstanceState != null) {
            // The saved copy wins over the arguments, so choices made before a recreation are not
            // lost.
            mLocalData = savedInstanceState.getParcelable(BUNDLE_LOCAL_DATA);
            mAddressChanged = savedInstanceState.getBoolean(BUNDLE_ADDRESS_CHANGED);
        } else if (mLocalData == null) {
            mLocalData = getArguments().getParcelable(BUNDLE_LOCAL_DATA);
        }
        mAllowedPickers = getArguments().getIntArray(BUNDLE_ALLOWED_PICKERS);
        // The handler is created after mLocalData is settled. Creating it earlier would make it
        // write into a different object.
        mAddressHandler = new AddressUtils(mLocalData, null, false);

        // Only on first creation. After a recreation, the child fragment manager restores the
        // shown picker and its back stack by itself.
        if (savedInstanceState == null) {
            // The first picker is added without a back stack entry, so the back key on it finds an
            // empty stack and closes the dialog.
            showPicker(getArguments().getInt(BUNDLE_PICKER_TYPE), false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_country_data_picker, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null) {
            // Set here because the dialog exists only after the host's onCreateDialog has run.
            getDialog().setOnKeyListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The picker lists need the room of the whole window.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The data and the change flag are saved together, so the report after a recreation still
        // says whether the address changed.
        outState.putParcelable(BUNDLE_LOCAL_DATA, mLocalData);
        outState.putBoolean(BUNDLE_ADDRESS_CHANGED, mAddressChanged);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only a dismissal while shown counts, not the one of a recreation.
        if (mListener != null && isResumed()) {
            // The listener is cleared before it is called, so a dismissal it triggers does not
            // report the data a second time.
            CountryDataPickerListener listener = mListener;
            mListener = null;
            listener.onItemSelected(mLocalData, mAddressChanged);
        }
        // Called in every case, so the dialog still closes when nothing is reported.
        super.onDismiss(dialog);
    }

    public CountryLocalData getLocalData() {
        return mLocalData;
    }

    public void setAddressSelectedListener(CountryDataPickerListener listener) {
        mListener = listener;
    }

    /**
     * An unknown type makes createPicker return null, and then nothing is shown.
     */
    private void showPicker(int type, boolean addToBackStack) {
        Fragment picker = createPicker(type);
        if (picker != null) {
            addInnerFragment(R.id.pickerContainer, picker, addToBackStack, PICKER_TAG);
        }
    }

    /**
     * Each picker gets the values already chosen, so it can preselect them. Missing data leaves
     * them all null.
     */
    private Fragment createPicker(int type) {
        City city = null;
        Area mainArea = null;
        Area subArea = null;
        Area addressArea = null;
        ApiConfiguration conf = null;
        if (mLocalData != null) {
            city = mLocalData.getCity();
            mainArea = mLocalData.getMainArea();
            subArea = mLocalData.getSubArea();
            addressArea = mLocalData.getAddressArea();
            conf = mLocalData.getApiConfiguration();
        }

        Fragment picker = null;
        switch (type) {
            case CITY_PICKER:
                picker = CityPickerFragment.getInstance(city, false);
                break;
            case DISTRICT_PICKER:
                picker = AreasPickerFragment.getDistrictInstance(city, mainArea, false);
                break;
            case AREA_PICKER:
                // Postcode countries pick the area by typing its postcode.
                if (conf != null && conf.isLocationPostcode()) {
                    picker = PostcodePickerFragment.getInstance(null, city, subArea, false, true);
                } else {
                    picker = AreasPickerFragment.getAreaInstance(city, mainArea, subArea, false);
                }
                break;
            case ADDRESS_PICKER:
                // Without area pickers the stored sub-area is the chosen address's zone, and a new
                // address is looked for in the whole city.
                picker = PolygonPickerFragment.getInstance(addressArea != null ? addressArea.toString() : null,
                        city, conf != null && conf.isHasArea() ? subArea : null, false, true);
                break;
            default:
                break;
        }
        return picker;
    }

    private int getCurrentPickerType() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.pickerContainer);
        // Returns -1 when the container is empty or holds a fragment that is not a
        // FoodpandaDialogWithHeader, so onItemSelected(Area) then treats the choice as an address.
        return fragment instanceof FoodpandaDialogWithHeader ? ((FoodpandaDialogWithHeader) fragment).getType() : -1;
    }

    private boolean isPickerAllowed(int type) {
        // No list means every picker type is allowed.
        if (mAllowedPickers == null) {
            return true;
        }
        for (int allowed : mAllowedPickers) {
            if (allowed == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * A picker is needed when the configuration has its field and its value is not chosen yet.
     */
    private boolean isPickerNeeded(int type) {
        // Without a configuration every field counts as present, so only the missing values
        // decide. For example, with a city set and no district, a null configuration makes the
        // district picker needed.
        ApiConfiguration conf = mLocalData.getApiConfiguration();
        switch (type) {
            case CITY_PICKER:
                return (conf == null || conf.isHasCity()) && mLocalData.getCity() == null;
            case DISTRICT_PICKER:
                return (conf == null || conf.isHasDistrict()) && mLocalData.getMainArea() == null;
            case AREA_PICKER:
                // Besides the configuration flag, the area picker depends on
                // Utils.isSubAreaRequired for the chosen district. This is why the server copy of
                // a district is stored in onItemDataUpdated.
                return (conf == null || (conf.isHasArea() && Utils.isSubAreaRequired(mLocalData.getMainArea(), conf)))
                        && mLocalData.getSubArea() == null;
            case ADDRESS_PICKER:
                return (conf == null || conf.isHasAddress()) && mLocalData.getAddressArea() == null;
            default:
                return false;
        }
    }

    /**
     * Opens the next picker still needed after the given one, or hands the data over.
     */
    private void onPickerDone(int type) {
        // A null data object skips the search and goes straight to the handover.
        if (mLocalData != null) {
            // Example: after the city (2), with allowed pickers {2, 4, 5}, the district (3) is
            // skipped as not allowed. If no sub-area is chosen and one is required, the area
            // picker (4) is pushed with a back stack entry, so the back key returns to the city
            // picker.
            for (int next = type + 1; next <= ADDRESS_PICKER; next++) {
                if (isPickerAllowed(next) && isPickerNeeded(next)) {
                    showPicker(next, true);
                    return;
                }
            }
        }

        // A listener that returns false keeps the dialog open on the last picker, and it stays set
        // so that a later choice or a dismissal can report again. Without a listener the dialog
        // simply closes.
        if (mListener == null || mListener.onItemSelected(mLocalData, mAddressChanged)) {
            mListener = null;
            // The isAdded guard skips the dismissal when the fragment is no longer attached, for
            // example when the listener already removed it.
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onItemSelected(City item) {
        if (item != null && mLocalData != null) {
            // Picking the same city again is not a change. The flag is passed on so the handler
            // can tell a new city from a repeated one.
            boolean isNewCity = !item.equals(mLocalData.getCity());
            mAddressHandler.setSelectedCity(item, isNewCity);
            // The |= keeps an earlier change from being reset by an unchanged pick.
            mAddressChanged |= isNewCity;
            onPickerDone(CITY_PICKER);
        }
    }

    @Override
    public void onItemDataUpdated(City item) {
        // The server copy of the chosen city replaces the stored one.
        if (item != null && mLocalData != null && item.equals(mLocalData.getCity())) {
            mLocalData.setCity(item);
        }
    }

    @Override
    public void onItemSelected(Area item, int type) {
        if (item != null && mLocalData != null) {
            boolean isNewArea;
            // Any type other than the district is treated as the area slot, which is also how the
            // postcode picker's choice arrives.
            if (type == DISTRICT_PICKER) {
                isNewArea = !item.equals(mLocalData.getMainArea());
                mAddressHandler.setSelectedMainArea(item, isNewArea);
            } else {
                isNewArea = !item.equals(mLocalData.getSubArea());
                mAddressHandler.setSelectedSubArea(item, isNewArea);
            }
            mAddressChanged |= isNewArea;
            onPickerDone(type);
        }
    }

    @Override
    public void onItemDataUpdated(Area item, int type) {
        // The server copy carries the sub areas of a district, which decide whether the area
        // picker is needed.
        if (item != null && mLocalData != null) {
            // Each copy replaces only the slot of its own type, and only when it equals the value
            // already chosen there.
            if (type == DISTRICT_PICKER && item.equals(mLocalData.getMainArea())) {
                mLocalData.setMainArea(item);
            } else if (type == AREA_PICKER && item.equals(mLocalData.getSubArea())) {
                mLocalData.setSubArea(item);
            }
        }
    }

    /**
     * Called by the address picker and by the postcode picker, which stands in for the area
     * picker.
     */
    @Override
    public void onItemSelected(Area area) {
        if (area != null && mLocalData != null) {
            // The postcode picker shown as the area picker and the address picker share this
            // callback, so the shown picker decides which slot the area goes to.
            if (getCurrentPickerType() == AREA_PICKER) {
                onItemSelected(area, AREA_PICKER);
            } else {
                mAddressHandler.setPolygonArea(area);
                // An address choice always counts as a change, even when the same area is picked
                // again.
                mAddressChanged = true;
                onPickerDone(ADDRESS_PICKER);
            }
        }
    }

    /**
     * The back key first closes the search of the shown picker, then goes back to the previous
     * picker, and only then closes the dialog.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Both the down and the up event arrive here, so only the up event is handled to act once
        // per press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            Fragment picker = getChildFragmentManager().findFragmentById(R.id.pickerContainer);
            if (picker instanceof DialogInterface.OnKeyListener
                    && ((DialogInterface.OnKeyListener) picker).onKey(dialog, keyCode, event)) {
                return true;
            }
            // A non-empty child back stack means a previous picker exists. This holds for every
            // picker after the first.
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                // While stopped, the pop is skipped but the key is still consumed, so the dialog
                // stays open.
                if (!isStopped()) {
                    getChildFragmentManager().popBackStackImmediate();
                }
                return true;
            }
        }
        // Unhandled back keys fall through to the dialog, which then closes, and onDismiss reports
        // the data.
        return false;
    }
}
