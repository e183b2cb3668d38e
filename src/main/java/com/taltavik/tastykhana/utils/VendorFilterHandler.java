/*
 * Holds the filter state of the vendor list as one shared instance that can also be written to and
 * read from a Parcel. updateFiltersList rebuilds the offered cuisines and quick filters from a
 * vendor list and works out the new selection. The setters and clear methods then change the
 * selection. Every change swaps in a fresh list before posting its event, so readers of the
 * getters always see a whole list. Listeners learn about changes only through the EventBus events
 * posted here.
 */
package com.taltavik.tastykhana.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.filters.CuisineChangedEvent;
import com.taltavik.tastykhana.callbacks.filters.FiltersClearedEvent;
import com.taltavik.tastykhana.callbacks.filters.FiltersListChanged;
import com.taltavik.tastykhana.callbacks.filters.QuickFilterChangedEvent;
import com.taltavik.tastykhana.callbacks.filters.SortChangedEvent;
import com.taltavik.tastykhana.data.models.vendors.Cuisine;
import com.taltavik.tastykhana.data.models.vendors.FoodCharacteristic;
import com.taltavik.tastykhana.data.models.vendors.Vendor;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shared filter and sort state of the vendor list: the cuisines and quick filters the current
 * vendors offer, which of them are selected, a global deal filter and the sort order. Every change
 * is posted on the EventBus, so the list and the filter drawer follow it. The selection lists are
 * replaced, never changed in place, since the list adapter filters them on a worker thread.
 */
public class VendorFilterHandler implements Parcelable {

    /**
     * Sort orders offered, as the string resources Utils.sortVendors takes; the first is the
     * default.
     */
    public static final int[] SORT_PARAMETERS = new int[]{R.string.NEXTGEN_TITLE_ASCENDING,
            R.string.NEXTGEN_TITLE_DESCENDING, R.string.NEXTGEN_RATING_ASCENDING,
            R.string.NEXTGEN_RATING_DESCENDING, R.string.NEXTGEN_MIN_ORDER, R.string.NEXTGEN_DELIVERY_FEE,
            R.string.NEXTGEN_DELIVERY_TIME};

    /**
     * Created lazily by getInstance, or replaced through setInstance; getInstance does no locking.
     */
    private static VendorFilterHandler sInstance;

    private ArrayList<String> mCuisines = new ArrayList<>();
    private ArrayList<FoodCharacteristic> mQuickFilters = new ArrayList<>();
    private ArrayList<String> mCurrentCuisines = new ArrayList<>();
    private ArrayList<FoodCharacteristic> mCurrentQuickFilters = new ArrayList<>();
    private String mCurrentGlobalDeal;
    /**
     * The sort is not touched by updateFiltersList or the clear methods, so it survives a new
     * vendor list and a "clear all".
     */
    private int mCurrentSort = SORT_PARAMETERS[0];

    private VendorFilterHandler() {
    }

    public static boolean isInstanceNull() {
        return sInstance == null;
    }

    public static VendorFilterHandler getInstance() {
        if (sInstance == null) {
            sInstance = new VendorFilterHandler();
        }
        return sInstance;
    }

    public static void setInstance(VendorFilterHandler handler) {
        // Replaces what every later getInstance call returns; passing null makes the next
        // getInstance create a fresh, empty handler.
        sInstance = handler;
    }

    /**
     * Rebuilds the cuisines and quick filters from the vendors (none when null) and keeps the
     * selections they still offer. Filters given by a push or link (cuisine or quick filter
     * names, online payment, free delivery) replace the selection.
     */
    public void updateFiltersList(Context context, ArrayList<Vendor> vendors, ArrayList<String> pushFilters,
                                  boolean onlineFilter, boolean deliveryFilter) {
        ArrayList<String> cuisines = new ArrayList<>();
        ArrayList<FoodCharacteristic> quickFilters = new ArrayList<>();
        ArrayList<FoodCharacteristic> available = null;
        if (ConfigurationStore.getConfiguration() != null
                && ConfigurationStore.getConfiguration().getApiConfiguration() != null) {
            // When the configuration or its API part is missing, available stays null and no food
            // characteristic becomes a quick filter; only online payment and free delivery can
            // still appear.
            available = ConfigurationStore.getConfiguration().getApiConfiguration().getAvalibleFoodCharacteristics();
        }
        // The same two objects are added to quickFilters and checked for below, so the contains
        // checks inside this call match them by identity.
        FoodCharacteristic online = new FoodCharacteristic(R.string.NEXTGEN_ONLINE_PAYMENT_AVAILABLE, null);
        FoodCharacteristic freeDelivery = new FoodCharacteristic(R.string.NEXTGEN_FREE_DELIVERY, null);
        ArrayList<FoodCharacteristic> characteristics = new ArrayList<>();
        if (vendors != null) {
            for (Vendor vendor : vendors) {
                if (vendor.getCuisines() != null) {
                    for (Cuisine cuisine : vendor.getCuisines()) {
                        // Cuisines are deduplicated ignoring case, and the first spelling seen
                        // wins, e.g. "Pizza" then "pizza" keeps only "Pizza".
                        if (cuisine.getName() != null && Utils.getElementIgnoreCase(cuisines, cuisine.getName()) == null) {
                            cuisines.add(cuisine.getName());
                        }
                    }
                }
                if (vendor.hasOnlinePayment() && !quickFilters.contains(online)) {
                    quickFilters.add(online);
                }
                // Any vendor with a minimum delivery fee of exactly 0 makes the free delivery
                // filter available.
                if (vendor.getMinDeliveryFee() == 0 && !quickFilters.contains(freeDelivery)) {
                    quickFilters.add(freeDelivery);
                }
                if (vendor.getFoodCharacteristics() != null) {
                    for (FoodCharacteristic characteristic : vendor.getFoodCharacteristics()) {
                        // A vendor's characteristic is offered only if the configuration lists it,
                        // and only once across all vendors.
                        if (available != null && available.contains(characteristic)
                                && !characteristics.contains(characteristic)) {
                            characteristics.add(characteristic);
                        }
                    }
                }
            }
        }
        Collections.sort(cuisines, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(characteristics, new Comparator<FoodCharacteristic>() {
            @Override
            public int compare(FoodCharacteristic lhs, FoodCharacteristic rhs) {
                return String.valueOf(lhs.getName()).compareToIgnoreCase(String.valueOf(rhs.getName()));
            }
        });
        // The quick filter order is online payment, then free delivery (each only if some vendor
        // has it), then the characteristics sorted by name.
        quickFilters.addAll(characteristics);
        mCuisines = cuisines;
        mQuickFilters = quickFilters;

        ArrayList<String> newCuisines = new ArrayList<>();
        ArrayList<FoodCharacteristic> newQuickFilters = new ArrayList<>();
        // Any pushed filter switches to the pushed branch, and the previous selection is dropped
        // completely, not merged.
        boolean isPushed = (pushFilters != null && !pushFilters.isEmpty()) || onlineFilter || deliveryFilter;
        if (isPushed) {
            if (pushFilters != null) {
                for (String filter : pushFilters) {
                    // One pushed name can select both a cuisine and a quick filter if both match
                    // it ignoring case; names that match nothing offered are ignored.
                    String cuisine = Utils.getElementIgnoreCase(cuisines, filter);
                    if (cuisine != null && !newCuisines.contains(cuisine)) {
                        newCuisines.add(cuisine);
                    }
                    for (FoodCharacteristic quickFilter : quickFilters) {
                        if (filter != null && filter.equalsIgnoreCase(quickFilter.getName())
                                && !newQuickFilters.contains(quickFilter)) {
                            newQuickFilters.add(quickFilter);
                        }
                    }
                }
            }
            // The online and delivery flags only take effect if at least one current vendor offers
            // that filter.
            if (onlineFilter && quickFilters.contains(online)) {
                newQuickFilters.add(online);
            }
            if (deliveryFilter && quickFilters.contains(freeDelivery)) {
                newQuickFilters.add(freeDelivery);
            }
        } else {
            // Without pushed filters, a selection survives only if the new lists still offer it.
            // Cuisines are compared exactly. Quick filters are compared with
            // FoodCharacteristic.equals, since the online and delivery objects here are new
            // instances.
            for (String cuisine : mCurrentCuisines) {
                if (cuisines.contains(cuisine)) {
                    newCuisines.add(cuisine);
                }
            }
            for (FoodCharacteristic quickFilter : mCurrentQuickFilters) {
                if (quickFilters.contains(quickFilter)) {
                    newQuickFilters.add(quickFilter);
                }
            }
        }
        // The old lists are kept only to post the differences below.
        ArrayList<String> oldCuisines = mCurrentCuisines;
        ArrayList<FoodCharacteristic> oldQuickFilters = mCurrentQuickFilters;
        mCurrentCuisines = newCuisines;
        mCurrentQuickFilters = newQuickFilters;

        // The list-changed event goes first, so listeners of the per-item events already see the
        // new lists. Example: old cuisines {Pizza, Sushi} and new {Sushi, Thai} post Pizza
        // unchecked, then Thai checked, and nothing for Sushi.
        EventBus.getDefault().post(new FiltersListChanged());
        for (String cuisine : oldCuisines) {
            if (!newCuisines.contains(cuisine)) {
                EventBus.getDefault().post(new CuisineChangedEvent(cuisine, false));
            }
        }
        for (String cuisine : newCuisines) {
            if (!oldCuisines.contains(cuisine)) {
                EventBus.getDefault().post(new CuisineChangedEvent(cuisine, true));
            }
        }
        for (FoodCharacteristic quickFilter : oldQuickFilters) {
            if (!newQuickFilters.contains(quickFilter)) {
                // Quick filter events carry only the id, the same key setQuickFilterChecked looks
                // filters up by.
                EventBus.getDefault().post(new QuickFilterChangedEvent(quickFilter.getId(), false));
            }
        }
        for (FoodCharacteristic quickFilter : newQuickFilters) {
            if (!oldQuickFilters.contains(quickFilter)) {
                EventBus.getDefault().post(new QuickFilterChangedEvent(quickFilter.getId(), true));
            }
        }
    }

    /**
     * All cuisines the vendors offer.
     */
    public ArrayList<String> getCuisines() {
        // Returns the stored list itself, not a copy.
        return mCuisines;
    }

    /**
     * All quick filters the vendors offer.
     */
    public ArrayList<FoodCharacteristic> getAllQuickFilters() {
        return mQuickFilters;
    }

    public ArrayList<String> getCurrentCuisines() {
        return mCurrentCuisines;
    }

    public ArrayList<FoodCharacteristic> getCurrentQuickFilters() {
        return mCurrentQuickFilters;
    }

    public String getCurrentGlobalDealFilter() {
        return mCurrentGlobalDeal;
    }

    /**
     * Shows only vendors with a discount; read by the list when it is next shown.
     */
    public void setCurrentGlobalDeal(String globalDeal) {
        // Posts no event, unlike the other setters.
        mCurrentGlobalDeal = globalDeal;
    }

    public int getCurrentSort() {
        return mCurrentSort;
    }

    public void setCurrentSort(int sort) {
        // Posts the event even when the sort did not change.
        mCurrentSort = sort;
        EventBus.getDefault().post(new SortChangedEvent(sort));
    }

    public void setCuisineFilterChecked(String cuisine, boolean isChecked) {
        // Does nothing and posts nothing when the cuisine is already in the wanted state. The name
        // is not checked against getCuisines, so any string can be selected.
        if (isChecked != mCurrentCuisines.contains(cuisine)) {
            ArrayList<String> cuisines = new ArrayList<>(mCurrentCuisines);
            if (isChecked) {
                cuisines.add(cuisine);
            } else {
                cuisines.remove(cuisine);
            }
            mCurrentCuisines = cuisines;
            EventBus.getDefault().post(new CuisineChangedEvent(cuisine, isChecked));
        }
    }

    public void setQuickFilterChecked(int id, boolean isChecked, Context context) {
        FoodCharacteristic filter = null;
        // The id is looked up among the offered quick filters; an id that no current vendor offers
        // is ignored with no event.
        for (FoodCharacteristic quickFilter : mQuickFilters) {
            if (quickFilter.getId() == id) {
                filter = quickFilter;
                break;
            }
        }
        if (filter != null && isChecked != mCurrentQuickFilters.contains(filter)) {
            ArrayList<FoodCharacteristic> quickFilters = new ArrayList<>(mCurrentQuickFilters);
            if (isChecked) {
                quickFilters.add(filter);
            } else {
                quickFilters.remove(filter);
            }
            mCurrentQuickFilters = quickFilters;
            EventBus.getDefault().post(new QuickFilterChangedEvent(id, isChecked));
        }
    }

    /**
     * Always posts the event: the drawer's "all cuisines" button waits for it.
     */
    public void clearCuisineFilters() {
        mCurrentCuisines = new ArrayList<>();
        EventBus.getDefault().post(new FiltersClearedEvent(FiltersClearedEvent.CUISINES));
    }

    public void clearAllFilters() {
        // Posts one ALL event instead of an event per deselected item, so listeners must refresh
        // everything on it; the sort is left as it is.
        mCurrentCuisines = new ArrayList<>();
        mCurrentQuickFilters = new ArrayList<>();
        mCurrentGlobalDeal = null;
        EventBus.getDefault().post(new FiltersClearedEvent(FiltersClearedEvent.ALL));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in this exact order, and the Parcel constructor reads them back in
        // the same order; both sides must change together.
        dest.writeStringList(mCuisines);
        dest.writeList(mQuickFilters);
        dest.writeStringList(mCurrentCuisines);
        dest.writeList(mCurrentQuickFilters);
        dest.writeString(mCurrentGlobalDeal);
        dest.writeInt(mCurrentSort);
    }

    @SuppressWarnings("unchecked")
    private VendorFilterHandler(Parcel in) {
        mCuisines = in.createStringArrayList();
        // readArrayList returns a raw list, hence the unchecked suppression; the class loader of
        // FoodCharacteristic lets the Parcel rebuild those items.
        mQuickFilters = in.readArrayList(FoodCharacteristic.class.getClassLoader());
        mCurrentCuisines = in.createStringArrayList();
        mCurrentQuickFilters = in.readArrayList(FoodCharacteristic.class.getClassLoader());
        mCurrentGlobalDeal = in.readString();
        mCurrentSort = in.readInt();
    }

    public static final Parcelable.Creator<VendorFilterHandler> CREATOR = new Parcelable.Creator<VendorFilterHandler>() {
        public VendorFilterHandler createFromParcel(Parcel in) {
            return new VendorFilterHandler(in);
        }

        public VendorFilterHandler[] newArray(int size) {
            return new VendorFilterHandler[size];
        }
    };
}
