/*
 * Shows the deals for the current area in a list, narrowed to one vendor's deals when a vendor
 * arrives in the arguments under "v". The base class supplies mArea and may replace it in onStart,
 * and only then does onStart here request the deals. The response listener fills mDeals, hands it
 * to the adapter and switches between the list and an info text. A click on a row looks up the
 * same position in mDeals. It either sets a global deal filter and goes back to the restaurant
 * list, or opens the restaurant screen for the deal's vendor.
 */
package com.taltavik.tastykhana.fragments.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.DealsAdapter;
import com.taltavik.tastykhana.analytics.AdjustTrackingManager;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.vendors.Deal;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetDealsRequest;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.VendorFilterHandler;

import java.util.ArrayList;

public class DealsFragment extends HomePageFragmentWithArea implements AdapterView.OnItemClickListener{

	private ListView mListView;
	private FoodPandaTextView mInfoText;
	private Vendor mVendor;
	private DealsAdapter mAdapter;
	/**
	 * Backs the adapter; row positions in onItemClick index into this list, so it must stay the
	 * list last given to the adapter.
	 */
	private ArrayList<Deal> mDeals = new ArrayList<Deal>();
	
	public DealsFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		if(getArguments()!=null)
		{
			mVendor = getArguments().getParcelable("v");			
		}

		// The adapter is created once per fragment instance, so it outlives view recreation and
		// keeps its deals across onCreateView calls.
		mAdapter = new DealsAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_deals, container, false);
		mListView = (ListView) view.findViewById(R.id.listViewDeals);
		mInfoText = (FoodPandaTextView) view.findViewById(R.id.textView);

		// The list is joined even without an area, because onStart may pick one up and load deals.
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// With no area there is nothing to request, so the info text replaces the list until a
		// later response fills it.
		if (mArea == null) {
			mListView.setVisibility(View.GONE);
			mInfoText.setCustomText(R.string.NEXTGEN_ERROR_DEALS_AREA_NOT_PROVIDED);
			mInfoText.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mInfoText.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// super.onStart runs first, so an area picked up by the base class is already in mArea and
		// onAreaChanged has already cleared old deals before this request starts.
		if (mArea != null) {
			new GetDealsRequest(mArea, this, new DealsResponseListener()).start();
		}
	}

	private class DealsResponseListener implements VolleyListener<ArrayList<Deal>>
	{

		@Override
		public void onErrorResponse(VolleyError error) {
		}

		@Override
		public void onResponse(ArrayList<Deal> data) {
			if (data != null) {
				
				// Emptying before the rebuild means a reload never keeps deals from an earlier
				// response alongside the new ones.
				mDeals.clear();
				mAdapter.notifyDataSetChanged();
				
				// When opened for a single vendor, only that vendor's deals are shown
				if (mVendor != null) {

					for( Deal deal : data )
					{
						if( deal.getVendorId() == mVendor.getId() )
						{
							mDeals.add(deal);
						}

					}

				}else
				{
					// With no vendor filter the response list itself becomes mDeals, so later
					// clicks index straight into it.
					mDeals = data;
				}

				mAdapter.setDeals(mDeals);				
				mAdapter.notifyDataSetChanged();

				// The list is shown only when at least one deal survived; for example a vendor
				// filter that matches none of five returned deals leaves the size at 0 and shows
				// the no-deals text.
				if (mDeals != null && mDeals.size() > 0) {
					mInfoText.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				} else {
					mListView.setVisibility(View.GONE);
					mInfoText.setVisibility(View.VISIBLE);
					mInfoText
					.setCustomText(R.string.NEXTGEN_NO_DEALS_IN_YOUR_AREA);
				}
			}

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		Deal selectedDeal = mDeals.get(position);

		AdjustTrackingManager.trackDealView(selectedDeal);
		
		Intent intent = NavigationUtils.goToRestaurantActivity(getActivity());
		Bundle bundle = new Bundle();
		// Only the id is set on this vendor; the restaurant screen receives just that id under
		// "v".
		Vendor vendor =  new Vendor();

		// A deal without a vendor applies globally and filters the restaurant list
		if( selectedDeal.getVendorId() == 0 )
		{
			VendorFilterHandler.getInstance().setCurrentGlobalDeal(selectedDeal.getName());
			mHomeListener.showRestaurantsList();
		}
		else
		{
			vendor.setId(selectedDeal.getVendorId());
			bundle.putParcelable("v", vendor);

			// The condition type is matched ignoring case and picks at most one extra key. For
			// example type "Product" with object 42 puts 42 under "p", and any other type adds no
			// key.
			if( selectedDeal.getConditionType() != null)
			{
				if( "menu".equalsIgnoreCase( selectedDeal.getConditionType() ) )
				{
					bundle.putInt("m", selectedDeal.getConditionObject() );
				}
				else if( "menucategory".equalsIgnoreCase( selectedDeal.getConditionType() ) )
				{
					bundle.putInt("k", selectedDeal.getConditionObject() );
				}
				else if( "product".equalsIgnoreCase( selectedDeal.getConditionType() ) )
				{
					bundle.putInt("p", selectedDeal.getConditionObject() );
				}
				else if( "productvariation".equalsIgnoreCase( selectedDeal.getConditionType() ) )
				{
					bundle.putInt("pv", selectedDeal.getConditionObject() );
				}

			}
			// The area goes under "a", the same key the base class reads from its arguments.
			bundle.putParcelable("a", mArea);

			intent.putExtras(bundle );
			startActivity(intent);
		}

	}

	@Override
	public String getTitle(Context context) {
		return TranslationUtils.getInstance().loadString(context, null, mTitleListener, R.string.NEXTGEN_DEALS);
	}

	@Override
	protected void onAreaChanged() {
		// Called from the base onStart when the selected area changed, so deals from the old area
		// vanish before the new request answers.
		mDeals.clear();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected String getScreenName() {
		return "Deals Screen";
	}
}
