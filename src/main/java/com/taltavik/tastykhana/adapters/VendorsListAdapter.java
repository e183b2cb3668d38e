/*
 * Feeds an Android list with a filtered list of vendors, laid out as one flat sequence of rows: an
 * optional filter summary row, an optional open-vendors header, event text rows, the open vendors,
 * an optional closed-vendors header, the closed vendors, and a final suggest-a-restaurant form.
 * Each setter stores one criterion and reruns the Filter with the stored title query.
 * publishResults then hands the matches to updateFilteredVendors, which counts open and closed
 * vendors and notifies the list. Every row position is derived from those counts, mEvents and
 * mIsFilterUsed, so getCount, getItemViewType and getItem must agree on the same layout.
 */
package com.taltavik.tastykhana.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.VendorsListAdapterListener;
import com.taltavik.tastykhana.custom.images.FPImageView;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.vendors.Cuisine;
import com.taltavik.tastykhana.data.models.vendors.FoodCharacteristic;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.TranslationUtils;

import java.text.NumberFormat;
import java.util.ArrayList;

public class VendorsListAdapter extends BaseAdapter implements Filterable {
	
	/**
	 * View type ids returned by getItemViewType; they must stay between 0 and getViewTypeCount() -
	 * 1, which is 5.
	 */
	private static final int VIEW_TYPE_OPEN_HEADER = 0;
	private static final int VIEW_TYPE_CLOSED_HEADER = 1;
	private static final int VIEW_TYPE_RESTAURANT = 2;
	private static final int VIEW_TYPE_FILTER = 3;
	private static final int VIEW_TYPE_SUGGEST = 4;
	private static final int VIEW_TYPE_EVENT = 5;

	
	private LayoutInflater mInflater;
	
	private VendorsListAdapterListener mAdapterListener;

	
	// Vendors
	private ArrayList<Vendor> mVendors;
	
	// Filter
	private Filter mFilter;
	
	/**
	 * Result of the last filter run; null until the first results are published, and while null
	 * getCount reports no rows at all. It is expected to hold delivering vendors before
	 * non-delivering ones, since the counts are found by binary search.
	 */
	private ArrayList<Vendor> mFilteredVendors;
	/**
	 * Last constraint passed to the filter; it starts null, and a null query matches every title.
	 */
	private String mTitleFilter;
	private ArrayList<String> mCuisineFilters;
	private ArrayList<FoodCharacteristic> mQuickFilters;
	private String mGlobalDealsFilter;
	private ArrayList<String> mEvents;
	/**
	 * Counts of delivering and non-delivering vendors in mFilteredVendors; they place both headers
	 * and split the vendor rows into two sections.
	 */
	private int mOpenedVendors;
	private int mClosedVendors;
	/**
	 * True when any cuisine, quick or deals filter is set; the title query alone does not count.
	 * When true, the filter summary row takes position 0.
	 */
	private boolean mIsFilterUsed;
	
	public VendorsListAdapter(ArrayList<Vendor> vendors, VendorsListAdapterListener adapterListener) {
		mOpenedVendors = 0;
		mClosedVendors = 0;
		mIsFilterUsed = false;
		mVendors = vendors;
		// Runs the filter with a null title so every vendor passes the title test; the results
		// arrive later through publishResults.
		getFilter().filter(mTitleFilter);
		mAdapterListener = adapterListener;
	}
	@Override
	public int getCount() {
		int result = 0;
		if (mFilteredVendors != null) {
			result = getInitialAdditionalLines();
			
			// Add restaurants
			if (getClosedVendorsHeaderPosition() >= 0) {
				// Closed restaurants header
				result++;
			}
			
			// The extra one is the suggest row that always ends the list. Example: filter used, 3
			// open, 2 closed and 1 event give 3 leading lines + 1 closed header + 5 vendors + 1 =
			// 10 rows.
			result += mFilteredVendors.size() + 1;
		}
		return result;
	}


	@Override
	public int getViewTypeCount() {
		return 6;
	}
	
	private int getOpenVendorsHeaderPosition () {
		// The open header sits right after the filter row, so it is at position 1 with a filter
		// and 0 without; it is -1 when nothing is delivering.
		return (mOpenedVendors > 0) ? (isFilterUse() ? 1 : 0) : -1;
	}
	
	// filter line and open restaurants header
	private int getLinesCountBeforeEvents() {
		// Counts the rows above the first event row; getEventView subtracts this to index into
		// mEvents.
		int result = 0;
		if (isFilterUse()) {
			result++;
		}
		if (mFilteredVendors != null && mFilteredVendors.size() > 0 && getOpenVendorsHeaderPosition() >= 0) {
			// Open restaurants header
			result++;
		}
		return result;
	}
	
	private int getInitialAdditionalLines() {
		int result = getLinesCountBeforeEvents();
		
		if (mEvents != null) {
			result += mEvents.size();
		}
		
		return result;
	}
	
	private int getClosedVendorsHeaderPosition() {
		int result = -1;
		if (mClosedVendors > 0) {
			int initialLines = getInitialAdditionalLines();
			// The closed header follows the leading lines and all open vendors; in the 10-row
			// example above, 3 + 3 = 6.
			result = initialLines + mOpenedVendors;
		}
		return result;
	}
	
	private int getSuggestViewPosition() {
		// Depends on getCount, so it is only meaningful once mFilteredVendors is set.
		return getCount() - 1;
	}
	
	private int getFilterHeaderPosition() {
		return isFilterUse() ? 0 : -1;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Checks run in this order, and any row not matched as a header, filter, suggest or event
		// row is a vendor row. Events are recognised only after the header positions are ruled
		// out, because those positions also fall below getInitialAdditionalLines.
		int result = VIEW_TYPE_RESTAURANT;
		
		if (position == getOpenVendorsHeaderPosition()) {
			result = VIEW_TYPE_OPEN_HEADER;
		} else if (position == getClosedVendorsHeaderPosition() || position == getClosedVendorsHeaderPosition()) {
			result = VIEW_TYPE_CLOSED_HEADER;
		} else if (position == getFilterHeaderPosition()) {
			result =  VIEW_TYPE_FILTER;
		}
		else if (position == getSuggestViewPosition()) {
			result = VIEW_TYPE_SUGGEST;
		} else if (position < getInitialAdditionalLines()) {
			result = VIEW_TYPE_EVENT;
		}
		
		return result;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only vendor rows are clickable; headers, events and the forms are not.
		return getItemViewType(position) == VIEW_TYPE_RESTAURANT;
	}
	
	@Override
	public Vendor getItem(int position) {
		Vendor result = null;
		
		if (getItemViewType(position) == VIEW_TYPE_RESTAURANT) {
			int restaurantPosition = position;
			int closedHeaderPos = getClosedVendorsHeaderPosition();
			
			int initialLines = getInitialAdditionalLines();
			
			// Vendor rows after the closed header are shifted back by one for that header, then by
			// the leading lines. Example from the 10-row layout: position 7 becomes 6, then 6 - 3
			// = 3, which is the first closed vendor.
			if (restaurantPosition >= closedHeaderPos && closedHeaderPos >= 0) {
				restaurantPosition--;
			}
			
			restaurantPosition -= initialLines;
			
			result = mFilteredVendors.get(restaurantPosition);
		}
		
		return result;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	private View getOpenVendorsHeader(Context context, View convertView,	ViewGroup parent) {
		View openVendorHeader = null;
		// Header rows reuse any recycled FoodPandaTextView; the open count is formatted for the
		// default locale.
		if (convertView != null && convertView instanceof FoodPandaTextView) {
			openVendorHeader = convertView;
		} else {
			openVendorHeader = getInflater(context).inflate(R.layout.vendor_list_header_row, parent, false);
		}
		
		String countFormatted = NumberFormat.getNumberInstance().format(mOpenedVendors);
		
		((FoodPandaTextView) openVendorHeader).setCustomText(R.string.NEXTGEN_OPEN_RESTAURANTS_COUNT, countFormatted);
		
		return openVendorHeader;
	}
	
	private View getFilterHeader(final Context context, View convertView,	ViewGroup parent) {
		View filterHeader = null;
		// A recycled view is reused only if it holds the delete button, which marks it as inflated
		// from the filter layout.
		if (convertView != null && convertView.findViewById(R.id.deleteFiltersButton) != null) {
			filterHeader = convertView;
		} else {
			filterHeader = getInflater(context).inflate(R.layout.restaurant_filter_layout, parent, false);
		}
		
		FoodPandaTextView mFiltersTextView = (FoodPandaTextView) filterHeader.findViewById(R.id.filtersTextView);
		
		// Set listener for button
		filterHeader.findViewById(R.id.deleteFiltersButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mAdapterListener.onDeleteFiltersPressed();
			}
		});
		
		if (mFiltersTextView != null) {			
			// Joins cuisines, quick filters and the deals filter into one comma-separated list.
			// Quick filters without a name show the translated string of their id.
			String filters = "";
			
			if (mCuisineFilters != null) {
				for (String filter : mCuisineFilters) {
					filters += filter + ", ";
				}
			}
			
			if (mQuickFilters != null) {
				for (FoodCharacteristic filter : mQuickFilters) {
					if (filter != null) {
						if (filter.getName() != null) {
							filters += filter.getName() + ", ";
						} else {
							filters += TranslationUtils.getInstance().loadString(context, null, null, filter.getId()) + ", ";
						}
					}
				}
			}
			
			if (mGlobalDealsFilter != null) {
				filters += mGlobalDealsFilter + ", ";
			}
			
			
			// Remove last space and comma
			if (filters.length() > 0) {
				// Drops the trailing comma and space. Example: Pizza and Sushi build "Pizza,
				// Sushi, ", which becomes "Pizza, Sushi"; an empty string is left as it is.
				filters = filters.substring(0, filters.length() - 2);
			}
			
			mFiltersTextView.setCustomText(R.string.NEXTGEN_FILTERS_SELECTED, filters);
		}
		
		return filterHeader;
	}
	
	private View getClosedVendorsHeader(Context context, View convertView,	ViewGroup parent) {
		View closedVendorsHeader = null;
		
		if (convertView != null && convertView instanceof FoodPandaTextView) {
			closedVendorsHeader = convertView;	
		} else {
			closedVendorsHeader = getInflater(context).inflate(R.layout.vendor_list_header_row, parent, false);
		}
		
		// Follows the same reuse rule as the open header, but the text is recoloured for the
		// closed section.
		String countFormatted = NumberFormat.getNumberInstance().format(mClosedVendors);
		((FoodPandaTextView) closedVendorsHeader).setCustomText(R.string.NEXTGEN_CLOSED_RESTAURANTS_COUNT, countFormatted);
		
		((TextView)closedVendorsHeader).setTextColor(context.getResources().getColor(R.color.red_closed_restaurants));
		return closedVendorsHeader;		
	}
	
	private View getEventView(Context context, View convertView,	ViewGroup parent, int position) {
		View eventView = null;
		
		// Event rows are indexed past the filter row and the open header. Example: with both
		// present, position 2 shows the first event.
		if (convertView != null && convertView instanceof FoodPandaTextView) {
			eventView = convertView;	
		} else {
			eventView = getInflater(context).inflate(R.layout.event_list_item, parent, false);
		}
		
		((FoodPandaTextView) eventView).setText(mEvents.get(position - getLinesCountBeforeEvents()));
		
		return eventView;
	}
	
	private View getSuggestVendorView(final Context context, View convertView,	ViewGroup parent) {
		View view = null;
		
		if (convertView != null && convertView.findViewById(R.id.buttonSubmit) != null) {
			view = convertView;
		} else {
			view = getInflater(context).inflate(R.layout.restaurant_suggest_layout, parent, false);
		}
		
		View mSuggestView = view.findViewById(R.id.suggestFragment);
		FoodPandaTextView mEmptyList = (FoodPandaTextView) view.findViewById(R.id.errorTextView);
		
		final FoodPandaEditText restaurantName = (FoodPandaEditText) view.findViewById(R.id.restaurantName);
		final FoodPandaEditText street = (FoodPandaEditText) view.findViewById(R.id.restaurantStreet);
		final FoodPandaEditText phone = (FoodPandaEditText) view.findViewById(R.id.restaurantPhone);
		
		mSuggestView.setVisibility(View.VISIBLE);

		// The empty message depends on the unfiltered list, so it stays hidden when vendors exist
		// but none match the filters.
		if (mVendors != null && mVendors.size() == 0) {
			mEmptyList.setVisibility(View.VISIBLE);
		} else {
			mEmptyList.setVisibility(View.GONE);
		}
		
		// The form fields are read only at click time and passed on as raw strings.
		view.findViewById(R.id.buttonSubmit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = restaurantName.getText().toString();
				String streetStr = street.getText().toString();
				String phoneStr = phone.getText().toString();
				
				mAdapterListener.suggestRestaurant(name, streetStr, phoneStr);
			}
		});
		
		return view;
	}
	
	/**
	 * Caches the child views of a vendor row so a recycled row is rebound without new findViewById
	 * lookups; it is stored as the row's tag.
	 */
	static class ViewHolder {
		FoodPandaTextView title;
		FoodPandaTextView cuisine;
		FoodPandaTextView minOrder;
		FoodPandaTextView delivery;
		RatingBar ratingBar;
		FoodPandaTextView ratings;
		FPImageView logo;
		ImageView halal;
		ImageView discount;
		View vendorLogoLayout;
		FoodPandaTextView onlinePayment;
	}
	
	private void setTextViewValue(TextView textView, String value) {
		// Empty or null values hide the view; any other value is rendered as HTML.
		if (TextUtils.isEmpty(value)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(Html.fromHtml(value));
			textView.setVisibility(View.VISIBLE);
		}
	}
	
	private View getRestaurantView(int position, Context context, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled view counts as a vendor row only when its tag is a ViewHolder.
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = getInflater(context).inflate(R.layout.vendor_list_row, parent, false);
			holder = new ViewHolder();
			holder.ratingBar = (RatingBar) convertView.findViewById(R.id.vendorRating);
			holder.delivery = (FoodPandaTextView) convertView.findViewById(R.id.vendorDeliveryTextView);
			holder.cuisine = (FoodPandaTextView) convertView.findViewById(R.id.vendorCuisineTextView);
			holder.title = (FoodPandaTextView) convertView.findViewById(R.id.vendorTitleTextView);
			holder.minOrder = (FoodPandaTextView) convertView.findViewById(R.id.vendorMinOrderTextView);
			holder.logo = (FPImageView) convertView.findViewById(R.id.vendorLogoImageView);
			holder.halal = (ImageView) convertView.findViewById(R.id.halalImageView);
			holder.discount = (ImageView) convertView.findViewById(R.id.dealsImageView);
			holder.ratings = (FoodPandaTextView) convertView.findViewById(R.id.textViewNumberOfReviews);
			holder.vendorLogoLayout = convertView.findViewById(R.id.vendorLogoLayout);
			holder.onlinePayment = (FoodPandaTextView) convertView.findViewById(R.id.onlinePaymentView);
			
			convertView.setTag(holder);
		}
		
		Vendor vendor = getItem(position);
		
		if (vendor != null) {
			holder.ratingBar.setRating((float)vendor.getRating());
			TranslationUtils.getInstance().loadString(context, holder.ratings, null, R.string.NEXTGEN_X_REVIEWS, new Object[]{NumberFormat.getNumberInstance().format(vendor.getRatingCount())});
			setTextViewValue(holder.title, vendor.getName());
			setTextViewValue(holder.cuisine, vendor.getCuisinesAsString());
			
			holder.minOrder.setCustomText(R.string.NEXTGEN_MIN_ORDER_VALUE, vendor.getMinOrderFormatted());
			holder.delivery.setCustomText(R.string.NEXTGEN_MIN_DELIVERY_FEE_VALUE, vendor.getDeliveryFeeFormatted(), NumberFormat.getNumberInstance().format(vendor.getMinDeliveryTime()));
			// The logo is loaded only when a URL exists and the configuration allows image
			// downloads; otherwise its whole layout is hidden.
			if (vendor.getLogoUrl() != null && ConfigurationStore.shouldDownloadImagesConfiguration()) {
				holder.logo.loadUrl(vendor.getLogoUrl());
				holder.vendorLogoLayout.setVisibility(View.VISIBLE);
			} else {
				holder.vendorLogoLayout.setVisibility(View.GONE);
			}
			
			if (vendor.hasHalal()) {
				holder.halal.setVisibility(View.VISIBLE);
			} else {
				holder.halal.setVisibility(View.GONE);
			}
			
			if (vendor.isHasDiscount()) {
				holder.discount.setVisibility(View.VISIBLE);
			} else {
				holder.discount.setVisibility(View.GONE);
			}
			
			if (vendor.hasOnlinePayment()) {
				holder.onlinePayment.setVisibility(View.VISIBLE);
			} else {
				holder.onlinePayment.setVisibility(View.GONE);
			}
		}
		
		// Parity is counted from the header of the row's own section: the closed header for rows
		// after it, otherwise the open header, or 0 when there is no open header. With no closed
		// vendors, pos is -1 and never greater than position, so counting starts at -1. Example:
		// open header at 1 and row 3 give (3 - 1) % 2 == 0, a darkened cell.
		int pos = getClosedVendorsHeaderPosition();
		
		if (pos > position) {
			pos = getOpenVendorsHeaderPosition();
			
			if (pos < 0) {
				pos = 0;
			}
		}
		
		
		
		// Alternate row backgrounds, counted from the section header
		boolean hasBackground = (position - pos) % 2 == 0;
		
		if (hasBackground) {
			convertView.setBackgroundResource(R.drawable.selector_restaurant_darken_cell);
			
		} else {
			convertView.setBackgroundResource(R.drawable.selector_restaurant_list_normal_row);
		}
		
		
		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Dispatches on the same view type the list used to pick convertView, so each builder
		// receives a view of its own type or null.
		int type = getItemViewType(position);
		
		switch (type) {
		case VIEW_TYPE_OPEN_HEADER:
			convertView = getOpenVendorsHeader(parent.getContext(), convertView, parent);
			break;
		case VIEW_TYPE_CLOSED_HEADER:
			convertView = getClosedVendorsHeader(parent.getContext(), convertView, parent);
			break;
		case VIEW_TYPE_RESTAURANT:
			convertView = getRestaurantView(position, parent.getContext(), convertView, parent);
			break;
		case VIEW_TYPE_FILTER:
			convertView = getFilterHeader(parent.getContext(), convertView, parent);
			break;
		case VIEW_TYPE_SUGGEST:
			convertView = getSuggestVendorView(parent.getContext(), convertView, parent);
			break;
		case VIEW_TYPE_EVENT:
			convertView = getEventView(parent.getContext(), convertView, parent, position);
			break;
		}
		
		return convertView;
	}
	
	

	private void updateFilteredVendors(ArrayList<Vendor> filteredVendors) {
		int openedVendors = 0;
		int closedVendors = 0;
		
		if (filteredVendors != null && filteredVendors.size() > 0) {
			int start = 0;
			int end = filteredVendors.size() - 1;
			
			// Delivering vendors come first; binary search for the last one
			if (!filteredVendors.get(start).isDelivering()) {
				// If the first vendor is not delivering, every vendor is counted as closed.
				closedVendors = end + 1;
			} else if (filteredVendors.get(end).isDelivering()) {
				// If the last vendor delivers, every vendor is counted as open.
				openedVendors = end + 1;
			} else {
				// Keeps start on a delivering vendor and end on a non-delivering one until the two
				// are adjacent. Example: D, D, D, N, N moves start to 2 and then end to 3, giving
				// 3 open and 2 closed.
				while (start < end - 1) {
					int pos = (start + end) / 2;
					if (filteredVendors.get(pos).isDelivering()) {
						start = pos;
					} else {
						end = pos;
					}
				}
				openedVendors = start + 1;
				closedVendors = filteredVendors.size() - openedVendors;				
			}
			
		}
		
		mOpenedVendors = openedVendors;
		mClosedVendors = closedVendors;		
		mFilteredVendors = filteredVendors;
		// Recomputed here so the filter row appears or disappears together with the new results.
		mIsFilterUsed = (mCuisineFilters != null && mCuisineFilters.size() > 0) ||
				(mQuickFilters != null && mQuickFilters.size() > 0) ||
				mGlobalDealsFilter != null;
		
		// Comes after every field is set, because the list reads the counts and positions right
		// away.
		notifyDataSetChanged();
	}
	
	/**
	 * Each setter stores its criterion and reruns the filter with the current title query, so the
	 * other criteria are kept.
	 */
	public void setVendors(ArrayList<Vendor> vendors) {
		mVendors = vendors;
	    getFilter().filter(mTitleFilter);
	}
	
	public void setCuisineFilters(ArrayList<String> filters) {
		mCuisineFilters = filters;
	    getFilter().filter(mTitleFilter);
	}
	
	public void setQuickFilters(ArrayList<FoodCharacteristic> filters) {
		mQuickFilters = filters;
	    getFilter().filter(mTitleFilter);
	}
	
	public void setGlobalDealsFilter(String dealsFilter) {
		mGlobalDealsFilter = dealsFilter;
	    getFilter().filter(mTitleFilter);
	}
	
	private LayoutInflater getInflater(Context context) {
		// The inflater is created from the first context seen and reused after that.
		if (mInflater == null) {
			mInflater = LayoutInflater.from(context);
		}
		
		return mInflater;
	}
	
	private boolean isFilterUse() {
		return mIsFilterUsed;
	}
	
	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// Runs on the UI thread with the list built in performFiltering; that list is
					// null when mVendors is null.
					updateFilteredVendors((ArrayList<Vendor>) results.values);
				}
				
				@SuppressLint("DefaultLocale")
				private boolean vendorHasTitle(Vendor vendor, String titleQuery) {
					// A null query matches every vendor. Names are compared case-insensitively by
					// substring, and a null name is treated as empty.
					if (titleQuery == null) {
						return true;
					}
					
					String title = "";
					if (vendor.getName() != null) {
						title = vendor.getName();
					}
					
					
					return title.toLowerCase().contains(titleQuery.toLowerCase());
				}
				
				private boolean vendorHasQuickFilter(Vendor vendor, ArrayList<FoodCharacteristic> allCharacteristic) {
					// Every selected characteristic must hold. Online payment and free delivery
					// are matched by id against the vendor's flag and minimum fee, and any
					// characteristic with a name must be in the vendor's own list. A null or empty
					// selection accepts every vendor.
					if (allCharacteristic != null && allCharacteristic.size() > 0) {
						boolean isAllQuals = true;
						
						for (FoodCharacteristic characteristic : allCharacteristic) {
							if (R.string.NEXTGEN_ONLINE_PAYMENT_AVAILABLE == characteristic.getId() && !vendor.hasOnlinePayment()) {
								isAllQuals = false;
							}
							
							if (R.string.NEXTGEN_FREE_DELIVERY == characteristic.getId() && vendor.getMinDeliveryFee() != 0) {
								isAllQuals = false;
							}
							
							if (characteristic.getName() != null && !vendor.getFoodCharacteristics().contains(characteristic)) {
								isAllQuals = false;
							}
						}
						
						return isAllQuals;
					}
					
					return true;
				}
				
				private boolean vendorHasGlobalDeals(Vendor vendor, String globalDeals) {
					// With any deals filter set, only vendors with a discount pass; the string's
					// content is never compared.
					if (globalDeals != null && !vendor.isHasDiscount()) {
						return false;						
					}
					
					return true;
				}
				
				private boolean vendorHasCuisines(Vendor vendor, ArrayList<String> allCusines) {
					// A vendor passes when any one selected cuisine matches one of its cuisine
					// names, ignoring case. A vendor with no cuisines fails whenever cuisines are
					// selected.
					if (allCusines != null && allCusines.size() > 0) {
						for (String cusine : allCusines) {
							if (vendor.getCuisines() != null) {
								for (Cuisine vendorCusine : vendor.getCuisines()) {
									if (cusine.equalsIgnoreCase(vendorCusine.getName())) {
										return true;
									}
								}
							}
						}
						
						return false;						
					}
					
					return true;
				}
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Runs on a worker thread and stores the constraint so later setters reuse it;
					// the constraint must be a String or null.
					mTitleFilter = (String) constraint;
					
					ArrayList<Vendor> filteredVendors = null;
					
					if (mVendors != null) {
						filteredVendors = new ArrayList<Vendor>();
						

						// Filters
						for (Vendor vendor : mVendors) {
							// A vendor is kept only when all four tests pass, and kept vendors
							// stay in the order of mVendors.
							if (vendorHasTitle(vendor, mTitleFilter) 
									&& vendorHasQuickFilter(vendor, mQuickFilters)
									&& vendorHasCuisines(vendor, mCuisineFilters)
									&& vendorHasGlobalDeals(vendor, mGlobalDealsFilter)) {
								filteredVendors.add(vendor);
							}
						}
					}
					
					FilterResults result = new FilterResults();
					
					result.values = filteredVendors;
					
					return result;
				}
			};
		}
		
		return mFilter;
	}
	
	public void setEvents(ArrayList<String> events) {
		// Only notifies the list: events change row positions but not the filtered vendors.
		mEvents = events;
		this.notifyDataSetChanged();
	}
}
