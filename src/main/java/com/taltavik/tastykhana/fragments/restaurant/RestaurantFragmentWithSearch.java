/*
 * Base for restaurant list screens that feed a search adapter to the host activity and decorate
 * their ListView with header rows. onAttach creates an empty SearchViewAdapter, and onStart hands
 * it to the activity together with the screen name. Subclasses refill it through onDataChanged.
 * setListHeader adds a placeholder frame for the vendor header fragment and, when the current
 * vendor has deals, a collapsible deal view. Only then does it set the list adapter. The
 * placeholder's id is also the frame id returned to the base class, so the header fragment lands
 * inside the list.
 */
package com.taltavik.tastykhana.fragments.restaurant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.LocalEventsAdapter;
import com.taltavik.tastykhana.adapters.SearchViewAdapter;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.vendors.Deal;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.utils.DropDownAnimation;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class RestaurantFragmentWithSearch<T> extends RestaurantFragment
{
    private SearchViewAdapter<T> mSearchAdapter;
    /**
     * Shadows the base class field of the same name. Both point to the same activity, and this one
     * adds setSearchAdapter.
     */
    protected RestaurantWithListFragmentListener mRestaurantListener;

    private View mDealsExpandedView;
    private ImageView mArrow;
    /**
     * Used as the view id of the header placeholder and as the frame id returned to the base
     * class. Being above 0, it makes the base class add a header fragment.
     */
    public final static int VENDOR_HEADER_ID = 111111;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mRestaurantListener = (RestaurantWithListFragmentListener) activity;
        // A fresh, empty adapter on each attach. It is handed to the activity in onStart and
        // filled by onDataChanged.
        mSearchAdapter = new SearchViewAdapter<>(new ArrayList<T>());
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        mRestaurantListener = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        mRestaurantListener.setSearchAdapter(mSearchAdapter, getScreenName());
        mRestaurantListener.displayDefaultMenuOptions(true);
    }

    /**
     * Replaces the adapter contents entirely. The options menu is rebuilt only while the fragment
     * is visible.
     */
    protected void onDataChanged(Collection<T> data)
    {
        mSearchAdapter.clear();
        mSearchAdapter.addAll(data);
        if (isVisible()) {
            ((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();
        }
    }

    @SuppressLint("InflateParams")
    protected void setListHeader(ListView listView, LayoutInflater inflater, ListAdapter listViewAdapter)
    {
        // Event messages are set before the adapter is attached to the list.
        if (listViewAdapter instanceof LocalEventsAdapter)
        {
            updateListAdapter((LocalEventsAdapter) listViewAdapter);
        }

        if (getVendorHeaderFrameId() > 0) {
            FrameLayout headerEmptyView = new FrameLayout(inflater.getContext());
            headerEmptyView.setId(VENDOR_HEADER_ID);
            // The placeholder is added as a non-selectable header, and the header fragment is
            // placed in it by its id.
            listView.addHeaderView(headerEmptyView, null, false);
        }
        Vendor vendor = null;
        if (ShoppingCart.getInstance() != null) {
            vendor = ShoppingCart.getInstance().getCurrentVendor();
        }
        // for deals

        if (vendor != null && vendor.getDeals() != null
                && vendor.getDeals().size() > 0) {
            // Deals are shown when there is no group order, or when the current user owns the
            // group order.
            if((ShoppingCart.getInstance().getGroupOrder() != null && ShoppingCart.getInstance().getGroupOrder().isGroupOwner() )||
                    ShoppingCart.getInstance().getGroupOrder() == null) {
                // Only the first deal is shown, and empty name, description or end date fields are
                // hidden.
                final Deal deal = ShoppingCart.getInstance().getCurrentVendor().getDeals().get(0);
                // Inflated without a parent because a list header has no parent layout at this
                // point, which is why the lint warning is suppressed.
                final View view = inflater.inflate(R.layout.restaurant_deals_view, null);
                view.setOnClickListener(mOnClickListener);
                FoodPandaTextView mDealTitle = (FoodPandaTextView) view.findViewById(R.id.dealTitleTextView);
                if (TextUtils.isEmpty(deal.getName())) {
                    mDealTitle.setVisibility(View.GONE);
                } else {
                    mDealTitle.setText(deal.getName());
                }
                FoodPandaTextView mDealText = (FoodPandaTextView) view.findViewById(R.id.dealTextView);
                FoodPandaTextView mDealEndDate = (FoodPandaTextView) view.findViewById(R.id.dealsEndDate);
                if (TextUtils.isEmpty(deal.getDescription())) {
                    mDealText.setVisibility(View.GONE);
                } else {
                    mDealText.setText(deal.getDescription());
                }
                if (TextUtils.isEmpty(deal.getEndDate())) {
                    mDealEndDate.setVisibility(View.GONE);
                } else {
                    mDealEndDate.setCustomText(R.string.NEXTGEN_DISCOUNT_EXPIRES, deal.getEndDate());
                }

                mArrow = (ImageView) view.findViewById(R.id.arrow);
                mDealsExpandedView = view.findViewById(R.id.dealExpandedView);
                mDealsExpandedView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Runs once: it removes itself, records the measured height of the
                                // expanded view for DropDownAnimation, then hides the view so the
                                // deal starts collapsed. Returning true lets the frame draw.
                                mDealsExpandedView.getViewTreeObserver().removeOnPreDrawListener(
                                        this);
                                DropDownAnimation.setViewSize(0,
                                        mDealsExpandedView.getHeight());
                                mDealsExpandedView.setVisibility(View.GONE);
                                return true;
                            }
                        });

                // Headers are added before setAdapter below, which older ListView versions
                // require.
                listView.addHeaderView(view, null, false);
            }
        }
        listView.setAdapter(listViewAdapter);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Toggles the deal details with an animated expand or collapse, chosen by whether the
            // details are currently shown.
            if (v.getId() == R.id.dealsLayout)
            {
                if (mDealsExpandedView.isShown())
                {
                    DropDownAnimation.collapse(mDealsExpandedView, mArrow);
                }
                else
                {
                    DropDownAnimation.expand(mDealsExpandedView, mArrow);
                }
            }
        }
    };

    public abstract void onItemClicked(Object item);

    /**
     * Converts the current vendor's metadata events into display messages. Without a vendor or
     * metadata, the adapter is left unchanged.
     */
    protected void updateListAdapter(LocalEventsAdapter<?> listViewAdapter)
    {
        Vendor vendor = null;
        if (ShoppingCart.getInstance() != null) {
            vendor = ShoppingCart.getInstance().getCurrentVendor();
        }
        if (vendor != null && vendor.getMetaData() != null) {
            List<String> eventsMessages = Utils.getEventMessages(vendor.getMetaData().getEvents());
            listViewAdapter.setEvents(eventsMessages);
        }
    }

    @Override
    protected int getVendorHeaderFrameId() {
        return VENDOR_HEADER_ID;
    }

    @Override
    protected void onHeaderFragmentAdded(RestaurantHeaderFragment restaurantHeaderFragment) {
        // List screens show the header without the delivery time.
        restaurantHeaderFragment.setDisplayDeliveryTime(false);
    }

    public interface RestaurantWithListFragmentListener extends RestaurantFragmentListener
    {
        void setSearchAdapter(SearchViewAdapter<?> searchAdapter,
                              String screenName);
    }

}
