/*
 * Sends user actions such as login, registration, cart changes, orders, searches and screen views
 * to the `Ad4Push`, `GTMUtils` and `AdjustTrackingManager` trackers through static methods.
 * Screens first store context in the shared static map `sTrackingParams` under short keys (`a`,
 * `la`, `lo`, `q`, `v`, `m`, `k`, `p`) plus `SCREEN_NAME` and `RESTAURANT_COUNT`; the later track
 * calls read that map, so values must be set before the matching track call or the text `null` is
 * sent. Several methods build a `;`-separated parameter string for one tracker, then turn it into
 * an `&`-separated link with country and an `s` marker for another. Search tracking is debounced
 * on a shared `Handler`.
 */
package com.taltavik.tastykhana.analytics;

import android.content.Context;
import android.os.Handler;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.Reorder3;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.checkout.VendorCartResult;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class TrackingMaster {
	public static final String SCREEN_NAME = "screen_key";
	public static final String RESTAURANT_COUNT = "restaurant count";

	/**
	 * A no-argument `Handler` binds to the `Looper` of the thread that initialises this class, so
	 * the class must first be touched on a thread with a looper; the delayed search then runs on
	 * that thread.
	 */
	private static Handler mHandler = new Handler();

	/**
	 * Public and unsynchronised, shared by every method here; entries persist until overwritten,
	 * and only `a` is ever removed.
	 */
	public static HashMap<String, String> sTrackingParams = new HashMap<>();

	public static void addTrackingParam(String key, String value) {
		sTrackingParams.put(key, value);
	}

	/**
	 * Stores either an area id or coordinates; storing coordinates drops any earlier "a" so
	 * appendArea uses the coordinates.
	 */
	public static void addTrackingParamArea(Area area) {
		// A null area leaves the map unchanged. A positive id keeps any old `la`/`lo` entries, but
		// `appendArea` ignores them while `a` is present.
		if (area != null) {
			if (area.getId() > 0) {
				sTrackingParams.put("a", "" + area.getId());
			} else {
				sTrackingParams.remove("a");
				sTrackingParams.put("la", "" + area.getLatitudeAsPrimitive());
				sTrackingParams.put("lo", "" + area.getLongitude());
			}
		}
	}

	/**
	 * `data` must be non-null, as `get` is called on it directly. A missing `id` or `first_name`
	 * is passed on as null.
	 */
	public static void trackLogin(TreeMap<String, String> data, String screen, boolean isFacebook) {
		AdjustTrackingManager.sendEvent(TrackingKeys.EVENT_LOGIN);
		Ad4Push.trackFirstName(data.get("first_name"));
		Ad4Push.trackUserId(data.get("id"));
		Ad4Push.trackUserIdEvent(data.get("id"));
		GTMUtils.login(isFacebook ? "facebook" : "email", data.get("id"), screen);
		ConfigurationStore.setProspect(false);
	}

	public static void trackLoginFailed(String screen) {
		GTMUtils.loginFailed("email", screen);
	}

	public static void logout(String userId) {
		GTMUtils.logout(userId);
		AdjustTrackingManager.sendEvent(TrackingKeys.EVENT_LOGOUT);
	}

	public static void trackRegister(TreeMap<String, String> data, String screen) {
		AdjustTrackingManager.sendEvent(TrackingKeys.EVENT_SIGNUP);
		Ad4Push.trackFirstName(data.get("first_name"));
		Ad4Push.trackUserId(data.get("id"));
		Ad4Push.trackUserIdEvent(data.get("id"));
		Ad4Push.trackRegistrationDone();
		GTMUtils.register(data.get("id"), "email");
		ConfigurationStore.setProspect(false);
	}


	public static void trackOnRegistrationStart(String screen) {
		Ad4Push.trackOnRegistrationStart();
		GTMUtils.registerStart(screen);
	}

	public static void trackOnOrderStarted() {
		Ad4Push.trackOrderStarted();
	}

	public static void trackCountry(String countryCode, String languageCode) {
		Ad4Push.trackCountry(countryCode, languageCode);
		GTMUtils.countryChange(countryCode);
	}

	public static void trackUpdateShoppingCart(int vendorId, double price, int productId, String productName, int quantity) {
		// One Adjust cart event is sent per unit: a quantity of 3 sends three identical events,
		// and a quantity of 0 or less sends none.
		for (int x = 0; x < quantity; x++) {
			AdjustTrackingManager.cartEvent(TrackingKeys.EVENT_ADD_TO_CART, price, productId, vendorId);
		}
		// `Ad4Push` is skipped for non-positive quantities, but the Adjust aggregate call and the
		// GTM event below still fire with that quantity.
		if (quantity > 0) {
			Ad4Push.trackAddTobasket(productId, productName, sTrackingParams.get("k"), price, quantity);
		}
		AdjustTrackingManager.trackAddToCart(price, productId, quantity);
		// Category `k` and menu `m` come from the shared map, so they reflect whatever menu was
		// opened last.
		GTMUtils.addToCart("addItemToCart", "" + productId, sTrackingParams.get("k"), sTrackingParams.get("m"), price, AdjustTrackingManager.getCurrencyCode(SharedPreferencesData.getCountryCode()), quantity, vendorId);
	}


	public static void trackRemovedFromCart(int vendorId, double price, int productId, int quantity) {
		// Like adding, one removal event is sent per unit; a non-positive quantity sends none but
		// still reaches GTM.
		for (int x = 0; x < quantity; x++) {
			AdjustTrackingManager.cartEvent(TrackingKeys.EVENT_REMOVE_FROM_CART, price, productId, vendorId);
		}
		GTMUtils.addToCart("removeItemFromCart", "" + productId, sTrackingParams.get("k"), sTrackingParams.get("m"), price, AdjustTrackingManager.getCurrencyCode(SharedPreferencesData.getCountryCode()), quantity, vendorId);
	}


	public static void trackOrderFinished(ShoppingCart cart, VendorCartResult vendorCart, String id, double grossTotal, int amountOfOrders, boolean isGuest, double discountTotal, double shippingAmount) {
		// The transaction counter is incremented before the null check, so it rises even when
		// `vendorCart` is null and no sale is reported.
		int amountTransactions = ConfigurationStore.getAmountOfTransactions();
		ConfigurationStore.setAmountOfTransactions(amountTransactions + 1);
		Ad4Push.trackOrderDone();
		if (vendorCart != null) {
			boolean firstOrder = false;
			// The first-order flag is cleared right after the customer events, so only this order
			// passes `true` to `trackSale`; later orders pass `false`.
			if (ConfigurationStore.isFirstOrder()) {
				GTMUtils.customer();
				Ad4Push.trackFirstOrder();
				AdjustTrackingManager.sendEvent(TrackingKeys.EVENT_CUSTOMER);
				firstOrder = true;
				ConfigurationStore.setFirstOrderDone();
			}
			AdjustTrackingManager.trackSale(firstOrder, grossTotal, id);
			AdjustTrackingManager.trackSaleFb(vendorCart, id, grossTotal);
			Ad4Push.trackCheckout(vendorCart, id, grossTotal);
			Ad4Push.trackNumberOfOrders(amountOfOrders);
			Ad4Push.trackLastOrderDate();
			GTMUtils.transaction(cart, vendorCart, id, grossTotal, amountOfOrders, isGuest, discountTotal, shippingAmount);
		}
	}

	public static void trackAdxSale(ShoppingCart cart, String adxId, double grossTotal, double originalValue, boolean isGuest) {
		AdjustTrackingManager.saleEvent(grossTotal, adxId, cart, originalValue, isGuest);
	}

	public static void trackUserRatedApp() {
		Ad4Push.trackUserRatedApp();
	}

	public static void trackUserNotRatedApp() {
		Ad4Push.trackUserNotRatedApp();
	}


	/**
	 * Prefers the area id: with `a`=12 the result is `a=12`; otherwise it is `lo=<lo>;la=<la>`,
	 * and if neither was stored the result is `lo=null;la=null`.
	 */
	public static String appendArea() {
		String trackingParams = "";
		if (sTrackingParams.containsKey("a")) {
			trackingParams += "a=" + sTrackingParams.get("a");
		} else {
			trackingParams += "lo=" + sTrackingParams.get("lo") + ";" + "la=" + sTrackingParams.get("la");
		}
		return trackingParams;
	}

	// Debounced: only the last search within 5 seconds gets tracked
	public static void trackSearchTrigger() {
		// Removing the pending runnable before posting restarts the 5000 ms wait on each call, so
		// a burst of calls ends in one `trackSearch` run 5 s after the last one.
		mHandler.removeCallbacks(trackSearchCall);
		mHandler.postDelayed(trackSearchCall, 5000);
	}

	private static Runnable trackSearchCall = new Runnable() {
		@Override
		public void run() {
			trackSearch();
		}
	};

	/**
	 * Reads `q` and the area only when the delay ends, so it reports the latest stored values, not
	 * those present when the trigger fired.
	 */
	private static void trackSearch() {
		String alluniqueUrls = "";
		// For query `pizza` with `a`=12, `Ad4Push` gets `q=pizza;a=12` and the link becomes
		// `q=pizza&a=12&c=<country>&s=s`.
		alluniqueUrls += "q=" + UrlUtils.encodeString(sTrackingParams.get("q")) + ";";
		alluniqueUrls += appendArea();
		Ad4Push.trackSearch(alluniqueUrls);
		// `replaceAll` takes a regex, but `;` has no special meaning there, so every semicolon
		// becomes `&`.
		alluniqueUrls = alluniqueUrls.replaceAll(";", "&");
		alluniqueUrls += "&c=" + SharedPreferencesData.getCountryCode();
		alluniqueUrls += "&s=s";
		Ad4Push.trackLastAbandondedSearch(alluniqueUrls);

		String restaurantCount = sTrackingParams.get(RESTAURANT_COUNT);
		// The GTM search event is sent only after a restaurant count was stored; `Integer.valueOf`
		// throws if that stored text is not an integer.
		if (restaurantCount != null) {
			GTMUtils.search(UrlUtils.encodeString(sTrackingParams.get("q")),
					Integer.valueOf(restaurantCount));
		}
		// Adjust receives the raw, unencoded query, unlike the other trackers.
		AdjustTrackingManager.trackSearchQuery(sTrackingParams.get("q"));
	}

	public static void trackVendorOpen(String vendorName) {
		String alluniqueUrls = "";
		alluniqueUrls += "v=" + sTrackingParams.get("v") + ";";
		alluniqueUrls += appendArea();
		// The vendor name is added only to the `;` form; the `&` link built next holds just `v`,
		// the area, the country and `s=n`.
		String specificParams = alluniqueUrls + ";vendor_name=" + vendorName;
		Ad4Push.trackVendorOpen(specificParams);
		alluniqueUrls = alluniqueUrls.replaceAll(";", "&");
		alluniqueUrls += "&c=" + SharedPreferencesData.getCountryCode();
		alluniqueUrls += "&s=n";
		Ad4Push.trackLastAbandondedVendorLink(alluniqueUrls);
		Ad4Push.trackLastAbandondedVendorName(vendorName);
	}

	public static String getVendorDeeplink(Context context) {
		String alluniqueUrls = "";
		// Prefixes the link with the app's `domain` string resource and `://?`. For `v`=5 and
		// `a`=12 the result is `<domain>://?v=5&a=12&c=<country>&s=c`.
		alluniqueUrls += context.getString(R.string.domain) + "://?";
		alluniqueUrls += "v=" + sTrackingParams.get("v") + ";";
		alluniqueUrls += appendArea();
		alluniqueUrls = alluniqueUrls.replaceAll(";", "&");
		alluniqueUrls += "&c=" + SharedPreferencesData.getCountryCode();
		alluniqueUrls += "&s=c";
		return alluniqueUrls;
	}

	/**
	 * Same pattern as `trackVendorOpen`, with `m` added after `v`; the menu name goes only to the
	 * `;` form and to its own tracker call.
	 */
	public static void trackMenuOpened(String menuName) {
		String alluniqueUrls = "";
		alluniqueUrls += "v=" + sTrackingParams.get("v") + ";";
		alluniqueUrls += "m=" + sTrackingParams.get("m") + ";";
		alluniqueUrls += appendArea();
		String specificParams = alluniqueUrls + ";menu_name=" + menuName;
		Ad4Push.trackMenuOpened(specificParams);
		alluniqueUrls = alluniqueUrls.replaceAll(";", "&");
		alluniqueUrls += "&c=" + SharedPreferencesData.getCountryCode();
		alluniqueUrls += "&s=n";
		Ad4Push.trackLastAbandondedMenuLink(alluniqueUrls);
		Ad4Push.trackLastAbandondedMenuName(menuName);
	}

	/**
	 * Adds `k` to the vendor and menu keys. The link is still marked `s=n`, as for menus and
	 * vendors.
	 */
	public static void trackMenuCategoryOpened(String categoryName) {
		String alluniqueUrls = "";
		alluniqueUrls += "v=" + sTrackingParams.get("v") + ";";
		alluniqueUrls += "m=" + sTrackingParams.get("m") + ";";
		alluniqueUrls += "k=" + sTrackingParams.get("k") + ";";
		alluniqueUrls += appendArea();
		String specificParams = alluniqueUrls + ";menu_category_name=" + categoryName;
		Ad4Push.trackMenuCategoryOpened(specificParams);
		alluniqueUrls = alluniqueUrls.replaceAll(";", "&");
		alluniqueUrls += "&c=" + SharedPreferencesData.getCountryCode();
		alluniqueUrls += "&s=n";
		Ad4Push.trackLastAbandondedMenuCategoryLink(alluniqueUrls);
		Ad4Push.trackLastAbandondedMenuCategoryName(categoryName);
	}

	/**
	 * Uses all four keys `v`, `m`, `k` and `p`. The link is marked `s=d`, unlike the `s=n` used by
	 * the vendor, menu and category links.
	 */
	public static void trackProductOpened(String productName) {
		String alluniqueUrls = "";
		alluniqueUrls += "v=" + sTrackingParams.get("v") + ";";
		alluniqueUrls += "m=" + sTrackingParams.get("m") + ";";
		alluniqueUrls += "k=" + sTrackingParams.get("k") + ";";
		alluniqueUrls += "p=" + sTrackingParams.get("p") + ";";
		alluniqueUrls += appendArea();
		String specificParams = alluniqueUrls + ";product_name=" + productName;
		Ad4Push.trackProductOpened(specificParams);
		alluniqueUrls = alluniqueUrls.replaceAll(";", "&");
		alluniqueUrls += "&c=" + SharedPreferencesData.getCountryCode();
		alluniqueUrls += "&s=d";
		Ad4Push.trackLastAbandondedDishLink(alluniqueUrls);
		Ad4Push.trackLastAbandondedDishName(productName);
	}


	public static void pickersToppingsDisplay() {
		GTMUtils.pickersToppingsDisplay(sTrackingParams.get("v"), sTrackingParams.get("p"));
	}

	/**
	 * `startTime` must be a `System.currentTimeMillis` value, so the launch duration is sent in
	 * milliseconds.
	 */
	public static void trackAppStart(long startTime) {
		long endTime = System.currentTimeMillis();
		AdjustTrackingManager.launchEvent(endTime - startTime);
	}

	public static void trackProspect() {
		if (ConfigurationStore.isProspect()) {
			Ad4Push.trackProspect();
		}
	}

	/**
	 * Besides reporting the screen, stores its name under `SCREEN_NAME` in the shared map for
	 * later reads.
	 */
	public static void trackScreen(String screenName) {
		GTMUtils.screen(screenName);
		addTrackingParam(SCREEN_NAME, screenName);
	}

	public static void reorderLastRestaurantDisplay(ArrayList<Reorder3> mReorders, String screenName) {
		if (mReorders != null) {
			// Only the first vendor of each reorder is reported; reorders with no vendors or a
			// null first vendor are skipped.
			for (Reorder3 reorder : mReorders) {
				if (reorder.getVendors() != null && reorder.getVendors().size() > 0 && reorder.getVendors().get(0) != null) {
					GTMUtils.reorderLastRestaurantDisplay(reorder.getVendors().get(0).getId());
				}
			}
		}
	}

	public static void xOAlreadyLoggedIn(String screenName) {
		TreeMap<String, String> customer = ConfigurationStore.getCustomerData();
		// Reports only when stored customer data exists and holds an `id` key.
		if (customer != null && customer.containsKey("id")) {
			GTMUtils.xOAlreadyLoggedIn(customer.get("id"));
		}
	}

	public static void pickersToppingsSuccess() {
		GTMUtils.pickersToppingsSuccess(sTrackingParams.get("v"), sTrackingParams.get("p"));
	}

	public static void pickersToppingsError() {
		GTMUtils.pickersToppingsError(sTrackingParams.get("v"));
	}

	public static void pickersCityListSelection(String cityName) {
		GTMUtils.pickersCityListSelection(cityName);
		Ad4Push.trackCity(cityName);
	}


	public static void pickersAreaListSelection(String city, String areaName) {
		GTMUtils.pickersAreaListSelection(city, areaName);
		Ad4Push.trackAddress(areaName);
	}


	public static void pickersAddressSelection(String city, String address) {
		GTMUtils.pickersAddressSelection(city, address);
		Ad4Push.trackAddress(address);
	}

	/**
	 * `vendors` must be non-null, since its size is read. Adjust gets the sublist from
	 * `getSublist(vendors, 3)` plus the full count.
	 */
	public static void trackRestaurants(ArrayList<Vendor> vendors) {
		Ad4Push.trackRestaurants(vendors);
		AdjustTrackingManager.trackViewListing(AdjustTrackingManager.getSublist(vendors, 3), vendors.size());
	}
}
