/*
 * Shows the vendors for one area in a list, with a search overlay above it, and keeps the list in
 * step with filter, sort, area and language changes. onCreate takes the area, the last seen
 * configuration area, the list language and the shared VendorFilterHandler from saved state, the
 * arguments or ConfigurationStore. onStart compares the configuration with these, clears the list
 * if they differ, then requests either metadata for the vendors already loaded or the full vendor
 * list. Every response goes through setVendors, which stores it, fills both adapters and may
 * rebuild the filter handler. Event bus filter events, received between onViewCreated and
 * onDestroyView, copy the handler's current filters into the list adapter.
 */
package com.taltavik.tastykhana.fragments.restaurant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.adapters.SearchViewAdapter;
import com.taltavik.tastykhana.adapters.VendorsListAdapter;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.callbacks.VendorsListAdapterListener;
import com.taltavik.tastykhana.callbacks.addressHandler.AreaChangedEvent;
import com.taltavik.tastykhana.callbacks.filters.CuisineChangedEvent;
import com.taltavik.tastykhana.callbacks.filters.FiltersClearedEvent;
import com.taltavik.tastykhana.callbacks.filters.QuickFilterChangedEvent;
import com.taltavik.tastykhana.callbacks.filters.SortChangedEvent;
import com.taltavik.tastykhana.custom.fragments.HomePageFragment;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.VendorsResponse;
import com.taltavik.tastykhana.data.models.vendors.FoodCharacteristic;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.fragments.tutorial.HelpDialogFragment;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetVendorsMetaData;
import com.taltavik.tastykhana.net.requests.GetVendorsRequest;
import com.taltavik.tastykhana.utils.AddressUtils;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.RateAppUtils;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.VendorFilterHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Also listens for clicks on the search overlay, for query text, for item clicks in both lists and
 * for the list adapter's callbacks.
 */
public class RestaurantsListFragment extends HomePageFragment implements View.OnClickListener,
        SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, VendorsListAdapterListener {

    public static final String TAG = "RestaurantsListFragment";

    /**
     * Keys for saved state. The current area is saved under the literal "a", the same key used in
     * the arguments and in the bundle passed to RestaurantActivity.
     */
    private static final String BUNDLE_INITIAL_LANGUAGE = "initial_language";
    private static final String BUNDLE_SAVED_AREA = "saved_area";
    private static final String BUNDLE_FILTER_HANDLER = "filter_handler";

    /**
     * The main list adapter. It receives a sorted copy of the vendors, the current filters and the
     * response's event messages.
     */
    private VendorsListAdapter mAdapter;
    /**
     * The search adapter. It holds the vendors in response order and filters them by the query
     * text; on submit its first match is opened.
     */
    private SearchViewAdapter<Vendor> mSearchAdapter;
    /**
     * Set only in onCreateOptionsMenu while the fragment is visible, so every search helper checks
     * it for null first.
     */
    private MenuItem mSearchItem;

    /**
     * The "q" argument query. It stays pending until it has been submitted while vendors are
     * loaded.
     */
    private String mQuery;
    /**
     * Text of the search view if it was expanded at onStop, or null if it was collapsed. An empty
     * string still makes the menu expand search again.
     */
    private String mCurrentSearch;
    /**
     * True only while a recreated fragment waits for its first vendor response.
     */
    private boolean mIsBeingRecreated;

    /**
     * The configuration's selected area as last seen. onStart compares it with the live
     * configuration to detect an area change made elsewhere.
     */
    private Area mOriginalConfigurationArea;
    /**
     * The area whose vendors are requested and shown. It comes from saved state, the "a" argument
     * or the configuration, in that order.
     */
    private Area mArea;

    private View mSearchHolder;
    /**
     * Language code recorded when the list was last set. onStart clears the list when the
     * configuration language no longer matches it.
     */
    private String mVendorLanguage;
    /**
     * The last vendor response, or null after the list is cleared. onStart uses it to choose
     * between a metadata request and a full request.
     */
    private VendorsResponse mVendorResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would never be called for
        // this fragment.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            mIsBeingRecreated = true;
            mArea = savedInstanceState.getParcelable("a");
            mOriginalConfigurationArea = savedInstanceState.getParcelable(BUNDLE_SAVED_AREA);
            mVendorLanguage = savedInstanceState.getString(BUNDLE_INITIAL_LANGUAGE);
            // The saved handler is installed only when no singleton exists, for example after the
            // process was restarted; a live singleton is kept as it is.
            if (VendorFilterHandler.isInstanceNull()) {
                VendorFilterHandler handler = (VendorFilterHandler) savedInstanceState.getParcelable(BUNDLE_FILTER_HANDLER);
                VendorFilterHandler.setInstance(handler);
            }
        } else {
            // On a fresh start, an existing handler is updated with no vendors and no pushed
            // filters before any list arrives.
            if (!VendorFilterHandler.isInstanceNull()) {
                VendorFilterHandler.getInstance()
                        .updateFiltersList(getActivity(), null, null, false, false);
            }
            if (getArguments() != null) {
                mArea = getArguments().getParcelable("a");
            }
        }
        // The "q" query is read until it has run. A non-empty value expands search and submits the
        // query when the menu is built.
        if (getArguments() != null) {
            mQuery = getArguments().getString("q");
        }
        // Configuration area fills whichever area is still unset. On a fresh start the original
        // area is always the configuration area, while mArea may differ if "a" was passed.
        if (ConfigurationStore.getConfiguration() != null) {
            if (mArea == null) {
                mArea = ConfigurationStore.getConfiguration().getSelectedArea();
            }

            if (mOriginalConfigurationArea == null) {
                mOriginalConfigurationArea = ConfigurationStore.getConfiguration().getSelectedArea();
            }
        }
        // Both adapters start empty and are filled by setVendors.
        mAdapter = new VendorsListAdapter(null, this);
        mSearchAdapter = new SearchViewAdapter<Vendor>(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The search layout is the root. The vendor list is inserted as its first child, ahead of
        // the search views that the layout already holds.
        ViewGroup holder = (ViewGroup) inflater.inflate(R.layout.fragment_with_searchview, container, false);
        View view = inflater.inflate(R.layout.vendor_list_fragment, holder, false);
        holder.addView(view, 0);

        // The overlay starts hidden. It is shown when the search item expands, and clicking it
        // hides search.
        mSearchHolder = holder.findViewById(R.id.holderView);
        mSearchHolder.setOnClickListener(this);

        // Both lists share one item click handler, which reads the item from whichever adapter the
        // clicked list uses.
        ListView listView = (ListView) holder.findViewById(R.id.searchList);
        listView.setAdapter(mSearchAdapter);
        listView.setOnItemClickListener(this);
        mSearchHolder.setVisibility(View.GONE);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new ScrollListener());

        Utils.checkClosed(this);

        return holder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Filters may have changed while the fragment was not registered for events, so the
        // adapter is synced from the singleton before registering.
        mAdapter.setCuisineFilters(VendorFilterHandler.getInstance().getCurrentCuisines());
        mAdapter.setQuickFilters(VendorFilterHandler.getInstance().getCurrentQuickFilters());
        mAdapter.setGlobalDealsFilter(VendorFilterHandler.getInstance().getCurrentGlobalDealFilter());

        // EventBus throws if an already registered subscriber registers again, so registration is
        // guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onViewCreated, so filter events only reach the fragment
        // while its view exists.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        boolean resetVendors = false;

        CountryLocalData conf = ConfigurationStore.getConfiguration();
        // The area was changed elsewhere since the last check. The configuration area then
        // replaces mArea, even one that came from the "a" argument.
        if (conf != null && conf.getSelectedArea() != null
                && !conf.getSelectedArea().equals(mOriginalConfigurationArea)) {
            mArea = ConfigurationStore.getConfiguration().getSelectedArea();
            updateActionBarTitle();
            mOriginalConfigurationArea = mArea;
            resetVendors = true;
        }

        // The list was built in another language, so it must be fetched again.
        if (conf != null && conf.getLanguage() != null && conf.getLanguage().getLanCode() != null
                && !conf.getLanguage().getLanCode().equals(mVendorLanguage)) {
            resetVendors = true;
        }

        if (resetVendors) {
            // Clearing sets mVendorResponse to null, so the request below is always the full one.
            // The filter handler is rebuilt only if vendors had been loaded.
            setVendors(null, mVendorResponse != null && mVendorResponse.getVendors() != null);
        }

        // Without an area nothing is requested and the list stays as it is.
        if (mArea != null) {
            TrackingMaster.addTrackingParamArea(mArea);

            // A non-empty loaded list only needs its metadata refreshed. An empty or missing list
            // triggers a full request with forced loading.
            if (mVendorResponse != null && mVendorResponse.getVendors() != null && !mVendorResponse.getVendors().isEmpty()) {
                new GetVendorsMetaData(mArea, mVendorResponse, this, mVendorsMetadataResponseListener).start();
            } else {
                new GetVendorsRequest(mArea, this, mVendorsResponseListener).withLoadingForced().start();
            }
        }
    }

    private VolleyListener<VendorsResponse> mVendorsResponseListener = new VolleyListener<VendorsResponse>() {
        @Override
        public void onResponse(VendorsResponse data) {
            // Responses that arrive after the fragment was removed or detached are dropped.
            if (isAdded() && !isDetached() && data != null) {
                // An area with zero vendors is reported to analytics, but the empty list is still
                // shown.
                if (data.getVendors().size() == 0) {
                    GTMUtils.errorNoRestaurantInArea();
                }
                // After recreation the restored filter handler is kept for the first list instead
                // of being rebuilt from it; later lists rebuild it.
                setVendors(data, !mIsBeingRecreated);
                // Cleared after the first response, so each later full response rebuilds the
                // filter handler.
                mIsBeingRecreated = false;
                TrackingMaster.trackRestaurants(data.getVendors());

                HelpDialogFragment.showHelpDialogIfNeeded(HelpDialogFragment.FILTER_KEY, RestaurantsListFragment.this);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            checkError(error);
        }
    };

    private VolleyListener<VendorsResponse> mVendorsMetadataResponseListener = new VolleyListener<VendorsResponse>() {
        @Override
        public void onResponse(VendorsResponse data) {
            // The metadata response replaces the stored response and refreshes both adapters.
            // Passing false keeps the current filter handler.
            setVendors(data, false);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            checkError(error);
        }
    };

    /**
     * Reacts only to an ApiError of type ApiObjectDoesNotExistException. A status that mentions
     * "area_id" clears the main area and the sub-area; otherwise one that mentions "city_id"
     * clears the city. The area test runs first, so a status that holds both names clears only the
     * areas. Every other error is ignored.
     */
    private void checkError(VolleyError error) {
        if (error instanceof ApiError) {
            ApiError apiError = (ApiError) error;

            if ("ApiObjectDoesNotExistException".equals(apiError.getExceptionType())) {
                if (apiError.getStatus() != null && apiError.getStatus().contains("area_id")) {
                    AddressUtils utils = new AddressUtils(this, false);
                    utils.setSelectedMainArea(null, true);
                    utils.setSelectedSubArea(null, true);
                } else if (apiError.getStatus() != null && apiError.getStatus().contains("city_id")) {
                    AddressUtils utils = new AddressUtils(this, false);
                    utils.setSelectedCity(null, true);
                }
            }
        }
    }

    /**
     * Leaves the screen via back when the configuration has no selected area. Any other area
     * change is picked up by the comparison in onStart.
     */
    public void onEvent(AreaChangedEvent event) {
        if (ConfigurationStore.getConfiguration() == null
                || ConfigurationStore.getConfiguration().getSelectedArea() == null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The text is kept so that onCreateOptionsMenu can reopen search with it after a restart.
        if (mSearchItem != null) {
            if (MenuItemCompat.isActionViewExpanded(mSearchItem)) {
                mCurrentSearch = ((SearchView) MenuItemCompat.getActionView(mSearchItem)).getQuery().toString();
            } else {
                mCurrentSearch = null;
            }
        }

        // Hides the soft keyboard when the fragment stops.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(BUNDLE_SAVED_AREA, mOriginalConfigurationArea);
        outState.putParcelable("a", mArea);
        outState.putString(BUNDLE_INITIAL_LANGUAGE, mVendorLanguage);
        // The shared handler is saved with the fragment so that onCreate can reinstall it if the
        // singleton is gone.
        outState.putParcelable(BUNDLE_FILTER_HANDLER, VendorFilterHandler.getInstance());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Menu state is touched only while the fragment is visible.
        if (isVisible()) {
            boolean isNavigationDrawerOpen = mHomeListener.isNavigationDrawerOpened();
            boolean isFilterDrawerOpen = mHomeListener.isFilterDrawerOpened();

            MenuItem item = menu.findItem(R.id.action_search);
            if (item != null) {
                // Search is hidden while either drawer is open, the filter action only while the
                // navigation drawer is open.
                item.setVisible(!isNavigationDrawerOpen && !isFilterDrawerOpen);
            }

            item = menu.findItem(R.id.action_filter);
            if (item != null) {
                item.setVisible(!isNavigationDrawerOpen);
            }

            // A drawer being open, or search being collapsed, clears and collapses search and
            // hides the overlay.
            if (isNavigationDrawerOpen || isFilterDrawerOpen || mSearchItem == null
                    || !MenuItemCompat.isActionViewExpanded(mSearchItem)) {
                hideSearchView();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only while visible; otherwise mSearchItem keeps its earlier value,
        // which may be null.
        if (isVisible()) {
            inflater.inflate(R.menu.restaurant_list_menu, menu);

            mSearchItem = menu.findItem(R.id.action_search);

            // Expanding and collapsing the search item shows and hides the overlay.
            MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    mSearchHolder.setVisibility(View.VISIBLE);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    mSearchHolder.setVisibility(View.GONE);
                    return true;
                }
            });

            final SearchView searchView;
            // Example: mCurrentSearch "" expands search with empty text; mCurrentSearch null with
            // mQuery "pizza" expands it and submits "pizza".
            boolean hasSearch = mCurrentSearch != null || !TextUtils.isEmpty(mQuery);

            if (hasSearch) {
                // Expanding fires the listener above, which shows the overlay.
                MenuItemCompat.expandActionView(mSearchItem);
            }

            searchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);

            if (searchView != null) {
                searchView.setOnQueryTextListener(this);

                // Saved text is restored without submitting it. It is posted, so it runs after
                // this menu creation returns.
                if (!TextUtils.isEmpty(mCurrentSearch)) {
                    searchView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (searchView != null) {
                                searchView.setQuery(mCurrentSearch, false);
                            }
                        }
                    });
                } else if (!TextUtils.isEmpty(mQuery)) {
                    // The argument query is submitted, which opens the first match. It is
                    // cleared, in the arguments too, once it has run against loaded vendors.
                    searchView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the posted run, since the query may have run and
                            // been cleared meanwhile.
                            if (mSearchItem != null && searchView != null && !TextUtils.isEmpty(mQuery)) {
                                searchView.setQuery(mQuery, true);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opening or closing the filter drawer also clears and collapses search.
        if (item.getItemId() == R.id.action_filter) {
            mHomeListener.toggleFilterState();
            hideSearchView();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The three filter setters only forward to the list adapter when it exists and never touch the
     * filter handler.
     */
    private void setCuisineFilters(ArrayList<String> filters) {
        if (mAdapter != null) {
            mAdapter.setCuisineFilters(filters);
        }
    }

    private void setQuickFilters(ArrayList<FoodCharacteristic> filters) {
        if (mAdapter != null) {
            mAdapter.setQuickFilters(filters);
        }
    }

    private void setGlobalDealsFilter(String globalDealFilter) {
        if (mAdapter != null) {
            mAdapter.setGlobalDealsFilter(globalDealFilter);
        }
    }

    /**
     * Rebuilds the screen from a response, or clears it when vendorResponse is null. isNewList
     * also rebuilds the shared filter handler from the vendors and the one-time argument filters.
     */
    private void setVendors(VendorsResponse vendorResponse, boolean isNewList) {
        if (ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getLanguage() != null) {
            mVendorLanguage = ConfigurationStore.getConfiguration().getLanguage().getLanCode();
        }

        mVendorResponse = vendorResponse;
        ArrayList<Vendor> vendors = null;

        if (vendorResponse != null) {
            vendors = vendorResponse.getVendors();
        }

        // sortVendors reads mVendorResponse, so the assignment above must come first; the
        // handler's current sort is applied.
        sortVendors(VendorFilterHandler.getInstance().getCurrentSort());

        if (mAdapter != null) {
            if (vendorResponse != null) {
                mAdapter.setEvents(Utils.getEventMessages(vendorResponse.getEvents()));
            } else {
                mAdapter.setEvents(null);
            }
        }

        if (mSearchAdapter != null) {
            // The search adapter gets the vendors in response order, not sorted.
            mSearchAdapter.setObjects(vendors);
        }

        // A pending argument query is submitted again once vendors are available.
        if (!TextUtils.isEmpty(mQuery) && vendors != null && mSearchItem != null
                && MenuItemCompat.isActionViewExpanded(mSearchItem)) {
            ((SearchView) MenuItemCompat.getActionView(mSearchItem)).setQuery(mQuery, true);
        }

        if (isNewList) {
            ArrayList<String> pushFilters = null;
            boolean onlineFilter = false;
            boolean deliveryFilter = false;

            // Filters passed in the arguments are applied only once, then removed
            if (getArguments() != null) {
                pushFilters = getArguments().getStringArrayList("f");
                getArguments().remove("f");
                // getBoolean yields false when the key is absent, so missing arguments mean no
                // online or delivery filter.
                onlineFilter = getArguments().getBoolean("op");
                getArguments().remove("op");
                deliveryFilter = getArguments().getBoolean("fd");
                getArguments().remove("fd");
            }

            // Vendors are null when the list was cleared, so the handler is then rebuilt with no
            // vendors.
            VendorFilterHandler.getInstance().updateFiltersList(getActivity(), vendors, pushFilters, onlineFilter, deliveryFilter);
        }
    }

    @Override
    protected String getScreenName() {
        return "Restaurants List Screen";
    }

    /**
     * Filters the main list by the given text through the adapter's own Filter.
     */
    public void filterTitle(String filter) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(filter);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the search overlay registers this fragment as its click listener.
        if (v.getId() == R.id.holderView) {
            hideSearchView();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke refilters the search adapter. Returning false leaves the SearchView's
        // default handling in place.
        if (mSearchAdapter != null) {
            mSearchAdapter.getFilter().filter(newText);
            TrackingMaster.addTrackingParamArea(mArea);
        }

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting opens the top search match, if there is one, once filtering has completed.
        mSearchAdapter.getFilter().filter(query, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                // The filter callback can arrive after the fragment was removed, so it stops
                // there.
                if (!isAdded()) {
                    return;
                }
                // The pending query is dropped only once vendors are loaded. If it is submitted
                // before they arrive, it stays pending and setVendors submits it again.
                if (mVendorResponse != null && mVendorResponse.getVendors() != null) {
                    mQuery = null;
                    if (getArguments() != null) {
                        getArguments().remove("q");
                    }
                }
                // With zero matches nothing opens and search stays expanded.
                Vendor object = count > 0 ? mSearchAdapter.getItem(0) : null;
                if (object != null) {
                    goToRestaurant(object);
                    hideSearchView();
                }
            }
        });

        // Returning false keeps the SearchView's default submit handling.
        return false;
    }

    public void onEvent(CuisineChangedEvent event) {
        setCuisineFilters(VendorFilterHandler.getInstance().getCurrentCuisines());
    }

    public void onEvent(QuickFilterChangedEvent event) {
        setQuickFilters(VendorFilterHandler.getInstance().getCurrentQuickFilters());
    }

    /**
     * The sort comes from the event, not from the handler.
     */
    public void onEvent(SortChangedEvent event) {
        sortVendors(event.newSort);
    }

    public void onEvent(FiltersClearedEvent event) {
        // Type 0 clears cuisine, quick and deal filters, type 1 only cuisines and type 2 only
        // quick filters. Any other type is ignored, and only the adapter changes.
        switch (event.type) {
            case 0:
                setCuisineFilters(null);
                setQuickFilters(null);
                setGlobalDealsFilter(null);
                break;

            case 1:
                setCuisineFilters(null);
                break;

            case 2:
                setQuickFilters(null);
                break;
        }
    }

    /**
     * Sorts a shallow clone, so the stored response and the search adapter keep server order. With
     * no response the adapter receives null.
     */
    private void sortVendors(int sort) {
        ArrayList<Vendor> vendorsToSort = null;

        if (mVendorResponse != null && mVendorResponse.getVendors() != null) {
            vendorsToSort = (ArrayList<Vendor>) mVendorResponse.getVendors().clone();

            Utils.sortVendors(vendorsToSort, sort);
        }

        if (mAdapter != null) {
            mAdapter.setVendors(vendorsToSort);
        }
    }

    @Override
    public String getTitle(Context context) {
        Area globalArea = null;
        String title;
        CountryLocalData data = ConfigurationStore.getConfiguration();
        if (data != null) {
            globalArea = data.getSelectedArea();
        }

        // Example: mArea in another city than the configuration area shows mArea's city, or the
        // translated restaurants string if that city is empty; otherwise the configuration city's
        // name is used.
        if (mArea != null && !mArea.equals(globalArea)) {
            if (TextUtils.isEmpty(mArea.getCity())) {
                title = TranslationUtils.getInstance().loadString(context,
                        null, mTitleListener, R.string.NEXTGEN_RESTAURANTS);
            } else {
                title = mArea.getCity();
            }
        } else {
            if (data != null && data.getCity() != null) {
                title = data.getCity().getName();
            } else {
                title = TranslationUtils.getInstance().loadString(context,
                        null, mTitleListener, R.string.NEXTGEN_RESTAURANTS);
            }
        }

        return title;
    }

    @Override
    public String getSubtitle(Context context) {
        String subtitle = null;
        // The subtitle prefers the short formatted address and falls back to toString. It uses the
        // configuration area only when mArea is null.
        if (mArea == null) {
            CountryLocalData data = ConfigurationStore.getConfiguration();
            if (data != null && data.getSelectedArea() != null) {
                Area area = data.getSelectedArea();
                if (area.getShortFormattedAddress() != null) {
                    subtitle = area.getShortFormattedAddress();
                } else {
                    subtitle = data.getSelectedArea().toString();
                }
            }
        } else if (mArea.getShortFormattedAddress() != null) {
            subtitle = mArea.getShortFormattedAddress();
        } else {
            subtitle = mArea.toString();
        }

        return subtitle;
    }

    private void hideSearchView() {
        if (mSearchItem != null) {
            ((SearchView) MenuItemCompat.getActionView(mSearchItem)).setQuery("", false);
            if (MenuItemCompat.isActionViewExpanded(mSearchItem)) {
                MenuItemCompat.collapseActionView(mSearchItem);
            }

            // The overlay is hidden here too, since the collapse listener only runs when a
            // collapse actually happens.
            if (mSearchHolder != null) {
                mSearchHolder.setVisibility(View.GONE);
            }
        }
    }

    private void goToRestaurant(Vendor vendor) {
        // Vendors without a redirection URL open in the app, with the area added under "a";
        // otherwise the URL opens through an ACTION_VIEW intent.
        if (vendor.getRedirectionUrl() == null || vendor.getRedirectionUrl().isEmpty()) {
            Intent intent = NavigationUtils.goToRestaurantActivity(getActivity());
            Bundle bundle = RestaurantActivity.getBundle(vendor);
            bundle.putParcelable("a", mArea);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(vendor.getRedirectionUrl()));
            startActivity(browserIntent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getAdapter().getItem(position);
        // Items that are not Vendor instances are ignored.
        if (object instanceof Vendor) {
            goToRestaurant((Vendor) object);
            hideSearchView();
        }
    }

    @Override
    public boolean isFilterDrawerEnabled() {
        return true;
    }

    @Override
    public boolean handleBackLocally() {
        boolean handledLocally = false;

        // Back first collapses an expanded search. Otherwise it pops the back stack only when
        // entries exist and isSaveInstanceCalled() is false, since FragmentManager throws on a pop
        // after state is saved.
        if (mSearchItem != null && MenuItemCompat.isActionViewExpanded(mSearchItem)) {
            MenuItemCompat.collapseActionView(mSearchItem);
            handledLocally = true;
        } else if (getFragmentManager().getBackStackEntryCount() > 0 && !isSaveInstanceCalled()) {
            handledLocally = getFragmentManager().popBackStackImmediate();
        }

        return handledLocally;
    }

    @Override
    public void suggestRestaurant(String restaurantName, String street, String phone) {
        boolean isValid = true;

        // Name and street are required and the phone is optional; a null or empty value shows the
        // missing data toast instead.
        if (restaurantName == null || restaurantName.isEmpty()) {
            isValid = false;
        }

        if (street == null || street.isEmpty()) {
            isValid = false;
        }

        if (isValid) {
            RateAppUtils.suggestRestaurantEmail(getActivity(), restaurantName, street, phone);
        } else {
            Utils.showToast(getActivity(), R.string.NEXTGEN_ERROR_REQUIRED_DATA_MISSING);
        }
    }

    @Override
    public void onDeleteFiltersPressed() {
        // Resets the adapter's filters and then clears every filter in the shared handler.
        setCuisineFilters(null);
        setQuickFilters(null);
        setGlobalDealsFilter(null);

        VendorFilterHandler.getInstance().clearAllFilters();
    }

    private class ScrollListener implements AbsListView.OnScrollListener {

        private boolean mIsUserScrolling = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only finger-driven scrolling counts; flinging and idle reset the flag.
            mIsUserScrolling = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // While the user drags, the list takes focus and the keyboard is hidden on every
            // scroll callback.
            if (mIsUserScrolling) {
                view.requestFocus();
                Utils.hideKeyboard(getActivity(), view);
            }
        }
    }

    @Override
    public void onArgumentsChanged(Bundle bundle) {
        super.onArgumentsChanged(bundle);

        if (bundle != null) {
            Area area = bundle.getParcelable("a");

            // A new, different area replaces mArea and clears the list. Clearing nulls the
            // response, so the next onStart makes a full request for the new area.
            if (area != null && !area.equals(mArea)) {
                mArea = area;
                setVendors(null, mVendorResponse != null && mVendorResponse.getVendors() != null);
            }
        }
    }
}
