/*
 * Shows one restaurant. The vendor to show comes from the intent extras, the live ShoppingCart or
 * the last abandoned cart, and is fetched with GetVendorRequest. The response resets the
 * ShoppingCart singleton and then picks what fills the content frame: a browser redirect, a web
 * fragment, the details page, the menus list, categories, products or the basket. Deep-link ids
 * are kept in fields, completed against the vendor's menus by setMenuId, and reset to 0 once the
 * fragment they open has taken them. The search action view's expansion flag controls which
 * toolbar items, overlay and result list are visible. finish() cancels the tagged requests and
 * clears both the cart singleton and the persisted cart.
 */
package com.taltavik.tastykhana.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.SearchViewAdapter;
import com.taltavik.tastykhana.analytics.AdjustTrackingManager;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.analytics.conversion.ConversionResult;
import com.taltavik.tastykhana.analytics.conversion.CurrencyConversionInput;
import com.taltavik.tastykhana.analytics.conversion.CurrencyConversionTask;
import com.taltavik.tastykhana.callbacks.GroupOrderEvent;
import com.taltavik.tastykhana.callbacks.LeaveGroupOrderEvent;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.custom.fragments.ActionBarFragment;
import com.taltavik.tastykhana.custom.fragments.FPDialogFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.TextDrawable;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.GroupOrder;
import com.taltavik.tastykhana.data.models.Reorder3;
import com.taltavik.tastykhana.data.models.checkout.LocalShoppingCartProduct;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.vendors.MenuCategory;
import com.taltavik.tastykhana.data.models.vendors.Product;
import com.taltavik.tastykhana.data.models.vendors.ProductVariation;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.data.prefs.SaveCartAsync;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.fragments.checkout.NewBasketFragment;
import com.taltavik.tastykhana.fragments.pickers.grouporder.CreateGroupOrderPageDialog;
import com.taltavik.tastykhana.fragments.restaurant.DominosWebFragment;
import com.taltavik.tastykhana.fragments.restaurant.RestaurantDetailsFragment;
import com.taltavik.tastykhana.fragments.restaurant.RestaurantFragment;
import com.taltavik.tastykhana.fragments.restaurant.RestaurantFragmentWithSearch;
import com.taltavik.tastykhana.fragments.restaurant.RestaurantMenuCategoriesFragment;
import com.taltavik.tastykhana.fragments.restaurant.RestaurantMenusFragment;
import com.taltavik.tastykhana.fragments.restaurant.RestaurantProductsFragment;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.listeners.RemoveSeflFromGroupOrderListener;
import com.taltavik.tastykhana.net.requests.DeleteGroupOrder;
import com.taltavik.tastykhana.net.requests.GetVendorRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.TypefaceFactory;
import com.taltavik.tastykhana.utils.Utils;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Restaurant fragments and the basket call back through the implemented listener interfaces;
 * toolbar views and the search result list report through onClick and onItemClick.
 */
public class RestaurantActivity extends FoodPandaActivity implements RestaurantFragment.RestaurantFragmentListener,
		RestaurantFragmentWithSearch.RestaurantWithListFragmentListener, NewBasketFragment.BasketFragmentListener,
		View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Tag set on every vendor request so that finish() can cancel all of them through
     * Utils.cancelAllRequests.
     */
    public static final String TAG = "RestaurantActivity";

	/**
	 * Tag of the leave-restaurant confirmation built by checkShoppingCart; onCreate looks it up on
	 * recreation.
	 */
	private static final String CLOSE_RESTAURANT_TAG = "restaurant_dialog";
	/**
	 * Key for mDisplayDefaultMenuItems: read from intent extras in onNewIntent and written to the
	 * saved state in onSaveInstanceState.
	 */
	private static final String BUNDLE_DISPLAY_MENU_OPTIONS = "display_menu_options";

	public static final String INTENT_EXTRA_REORDER = "reorder_stuff";

	public static final String BUNDLE_PARAMS = "params";
	public static final String BUNDLE_VENDOR = "vendor";
	public static final String BUNDLE_MENU_CATEGORY = "menu_category";

	/**
	 * Group order from the "group_order" extra. When non-null, the vendor request gets true as its
	 * first argument, the web-fragment branch is skipped and initCart attaches it to the cart.
	 */
	private GroupOrder mLocalGroupOrder;
	/**
	 * Deep-link ids from the "m", "k", "p" and "pv" extras; Bundle.getInt gives 0 when a key is
	 * absent, so 0 means "not requested".
	 */
	private int mMenuId;
	private int mMenuCategoryId;
	private int mProductId;
	private int mProductVariationId;
	/**
	 * Items to add again to the cart; continueToMenus sets it to null after adding them, so they
	 * are added once.
	 */
	private Reorder3 mReorder;
	/**
	 * Area from the "a" extra; when null, performRequest and initCart use the configuration's
	 * selected area instead.
	 */
	private Area mArea;
	/**
	 * Menu last given to onPrepareOptionsMenu, kept so the expand listener can re-run it directly
	 * below API 17.
	 */
	private Menu mMenu;
	private ImageView mGroupOrderView;
	/**
	 * Overlay shown behind the search results while search is expanded; a tap on it collapses the
	 * search through onClick.
	 */
	private View mSearchHolder;

	/**
	 * Puts the vendor under the "v" key that onNewIntent reads; a null vendor leaves the bundle
	 * without that key.
	 */
	public static Bundle getBundle(Vendor vendor) {
		Bundle bundle = new Bundle();
		if (vendor != null) {
			bundle.putParcelable("v", vendor);
		}
		return bundle;
	}

	/**
	 * Also called from onCreate on a fresh start. The vendor comes from the first source that
	 * gives one: the "v" extra, the reorder's first vendor, the live cart's vendor, then the last
	 * abandoned cart when "s" is "b". With none of these the activity finishes.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null && intent.getExtras() != null) {
			// Becomes false only when the vendor came from the live cart, since that vendor is
			// already loaded.
			boolean needToPerformRequest = true;
			Bundle bundle = intent.getExtras();
			if (bundle.containsKey(BUNDLE_DISPLAY_MENU_OPTIONS)) {
				mDisplayDefaultMenuItems = bundle.getBoolean(BUNDLE_DISPLAY_MENU_OPTIONS, false);
			}
			Vendor vendor = bundle.getParcelable("v");
			String restaurantUrl = bundle.getString("s");
			mArea = bundle.getParcelable("a");
			mMenuId = bundle.getInt("m");
			mMenuCategoryId = bundle.getInt("k");
			mProductId = bundle.getInt("p");
			mReorder = bundle.getParcelable(INTENT_EXTRA_REORDER);
			mLocalGroupOrder = bundle.getParcelable("group_order");
			mProductVariationId = bundle.getInt("pv");
			// A Vendor holding only the id is enough, because performRequest sends just the id.
			if (vendor == null && mReorder != null) {
				vendor = new Vendor();
				vendor.setId(mReorder.getVendors().get(0).getId());
			}
			// checking if that is already loaded restaurant with basket
			if (vendor == null) {
				vendor = getCurrentVendor();
				if (vendor != null) {
					needToPerformRequest = false;
				}
			}
            // The abandoned cart replaces the singleton only if it has both an area and a vendor.
            // needToPerformRequest stays true here, so this vendor is fetched again.
            if (vendor == null && "b".equals(restaurantUrl)) {
                ShoppingCart cart = SharedPreferencesData.getLastAbandonedCart(SharedPreferencesData.getCountryCode());
                if (cart != null && cart.getArea() != null && cart.getCurrentVendor() != null) {
                    ShoppingCart.setInstance(cart);
                    vendor = ShoppingCart.getInstance().getCurrentVendor();
                }
            }
			if (vendor != null) {
				if (!TextUtils.isEmpty(vendor.getName())) {
					updateTitle(vendor.getName());
				}
				// Example: live cart vendor and "s" = "b" opens the basket without a request; live
				// cart vendor with any other "s" still refetches.
				if (!needToPerformRequest && "b".equals(restaurantUrl)) {
					showBasket(true);
				} else {
					performRequest(vendor);
				}
				TrackingMaster.addTrackingParam("v", vendor.getId() + "");
			} else {
				finish();
			}

		}
	}

	/**
	 * Toolbar view holding the search, group-order and quantity controls;
	 * updateCustomMenuItemsVisibility hides it while search is expanded or while default items are
	 * off.
	 */
	private View mCustomMenuView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restaurant_activity_layout);
		mSearchHolder = findViewById(R.id.holderView);
		mSearchHolder.setOnClickListener(this);
		mSearchListView = (ListView) findViewById(R.id.searchList);
		mSearchListView.setOnItemClickListener(this);
		createBasketDrawable();
		// Only a fresh start reads the intent. On recreation, the fragment manager restores the
		// content frame and no new request is made.
		if (savedInstanceState == null) {
			onNewIntent(getIntent());
		} else {
			// removing restaurant dialog left over from the previous instance
			DialogFragment fr = (DialogFragment) getSupportFragmentManager().findFragmentByTag(
					CLOSE_RESTAURANT_TAG);
			if (fr != null) {
				fr.dismiss();
			}
		}
		// Guard against registering twice; registration lets the onEvent methods receive
		// GroupOrderEvent and LeaveGroupOrderEvent until onDestroy.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	/**
	 * The currency task's listener is attached only between onResume and onPause: unregistered
	 * here, registered again with _listener in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        if (_task != null) {
            _task.unregister();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
        if (_task != null) {
            _task.register(this, _listener);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * Uses the same area fallback as initCart. A null vendor sends nothing. The reply goes to a
	 * new GetVendorListener.
	 */
	private void performRequest(Vendor vendor) {
		if (vendor != null) {
			Area area = mArea;
			if (area == null && ConfigurationStore.getConfiguration() != null) {
				area = ConfigurationStore.getConfiguration().getSelectedArea();
			}
			// getting info for particular restaurant
			GetVendorRequest request = new GetVendorRequest(mLocalGroupOrder != null, vendor.getId(), area, this,
					new GetVendorListener());
			request.setTag(TAG);
			request.start();
		}
	}

	/**
	 * Routes the fetched vendor. Replies that arrive while finishing are ignored.
	 */
	private class GetVendorListener implements VolleyListener<Vendor> {

		@Override
		public void onResponse(Vendor data) {
			if (data != null && !isFinishing()) {
				// Runs before the routing branches, so the cart holds this vendor whichever branch
				// follows.
				initView(data);
				TrackingMaster.trackVendorOpen(data.getName());
				if ((data.getRedirectionUrl() != null) && (!data.getRedirectionUrl().isEmpty())) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getRedirectionUrl()));
					startActivity(browserIntent);
					// finish() also clears the cart that initView has just built.
					finish();
				} else if ((data.getWebUrl() != null) && (!data.getWebUrl().isEmpty()) && (mWebParams.isEmpty()) && (mLocalGroupOrder==null) ) {
                    // Missing metadata counts as closed and opens the details page.
                    if ((data.getMetaData() == null) || (data.getMetaData().isOpened()==false)) {
                        showRestaurantDetails(false);
                    } else {
                        showDominosWebView(data.getWebUrl());
                    }
				} else {
					data.setWebParams(mWebParams);
					// The field gets a fresh empty map, so the params reach only this vendor and a
					// later response can use the web branch again.
					mWebParams = new HashMap<String, String>();
					continueToMenus(data);
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Any request error closes the activity, and finish() clears the cart too.
			finish();
		}

	}

	/**
	 * Inflates the toolbar's custom layout and sends its clicks to onClick.
	 */
	@Override
	protected void setupCustomViewInToolbar(Toolbar toolbar) {
		View toolbarView = LayoutInflater.from(this).inflate(R.layout.restaurant_menu_layout, getActionBarToolbar(),
				false);
		mCustomMenuView = toolbarView.findViewById(R.id.customMenuView);
		mCustomMenuView.findViewById(R.id.action_search).setOnClickListener(this);

		mGroupOrderView = (ImageView) mCustomMenuView.findViewById(R.id.action_group_order);
		mGroupOrderView.setOnClickListener(this);

		mCustomMenuView.findViewById(R.id.quantityTextView).setOnClickListener(this);
		mQuantityTextView = (TextView) mCustomMenuView.findViewById(R.id.quantityTextView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Needs mCustomMenuView, which is assigned above.
		updateCustomMenuItemsVisibility();
		mLoadingView = toolbarView.findViewById(R.id.progress);
		mTitleTextView = (FoodPandaTextView) toolbarView.findViewById(R.id.activityTitle);
		mSubTitleTextView = (FoodPandaTextView) toolbarView.findViewById(R.id.activitySubTitle);
		toolbar.addView(toolbarView);
	}

	/**
	 * The basket icon draws the item count as text over the selector drawable; onCreate builds it
	 * before onCreateOptionsMenu sets it as the basket icon.
	 */
	private void createBasketDrawable() {
		mBasketTextDrawable = new TextDrawable(this);
		mBasketTextDrawable.setTextColor(getResources().getColor(android.R.color.white));
		Drawable shadow = getResources().getDrawable(R.drawable.menu_basket_selector);
		mBasketTextDrawable.setAdditionalDrawable(shadow);
		mBasketTextDrawable.setTypeface(TypefaceFactory.getInstance().getFont(this, "fonts/Roboto-Regular.ttf"));
	}

	/**
	 * Keeps the typed query in mCurrentSearch so initSearchMenuView can put it back when the menu
	 * is created again.
	 */
	@Override
	protected void onStop() {
		if (mSearchItem != null) {
			mCurrentSearch = ((SearchView) MenuItemCompat.getActionView(mSearchItem)).getQuery().toString();
		}
		Utils.hideKeyboard(RestaurantActivity.this, mQuantityTextView);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ShoppingCart cart = ShoppingCart.getInstance();
		// A group order past its expiry closes the restaurant each time the activity starts.
		if (cart != null && cart.getGroupOrder() != null && !Utils.isGroupOrderValid(cart.getGroupOrder().getExpiresAt())) {
			finish();
		}
	}

	/**
	 * Shown only while search is collapsed and default items are enabled. Whenever default items
	 * are on, isRealMenuVisible gives the opposite result.
	 */
	private void updateCustomMenuItemsVisibility() {
		boolean visible = (!mIsSearchExpanded && mDisplayDefaultMenuItems);
		mCustomMenuView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * True only while search is expanded and default items are enabled; the options-menu group is
	 * shown in that case.
	 */
	private boolean isRealMenuVisible() {
		return mIsSearchExpanded && mDisplayDefaultMenuItems;
	}

	/**
	 * The search overlay and the custom view are updated even when the menu is null.
	 */
	private void updateMenuItemsVisibility(Menu menu) {
        if (menu != null) {
			boolean realMenuVisible = isRealMenuVisible();
			if (realMenuVisible) {
				boolean visible;
				// The search item stays visible only if the list adapter is a SearchViewAdapter
				// with at least one entry; any other adapter hides it.
				if (mSearchListView != null && mSearchListView.getAdapter() instanceof SearchViewAdapter<?>) {
					visible = ((SearchViewAdapter<?>) mSearchListView.getAdapter()).getList().size() > 0;
				} else {
					visible = false;
				}
				MenuItem item = menu.findItem(R.id.action_search);
				if (item != null) {
					item.setVisible(visible);
				}
			}

	        menu.setGroupVisible(R.id.menu_group, realMenuVisible);
        }

		if (mSearchHolder != null) {
			mSearchHolder.setVisibility((!mIsSearchExpanded) ? View.GONE : View.VISIBLE);
		}
		updateCustomMenuItemsVisibility();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Kept for the direct refresh that the expand listener does below API 17.
        mMenu = menu;
        updateMenuItemsVisibility(menu);
        updateGroupOrderItem(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expects mSearchItem to be set already.
     */
    private void initSearchMenuView(){
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        if (searchView != null) {
            View pView = searchView.findViewById(R.id.search_plate);
            pView.setBackgroundResource(R.drawable.textfield_search_white_holo_light);
            searchView.setOnQueryTextListener(mQueryListener);
            if (!TextUtils.isEmpty(mCurrentSearch)) {
                final SearchView finalView = searchView;
                // Posted so the query is set on the search view after the current pass;
                // mCurrentSearch is cleared there so the query is set back only once.
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        finalView.setQuery(mCurrentSearch, false);
                        mCurrentSearch = null;
                    }
                });
            }
        }
    }

	/**
	 * Each call inflates a new search item and makes its expanded state match mIsSearchExpanded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.restaurant_menu, menu);
        // Detaches the listener from the previous item, so only the current item can change the
        // search state.
        if (mSearchItem != null){
            MenuItemCompat.setOnActionExpandListener(mSearchItem, null);
        }
		mSearchItem = menu.findItem(R.id.action_search);

        if(mIsSearchExpanded && !MenuItemCompat.isActionViewExpanded(mSearchItem)){
            // The flag takes the result of the expand call, so it stays false if expanding fails.
            mIsSearchExpanded = MenuItemCompat.expandActionView(mSearchItem);
        }else if(!mIsSearchExpanded && MenuItemCompat.isActionViewExpanded(mSearchItem)){
            // collapseActionView returns true when it collapsed the view, so the flag becomes
            // false. If the collapse fails, the flag stays true.
            mIsSearchExpanded = !MenuItemCompat.collapseActionView(mSearchItem);
        }

        initSearchMenuView();

		MenuItem mBasketItem = menu.findItem(R.id.action_basket);
		if (mBasketItem != null) {
			mBasketItem.setIcon(mBasketTextDrawable);
			updateBasketMenuItem();
		}
		// Attached last, so the expand or collapse done above for syncing does not call the
		// listener.
		MenuItemCompat.setOnActionExpandListener(mSearchItem, mSearchExpandListener);
		return true;
	}

	/**
	 * that listener listens to search view expanding
	 */
	final private MenuItemCompat.OnActionExpandListener mSearchExpandListener = new MenuItemCompat.OnActionExpandListener() {
		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {
			if (mSearchHolder != null) {
				mSearchHolder.setVisibility(View.VISIBLE);
			}
			mIsSearchExpanded = true;
			// Below API 17 the stored menu is updated directly; later versions use
			// supportInvalidateOptionsMenu. Returning true allows the expand or collapse to go
			// ahead.
			if (Build.VERSION.SDK_INT < 17 && mMenu != null) {
				onPrepareOptionsMenu(mMenu);
			} else {
				supportInvalidateOptionsMenu();
			}
			return true;
		}

		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {
			if (mSearchHolder != null) {
				mSearchHolder.setVisibility(View.GONE);
			}
			mIsSearchExpanded = false;
			if (Build.VERSION.SDK_INT < 17 && mMenu != null) {
				onPrepareOptionsMenu(mMenu);
			} else {
				supportInvalidateOptionsMenu();
			}
			return true;
		}
	};

	/**
	 * filters the search list while typing and opens the first result on submit
	 */
	private final SearchView.OnQueryTextListener mQueryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String newText) {
			if (mSearchListView != null && mSearchListView.getAdapter() != null
					&& mSearchListView.getAdapter() instanceof Filterable) {
				((Filterable) mSearchListView.getAdapter()).getFilter().filter(newText);
			}
			// Returning false leaves the SearchView's own handling in place.
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.restaurantContentFrame);
			ListAdapter adapter = mSearchListView.getAdapter();
			// The first result is read before hiding clears the query and the filter with it
			Object item = adapter.getCount() > 0 ? adapter.getItem(0) : null;
			hideSearchView();
			if (item != null) {
				if (f instanceof RestaurantFragmentWithSearch) {
					((RestaurantFragmentWithSearch) f).onItemClicked(item);
				}
			}
			return false;
		}
	};

    /**
     * checking shopping cart on restaurant change and back button event
     */
    private boolean checkShoppingCart() {
        int count = getShoppingCartItemsCount();

        ShoppingCart cart = ShoppingCart.getInstance();

        String groupOrderMessage = null;
        if (cart != null && cart.getGroupOrder() != null) {
            if (cart.getGroupOrder().isGroupOwner()) {
                groupOrderMessage = TranslationUtils.getInstance().loadString(getApplicationContext(), null, null, R.string.NEXTGEN_GROUP_ORDER_LEAVE_RESTAURANT_OWNER);
            } else {
                groupOrderMessage = TranslationUtils.getInstance().loadString(getApplicationContext(), null, null, R.string.NEXTGEN_GROUP_ORDER_LEAVE_RESTAURANT_JOINER);
            }
        }

        if (count > 0 || groupOrderMessage != null) {
            String message = TranslationUtils.getInstance().loadString(getApplicationContext(), null, null, R.string.NEXTGEN_CHANGE_RESTAURANT_CART);

            if (groupOrderMessage != null) {
                message += " " + groupOrderMessage;
            }

            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                    .setPositiveButton(android.R.string.yes, mClearCartListener)
                    .setNegativeButton(android.R.string.cancel, null).create();

            FPDialogFragment fragment = new FPDialogFragment();
            fragment.setDialog(dialog);
            showDialogFragment(fragment, CLOSE_RESTAURANT_TAG);
            return false;
        } else {
            return true;
        }
    }

	/**
	 * work with actionbar back button
	 */
	private void onHomePressed() {
		if (mSearchItem != null && MenuItemCompat.isActionViewExpanded(mSearchItem)) {
			hideSearchView();
		} else {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.restaurantContentFrame);
			if (f instanceof ActionBarFragment) {
				if (!((ActionBarFragment) f).handleHomeLocally()) {
					checkBack();
				}
			} else {
				onBackPressed();
			}
		}
	}

	/**
	 * With an empty back stack, leaving must pass checkShoppingCart; otherwise the top fragment is
	 * popped.
	 */
	private void checkBack() {
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			if (checkShoppingCart()) {
				finish();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * An expanded search is closed first. Then the current ActionBarFragment may handle back
	 * itself before checkBack runs.
	 */
	public void onBackPressed() {
		if (mSearchItem != null && MenuItemCompat.isActionViewExpanded(mSearchItem)) {
			hideSearchView();
		} else {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.restaurantContentFrame);
			if (f instanceof ActionBarFragment) {
				if (!((ActionBarFragment) f).handleBackLocally()) {
					checkBack();
				}
			} else {
				checkBack();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Every menu selection first clears and collapses the search, including unhandled items
		// passed to the superclass.
		hideSearchView();
		if (item.getItemId() == android.R.id.home) {
			onHomePressed();
		} else if (item.getItemId() == R.id.action_group_order) {
			showStartGroupOrderDialog();
		} else if (item.getItemId() == R.id.action_basket) {
			showBasket(true);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Shopping Cart building
	 * 
	 * @param data
	 */
	private void initCart(Vendor data) {
		ShoppingCart.initWithVendor(data);
		Area currentArea = mArea;
		if (currentArea == null && ConfigurationStore.getConfiguration() != null) {
			currentArea = ConfigurationStore.getConfiguration().getSelectedArea();
		}
		ShoppingCart.getInstance().setArea(currentArea);
		if (mLocalGroupOrder != null) {
			ShoppingCart.getInstance().setGroupOrder(mLocalGroupOrder);
			EventBus.getDefault().post(new GroupOrderEvent());
		}
		TrackingMaster.addTrackingParamArea(ShoppingCart.getInstance().getArea());
	}

	private void initView(Vendor data) {
		initCart(data);
		AdjustTrackingManager.trackRestaurantView();
		updateTitle(data.getName());
	}

	/**
	 * Expansion state of the search action view. It is set by mSearchExpandListener and brought
	 * back in line in onCreateOptionsMenu.
	 */
	private boolean mIsSearchExpanded = false;

	private boolean mDisplayDefaultMenuItems;

	private MenuItem mSearchItem;

	private TextView mQuantityTextView;

	private TextDrawable mBasketTextDrawable;

	/**
	 * Web params waiting for a request to a different vendor. While non-empty, GetVendorListener
	 * skips the web branch and gives them to that vendor.
	 */
	private HashMap<String, String> mWebParams = new HashMap<String, String>();

	/**
	 * Clearing the query calls onQueryTextChange with an empty string, and collapsing calls
	 * mSearchExpandListener, which hides the overlay.
	 */
	private void hideSearchView() {
		if (mSearchItem != null) {
			((SearchView) MenuItemCompat.getActionView(mSearchItem)).setQuery("", false);
			MenuItemCompat.collapseActionView(mSearchItem);
		}
	}

	/**
	 * Adds up quantities, not product lines: lines with quantities 2 and 3 give 5. With no cart or
	 * no product list the count is 0.
	 */
	private int getShoppingCartItemsCount() {
		ShoppingCart cart = ShoppingCart.getInstance();
		int count = 0;
		if (cart != null) {
			if (cart.getShoppingCartProducts() != null) {
				for (LocalShoppingCartProduct shoppingProduct : cart.getShoppingCartProducts()) {
					count += shoppingProduct.getQuantity();
				}
			}
		}
		return count;
	}

	/**
	 * The group-order controls are hidden only when the configuration explicitly turns group
	 * orders off; a missing configuration leaves them shown. Otherwise the menu item follows
	 * isRealMenuVisible and the toolbar image is always shown. Expects mGroupOrderView to be set
	 * by setupCustomViewInToolbar.
	 */
	private void updateGroupOrderItem(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_group_order);
		if (item != null) {
			ShoppingCart cart = ShoppingCart.getInstance();
			CountryLocalData config = ConfigurationStore.getConfiguration();
			if ((config != null) && (config.getApiConfiguration() != null) && (!config.getApiConfiguration().isGroupOrderEnabled())){
				item.setVisible(false);
				mGroupOrderView.setVisibility(View.GONE);
			} else {
				item.setVisible(isRealMenuVisible());
				mGroupOrderView.setVisibility(View.VISIBLE);
				if (cart != null && cart.getGroupOrder() != null) {
					item.setIcon(R.drawable.ic_action_cc_bcc_add);
					mGroupOrderView.setImageResource(R.drawable.ic_action_cc_bcc_add);
				} else {
					item.setIcon(R.drawable.ic_action_cc_bcc);
					mGroupOrderView.setImageResource(R.drawable.ic_action_cc_bcc);
				}
			}
		}
	}

	public void onEvent(GroupOrderEvent event) {
		supportInvalidateOptionsMenu();
	}

	public void onEvent(LeaveGroupOrderEvent event) {
		finish();
	}

	/**
	 * The count uses the default locale's number format. The basket counts as "checked" once the
	 * total reaches the vendor's minimum order amount, and that minimum applies only to
	 * "delivery". Example: minimum 10.0 and total 8.5 with delivery gives unchecked; any other
	 * delivery type compares against 0, so it is checked.
	 */
	private void updateBasketMenuItem() {
		NumberFormat nf = NumberFormat.getNumberInstance();
		String count = nf.format(getShoppingCartItemsCount());
		mQuantityTextView.setText(count);

		mBasketTextDrawable.setText(count);
		ShoppingCart cart = ShoppingCart.getInstance();
		if (cart != null) {
			double totalCost = cart.getTotalCost();
			double deliveryCost = 0;
			if ("delivery".equalsIgnoreCase(cart.getDeliveryType())) {
				deliveryCost = cart.getCurrentVendor().getMinOrderAmount();
			}
			boolean checked;
			if (deliveryCost <= totalCost) {
				checked = true;
			} else {
				checked = false;
			}
			mQuantityTextView.setSelected(checked);
			mBasketTextDrawable.setChecked(checked);
		}
	}

	@Override
	public Vendor getCurrentVendor() {
		Vendor vendor = null;
		ShoppingCart cart = ShoppingCart.getInstance();
		if (cart != null) {
			vendor = cart.getCurrentVendor();
		}
		return vendor;
	}

	/**
	 * The menu id goes to the fragment and is then reset, so a deep link is honoured only on the
	 * first display.
	 */
	private void showMenusList() {
		Bundle bundle = RestaurantMenusFragment.getBundle(mMenuId);
		Fragment fr = Fragment.instantiate(this, RestaurantMenusFragment.class.getName(), bundle);
		showFragment(fr, null, false, R.id.restaurantContentFrame);
		mMenuId = 0;
	}

	@Override
	public void showMenuCategories(com.taltavik.tastykhana.data.models.vendors.Menu menu, boolean allowBack) {
		TrackingMaster.addTrackingParam("m", menu.getId() + "");
		TrackingMaster.trackMenuOpened(menu.getName());

		// The deep-linked category id goes to the fragment and is then reset together with the
		// menu id.
		Bundle bundle = RestaurantMenuCategoriesFragment.getParameters(menu.getId(), mMenuCategoryId);
		Fragment fr = Fragment.instantiate(this, RestaurantMenuCategoriesFragment.class.getName(), bundle);
		showFragment(fr, null, allowBack, R.id.restaurantContentFrame);
		mMenuCategoryId = 0;
		mMenuId = 0;
	}

	@Override
	public void showCategoryProducts(int menuId, MenuCategory category, boolean allowBack) {
		// A null category opens nothing and keeps the pending ids.
		if (category != null) {
			TrackingMaster.addTrackingParam("k", category.getId() + "");
			TrackingMaster.trackMenuCategoryOpened(category.getName());

			Bundle bundle = RestaurantProductsFragment.getParameters(menuId, category.getId(), mProductId, mProductVariationId);
			Fragment fr = Fragment.instantiate(this, RestaurantProductsFragment.class.getName(), bundle);
			showFragment(fr, null, allowBack, R.id.restaurantContentFrame);
			mMenuCategoryId = 0;
			mMenuId = 0;
			mProductId = 0;
			mProductVariationId = 0;
		}
	}

	private void showRestaurantDetails(boolean allowBack) {
		Fragment fr = Fragment.instantiate(this, RestaurantDetailsFragment.class.getName(), null);
		showFragment(fr, null, allowBack, R.id.restaurantContentFrame);
	}

	/**
	 * The cart is saved to preferences before the state is saved, so it outlives the process.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		final ShoppingCart cart = ShoppingCart.getInstance();
		if (cart != null) {
			SharedPreferencesData.putCart(cart);
		}
		super.onSaveInstanceState(outState);
		outState.putBoolean(BUNDLE_DISPLAY_MENU_OPTIONS, mDisplayDefaultMenuItems);
	}

	private String mCurrentSearch;

	@Override
	public void setSearchAdapter(final SearchViewAdapter<?> adapter, String currentSearch) {
		if (mSearchListView != null) {
			mSearchListView.setAdapter(adapter);
		}
	}

	@Override
	public void onCartUpdated() {
		updateBasketMenuItem();
	}

	/**
	 * The menu is redrawn only when the value really changes.
	 */
	public void displayDefaultMenuOptions(boolean display) {
		if (display != mDisplayDefaultMenuItems) {
			mDisplayDefaultMenuItems = display;
			supportInvalidateOptionsMenu();
		}
	}

	private void showBasket(boolean addToBackStack) {
		if (mSearchItem != null && MenuItemCompat.isActionViewExpanded(mSearchItem)) {
			hideSearchView();
		}
		boolean showFragment = false;
		if (getSupportFragmentManager() != null) {
			// If a fragment tagged "NewBasketFragment" already exists, no second basket is added,
			// so repeated taps do not stack baskets.
			showFragment = getSupportFragmentManager().findFragmentByTag("NewBasketFragment") == null;
		}
		if (showFragment) {
			Fragment fr = Fragment.instantiate(this, NewBasketFragment.class.getName(), null);
			showFragment(fr, "NewBasketFragment", addToBackStack, R.id.restaurantContentFrame);
		}
	}

	private ListView mSearchListView;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_search :
				MenuItemCompat.expandActionView(mSearchItem);
				break;
			case R.id.quantityTextView :
				showBasket(true);
				break;
			case R.id.action_group_order :
				showStartGroupOrderDialog();
				break;
			case R.id.holderView :
				hideSearchView();
				break;
			default :
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The item is taken before hideSearchView, because clearing the query refilters the
		// adapter and may move positions.
		Object item = adapterView.getAdapter().getItem(position);
		hideSearchView();
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.restaurantContentFrame);
		if (f instanceof RestaurantFragmentWithSearch) {
			((RestaurantFragmentWithSearch) f).onItemClicked(item);
		}
	}

	/**
	 * Fills in missing parent ids for the most specific deep link given: a category without a menu
	 * finds its menu; only a product finds its menu and category; only a variation finds all
	 * three. The first match found wins. Example: variation 55 in product 12, category 4, menu 2
	 * sets mMenuId=2, mMenuCategoryId=4, mProductId=12.
	 */
	private void setMenuId(Collection<com.taltavik.tastykhana.data.models.vendors.Menu> menuList) {
		if (menuList != null && mMenuCategoryId != 0 && mMenuId == 0) {
			// if we have menuCategoryId or productId then we are looking to opened menu
			setIdsForMenuCategory(menuList);
		} else if (menuList != null && mMenuCategoryId == 0 && mMenuId == 0 && mProductId != 0) {
			setIdsForProduct(menuList);
		} else if (menuList != null && mMenuCategoryId == 0 && mMenuId == 0 && mProductId == 0 && mProductVariationId !=0) {
			setIdsForProductVariation(menuList);
		}
	}

	private void setIdsForMenuCategory(Collection<com.taltavik.tastykhana.data.models.vendors.Menu> menuList) {
		for (com.taltavik.tastykhana.data.models.vendors.Menu menuItem : menuList) {
			for (MenuCategory category : menuItem.getMenuCategories()) {
				if (category.getId() == mMenuCategoryId) {
					mMenuId = menuItem.getId();
					return;
				}
			}
		}
	}

	private void setIdsForProduct(Collection<com.taltavik.tastykhana.data.models.vendors.Menu> menuList) {
		for (com.taltavik.tastykhana.data.models.vendors.Menu menuItem : menuList) {
			for (MenuCategory category : menuItem.getMenuCategories()) {
				for (Product product : category.getProducts()) {
					if (product.getId() == mProductId) {
						mMenuId = menuItem.getId();
						mMenuCategoryId = category.getId();
						return;
					}
				}
			}
		}
	}

	private void setIdsForProductVariation(Collection<com.taltavik.tastykhana.data.models.vendors.Menu> menuList) {
		for (com.taltavik.tastykhana.data.models.vendors.Menu menuItem : menuList) {
			for (MenuCategory category : menuItem.getMenuCategories()) {
				for (Product product : category.getProducts()) {
					if (product.getProductVariations() != null) {
						for (ProductVariation productVariation : product.getProductVariations()){
							if (productVariation.getId() == mProductVariationId) {
								mMenuId = menuItem.getId();
								mMenuCategoryId = category.getId();
								mProductId = product.getId();
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reorder items are added to the cart once, and the basket replaces the frame without a
	 * back-stack entry. Without a reorder, the "s" extra of getIntent() decides: "b" in any case
	 * opens the basket, anything else opens the menus.
	 */
	private void continueToMenus(Vendor data) {
		if (mReorder != null) {
			ShoppingCart.getInstance().addAllFromReorder(mReorder, data.getMenus());
			showBasket(false);
			mReorder = null;
		} else {
			String url = null;
			if (getIntent() != null && getIntent().getExtras() != null) {
				url = getIntent().getExtras().getString("s");
			}
			if ("b".equalsIgnoreCase(url)) {
				showBasket(false);
			} else {
				showMenusListIfPossible();
			}
		}
	}

	/**
	 * A "vendorId" param picks the vendor; without it the cart's vendor is used. For the same
	 * vendor, the params are attached and the menus open at once. For another vendor, the params
	 * wait in mWebParams while that vendor is requested. Nothing happens when the cart has no
	 * vendor.
	 */
	public void loadOnContinueFromWebView(HashMap<String , String > params){
		ShoppingCart cart = ShoppingCart.getInstance();
		if (cart != null && cart.getCurrentVendor() != null) {
			Vendor vendor = cart.getCurrentVendor();
            int vendorId = vendor.getId();
			if (params !=null && params.containsKey("vendorId")){
                vendorId = Integer.parseInt(params.get("vendorId"));
			}
			if (vendor.getId() == vendorId) {
				//same vendor
				vendor.setWebParams(params);
				continueToMenus(vendor);
			} else {
                mWebParams = params;
                Vendor v = new Vendor();
                v.setId(vendorId);
				performRequest(v);
			}
		}
	}

	/**
	 * Puts the web fragment in the content frame with no back-stack entry.
	 */
	private void showDominosWebView(String webUrl){
		Bundle bundle = DominosWebFragment.getParameters(webUrl);
		Fragment fr = Fragment.instantiate(this, DominosWebFragment.class.getName(), bundle);
		showFragment(fr, null, false, R.id.restaurantContentFrame);
	}

	/**
	 * setMenuId runs first so the ids passed to fragments are complete.
	 */
	private void showMenusListIfPossible() {
		Vendor vendor = getCurrentVendor();
		if (vendor != null) {
			ArrayList<com.taltavik.tastykhana.data.models.vendors.Menu> vendorMenus = vendor.getMenus();
			setMenuId(vendorMenus);

			ArrayList<com.taltavik.tastykhana.data.models.vendors.Menu> openMenus = getOpenMenus(vendorMenus, vendor);
			String url = null;
			if (getIntent() != null && getIntent().getExtras() != null) {
				url = getIntent().getExtras().getString("s");
			}
			// getOpenMenus never returns null, so this requires an open vendor with at least one
			// open menu.
			if (vendor.getMetaData() != null && vendor.getMetaData().isOpened() && (openMenus == null || openMenus.size() !=0 )) {
				// vendor open;
				if (openMenus != null && openMenus.size() == 1) {
					showMenuCategories(openMenus.get(0), false);
				} else {
					showMenusList();
				}
				// "i" opens the details page over the menus, so back leads to them.
				if ("i".equals(url)) {
					showRestaurantDetails(true);
				}
			} else {
				// vendor is closed or has no open menus: show restaurant details
				if (vendor.getMetaData() != null && vendor.getMetaData().isOpened()) {
					// The vendor is open but no menu is open at this time, so a toast explains why
					// the details page appears.
					Utils.showToast(RestaurantActivity.this.getApplicationContext(), R.string.NEXTGEN_NO_MENUS_AVAILABLE);
				}
					showRestaurantDetails(false);
			}
		}
	}

	/**
	 * A menu counts as open when isOpen says so in the vendor's time zone; a null list gives an
	 * empty result.
	 */
	private ArrayList<com.taltavik.tastykhana.data.models.vendors.Menu> getOpenMenus(
			ArrayList<com.taltavik.tastykhana.data.models.vendors.Menu> menus, Vendor v) {
		ArrayList<com.taltavik.tastykhana.data.models.vendors.Menu> result = new ArrayList<com.taltavik.tastykhana.data.models.vendors.Menu>();
		if (menus != null) {
			for (com.taltavik.tastykhana.data.models.vendors.Menu menu : menus) {
				if (menu.isOpen(Utils.getTimeZone(v))) {
					result.add(menu);
				}
			}
		}
		return result;
	}

	@Override
	public void addMoreProducts() {
		// With a back-stack entry, back returns to the fragment below the basket; otherwise the
		// menus are built again.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			onBackPressed();
		} else {
			showMenusListIfPossible();
		}
	}

    private CurrencyConversionTask _task = null;
    /**
     * Converts the order value from its currency to "EUR". A new call replaces the task reference,
     * so only the newest task is registered on resume.
     */
    public void checkCurrency(double orderValue, String orderCurrencyCode, String orderCode, boolean isGuest) {
        CurrencyConversionInput input = new CurrencyConversionInput(orderValue, orderCurrencyCode, "EUR", orderCode, isGuest);
        _task = new CurrencyConversionTask(this, _listener);
        _task.execute(input);
    }

    /**
     * Event triggered when the currency conversion-task has finished.
     */
    private CurrencyConversionTask.OnCompleteListener<ConversionResult> _listener = new CurrencyConversionTask.OnCompleteListener<ConversionResult>() {
        @Override
        public void onComplete(ConversionResult result) {
            if (result.getError() == null) {
                TrackingMaster.trackAdxSale(ShoppingCart.getInstance(), result.getOrderCode(), result.getValue(), result.getOriginalValue(), result.isGuest());
            }
        }
    };

    /**
     * Every exit path comes here: pending vendor requests are cancelled, and the cart singleton
     * and its persisted copy are cleared.
     */
    public void finish() {
		Utils.cancelAllRequests(TAG);
		ShoppingCart.clearInstance();
		SharedPreferencesData.putCart(null);
		super.finish();
	}

	@Override
	public void showRestaurantInfoPage() {
		showRestaurantDetails(true);
	}

	/**
	 * on confirmation leaves the group order, saves the cart and closes the restaurant
	 */
	private final DialogInterface.OnClickListener mClearCartListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				ShoppingCart cart = ShoppingCart.getInstance();
				if (cart != null && cart.getGroupOrder() != null ) {
					new DeleteGroupOrder(cart.getGroupOrder().getGroupCode(), cart.getGroupOrder().isGroupOwner() ? cart
							.getGroupOrder().getOwnerCode() : cart.getGroupOrder().getUserCode(),
							new RemoveSeflFromGroupOrderListener(), RestaurantActivity.this).withLoadingForced().start();
				}
				if (cart != null) {
					new SaveCartAsync().execute(cart);
				}
				finish();
			}
		}
	};

	public void showStartGroupOrderDialog() {
		ShoppingCart cart = ShoppingCart.getInstance();
		// The dialog opens on page 1 without a group order, or page 3 when the cart already has
		// one.
		int goTo = 1;
		if (cart != null && cart.getGroupOrder() != null) {
			goTo = 3;
		}
		CreateGroupOrderPageDialog dialog = CreateGroupOrderPageDialog.getInstance(goTo);
		showDialogFragment(dialog, null);
	}

}
