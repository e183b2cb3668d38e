/*
 * Shows the signed-in user's past orders in two tabs, dishes and restaurants, both fed the same
 * accumulated list. onStart requests the first page of LIMIT orders for the current area.
 * Scrolling to the end of a list asks for the next page, at an offset equal to the count already
 * held, while the server still reports more and no request is running. Each answer appends its
 * batch and pushes the whole list to every tab page. An order id from the arguments or saved state
 * is reordered once, from the first batch that arrives. Losing the login at start or after any
 * load logs out and leaves the screen.
 */
package com.taltavik.tastykhana.fragments.user.reorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.custom.views.SlidingTabLayout;
import com.taltavik.tastykhana.data.models.Reorder3;
import com.taltavik.tastykhana.data.models.ServerAnswer;
import com.taltavik.tastykhana.data.models.reorder.VendorReorder;
import com.taltavik.tastykhana.fragments.user.HomePageFragmentWithArea;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetOrdersRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;

public class ReorderFragment extends HomePageFragmentWithArea implements ReorderPagerFragment.ReorderPagerFragmentListener {

    public static final String ARGUMENT_REORDERS_KEY = "arguments_key";
    /**
     * Page size for each orders request.
     */
    private static final int LIMIT = 30;

    /**
     * Order to reorder on arrival, read from key "o"; -1 or 0 means none, since only values above
     * 0 trigger the lookup.
     */
    private int mOrderId = -1;
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ArrayList<Reorder3> mReorders;

    /**
     * Set by onPreLoading and cleared by onPostLoading; it stops onScroll from starting a second
     * page request while one is pending.
     */
    private boolean mRequestInProgress = false;
    /**
     * Total order count reported by the server, compared with the local list size to decide
     * whether more pages exist.
     */
    private int mAvailableOnServer = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so an order already handled and saved as -1 is not
        // reordered again after recreation.
        if (savedInstanceState != null) {
            mOrderId = savedInstanceState.getInt("o");
        } else if (getArguments() != null) {
            mOrderId = getArguments().getInt("o");
        }
        // Created once per fragment instance and reused across view recreations; the child
        // fragment manager keeps the tab pages inside this fragment.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reorder, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        final SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) v.findViewById(R.id.tabHeader);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.green_tab_selector);
            }

            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.grey_separator_color);
            }
        });
        mSlidingTabLayout.setCustomTabView(R.layout.tab_reorder, android.R.id.text1);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the pager dropped, the page loops skip their work when a response arrives after the
        // view is gone.
        mViewPager = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!ConfigurationStore.isUserLoggedIn()) {
            logout();
        }
        else if (mArea != null) {
            // Each start reloads from offset 0, and the listener for offset 0 clears the old list
            // before appending.
            new GetOrdersRequest(0, LIMIT, mArea, this, new ReOrderResponseListener(0)).start();
            onPreLoading();
        }
    }

    /**
     * Appends a batch, where null counts as empty, and re-sends the full list to the pages. The
     * pending order is looked up only in this batch, then cleared whether or not it was found.
     */
    private void updateReorders(ArrayList<Reorder3> reorders) {
        if (reorders == null) {
            reorders = new ArrayList<>();
        }
        if (mReorders == null) {
            mReorders = new ArrayList<>();
        }
        mReorders.addAll(reorders);

        setReordersForAdapters(mReorders);

        if (mOrderId > 0) {
            checkOrders(reorders);
            mOrderId = -1;
        }
    }

    private void setReordersForAdapters(final ArrayList<Reorder3> reorders) {
        if (mViewPager != null && mSectionsPagerAdapter != null) {
            for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
                // instantiateItem returns the page the fragment manager already holds or creates
                // one through getItem, so every tab gets the list even before it has been shown.
                final Fragment f = (Fragment) mSectionsPagerAdapter.instantiateItem(mViewPager, i);
                if (f != null && f instanceof ReorderPagerFragment) {
                    ((ReorderPagerFragment) f).setReorders(reorders);
                }
            }
        }
    }

    /**
     * Remembers the offset of its request, so an answer to the first page replaces the list
     * instead of extending it.
     */
    private class ReOrderResponseListener implements VolleyListener<ServerAnswer<Reorder3>> {
        private int mOffsetUsed;

        public ReOrderResponseListener(final int offset) {
            mOffsetUsed = offset;
        }

        @Override
        public void onResponse(final ServerAnswer<Reorder3> response) {
            if (response != null) {
                if (mOffsetUsed <= 0) {
                    if (mReorders != null && mReorders.size() > 0) {
                        mReorders.clear();
                    }
                }
                updateReorders(response.getDataList());
                TrackingMaster.reorderLastRestaurantDisplay(response.getDataList(), ReorderFragment.this.getScreenName());
                // Example: a first page of 30 orders with 75 available leaves 30 held, so reaching
                // the end of a list requests offset 30.
                mAvailableOnServer = response.getAvailableCount();
            }
            // Runs for null answers as well as for data, and the error path does the same, so the
            // loading indicators are always hidden.
            onPostLoading();
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            onPostLoading();
        }
    }

    /**
     * Starts a reorder for the first entry whose id matches and stops there; no match does
     * nothing.
     */
    private void checkOrders(ArrayList<Reorder3> list) {
        for (Reorder3 reorder : list) {
            if (reorder.getId() == mOrderId) {
                makeReorder(reorder);
                return;
            }
        }
    }

    private void onPreLoading() {
        if (mViewPager != null && mSectionsPagerAdapter != null) {
            for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
                final Fragment f = (Fragment) mSectionsPagerAdapter.instantiateItem(mViewPager, i);
                if (f != null && f instanceof ReorderPagerFragment) {
                    ((ReorderPagerFragment) f).showLoadingIndicator();
                }
            }
        }
        mRequestInProgress = true;
    }

    @Override
    protected void logout() {
        super.logout();
        // Leaves the screen only while the fragment is still attached to an activity, since logout
        // can follow a late network answer.
        if(getActivity() != null && isAdded() && !isDetached()) {
            getActivity().onBackPressed();
        }
    }

    private void onPostLoading() {
        if (mViewPager != null && mSectionsPagerAdapter != null) {
            for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
                final Fragment f = (Fragment) mSectionsPagerAdapter.instantiateItem(mViewPager, i);
                if (f != null && f instanceof ReorderPagerFragment) {
                    ((ReorderPagerFragment) f).hideLoadingIndicator();
                }
            }
        }
        mRequestInProgress = false;
        //Check again if user is logged in or not!
        if(!ConfigurationStore.isUserLoggedIn()) {
            logout();
        }
    }

    @Override
    public String getTitle(final Context ctx) {
        return TranslationUtils.getInstance().loadString(ctx, null, mTitleListener, R.string.NEXTGEN_REORDER);
    }

    @Override
    public String getScreenName() {
        return "Reorder Screen";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("o", mOrderId);
    }

    @Override
    protected void onAreaChanged() {
        // Nothing to do here: onStart reloads from offset 0 for the new area right after this,
        // and a pending order id stays for that load.
    }

    /**
     * The offset is the number of orders already held, so each page continues where the last one
     * ended.
     */
    private void loadMore() {
        onPreLoading();
        final int count = mReorders != null ? mReorders.size() : 0;
        new GetOrdersRequest(count, LIMIT, mArea, this, new ReOrderResponseListener(count)).start();
    }

    /**
     * Two fixed pages: position 0 is dishes and 1 is restaurants. New pages start with the current
     * list, which may still be null before the first answer.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new ReorderDishFragment();
                    break;
                case 1:
                    fragment = new ReorderRestaurantFragment();
                    break;
            }
            if (fragment != null) {
                ((ReorderPagerFragment) fragment).setReorders(mReorders);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Any position other than 1 maps to the dishes title.
         */
        public int getPageTitleResource(int position) {
            final int titleIds = position == 1 ? R.string.NEXTGEN_INDICATOR_RESTAURANTS
                    : R.string.NEXTGEN_INDICATOR_DISHES;
            return titleIds;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            String titleId = null;
            switch (position) {
                case 0:
                    titleId = TranslationUtils.getInstance().loadString(getActivity(), null, null, R.string.NEXTGEN_INDICATOR_DISHES);
                    break;
                case 1:
                    titleId = TranslationUtils.getInstance().loadString(getActivity(), null, null, R.string.NEXTGEN_INDICATOR_RESTAURANTS);
                    break;
            }
            return titleId;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last item is visible; for example, items 20 to 29 visible out of 30 gives
        // 20 + 10 >= 30.
        if (firstVisibleItem + visibleItemCount >= totalItemCount && mReorders != null) {
            if (mAvailableOnServer > mReorders.size() && !mRequestInProgress) {
                loadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Acts on the first vendor of the order. An available vendor without an error message opens
     * the restaurant screen carrying the order. A vendor error message is shown translated, and
     * anything else reports the restaurant as closed.
     */
    @Override
    public void makeReorder(final Reorder3 reorder3) {
        if (reorder3 != null) {
            VendorReorder vendorReorder = reorder3.getVendors().get(0);
            if (vendorReorder != null) {
                GTMUtils.reorderLastRestaurantSelection(vendorReorder.getId());
                if (vendorReorder.isAvailable() && vendorReorder.getErrorMessage() == null) {
                    final Intent i = NavigationUtils.goToRestaurantActivity(getActivity());
                    i.putExtra("reorder_stuff", reorder3);
                    startActivity(i);
                } else if(vendorReorder.getErrorMessage() != null) {
                    Utils.showTranslatedToast(getActivity(),vendorReorder.getErrorMessage());
                }
                else {
                    Utils.showToast(getActivity(), R.string.NEXTGEN_RESTAURANT_IS_CLOSED_NOW);
                }
            }
        }
    }
}
