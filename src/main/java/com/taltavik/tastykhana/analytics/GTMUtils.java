/*
 * Sends the app's analytics events to the Google Tag Manager data layer. load fetches the
 * container, stores it in ContainerHolderSingleton and starts an hourly timer. Most event methods
 * follow the same pattern: build a HashMap, fill it through the shared helpers addDeviceInfo,
 * addAdjustParameters or getLocationMap, push it under an event name, then call refresh. refresh
 * reloads the stored container at most once per 30 minutes and does nothing until a holder is
 * stored. The static fields hold the attribution values that openApp reads and the last refresh
 * time shared by every caller.
 */
package com.taltavik.tastykhana.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.data.models.ContainerHolderSingleton;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.checkout.VendorCartProductResult;
import com.taltavik.tastykhana.data.models.checkout.VendorCartResult;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.DeviceUtils;
import com.taltavik.tastykhana.utils.PreinstallStore;
import com.taltavik.tastykhana.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members, so sSource, sCampaign, sMedium and sRefreshTime are process-wide
 * values shared across every call site.
 */
public class GTMUtils {

	/**
	 * Starts as "organic". openApp always sends it under "source", even when no campaign or medium
	 * is known.
	 */
	public static String sSource = "organic";
	/**
	 * Null by default. openApp leaves "campaign" out of its map while this is null, so a push
	 * without it means no campaign value was set.
	 */
	public static String sCampaign;
	public static String sMedium;
	/**
	 * Wall-clock millis of the last refresh that actually ran. Because it starts at 0, the first
	 * check in refresh always passes once a holder exists.
	 */
	public static long sRefreshTime;
	/**
	 * The no-argument constructor binds this Handler to the Looper of the thread that initializes
	 * the class, and openAppCall runs there.
	 */
	private static Handler mHandler = new Handler();
	private static Runnable openAppCall = new Runnable() {
		@Override
		public void run() {
			openApp();
		}
	};

	/**
	 * Must run before refresh can act, because refresh needs a holder in ContainerHolderSingleton.
	 * It sets the preinstall attribution, requests the container with a 4-second callback, and
	 * starts the hourly refresh timer.
	 */
	public static void load(final Context context) {

		final TagManager tagManager = TagManager.getInstance(context);
		// With a preinstall key of "abc", sSource becomes "preinstall_abc" and sCampaign becomes
		// "abc". Without a key, both keep their earlier values.
		if (PreinstallStore.getPreinstalationKey() != null) {
			sSource = "preinstall_" + PreinstallStore.getPreinstalationKey();
			sCampaign = PreinstallStore.getPreinstalationKey();
		}

		tagManager.setVerboseLoggingEnabled(true);

		// Asks the TagManager library for a fresh copy of the container and falls back to the
		// bundled R.raw.default_container resource when no fresh copy is available.
		PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferFresh("GTM-NMJGPS", R.raw.default_container);
		// The PendingResult calls back after at most 4 seconds. If the container isn't ready by
		// then, the status is not a success and nothing is stored.
		pending.setResultCallback(new ResultCallback<ContainerHolder>() {
			@Override
			public void onResult(ContainerHolder containerHolder) {
				if (containerHolder.getStatus().isSuccess()) {
					refresh();
					ContainerHolderSingleton.setContainerHolder(containerHolder);
					// Local Analytics hits are batched and dispatched every 120 seconds from this
					// point on.
					GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(120);
				}

			}
		}, 4, TimeUnit.SECONDS);

		// Runs refresh on its own thread: once at once, then every hour. The 30-minute gate inside
		// refresh lets each hourly tick through, but only after a holder has been stored.
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {
				refresh();
			}
		}, 0, 1, TimeUnit.HOURS);
	}

	// Refreshes the container at most once every 30 minutes
	private static void refresh() {
		// 1000 * 60 * 30 = 1,800,000 ms. A call made 20 minutes after the last refresh does
		// nothing, and one made 31 minutes after it refreshes.
		if (System.currentTimeMillis() - sRefreshTime > 1000 * 60 * 30) {
			if (ContainerHolderSingleton.getContainerHolder() != null) {
				// The timestamp is only updated when a holder exists, so calls made before the
				// container loads keep retrying instead of starting the 30-minute wait.
				sRefreshTime = System.currentTimeMillis();
				ContainerHolderSingleton.getContainerHolder().refresh();
				// Pushes a "refresh" event with an empty map alongside the container reload.
				TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer().pushEvent("refresh", DataLayer.mapOf());
			}
		}
	}

	/**
	 * Acts as a debounce. Each call cancels any pending openAppCall and schedules a new one for
	 * 4000 ms later. Calls at 0 s and 3 s produce a single openApp at 7 s.
	 */
	public static void callOpen() {
		mHandler.removeCallbacks(openAppCall);
		mHandler.postDelayed(openAppCall, 4000);
	}

	/**
	 * Adds the MAC address, Android ID, advertising ID, stored customer id and app version to the
	 * caller's map. Each value is skipped when it is null, so the map only ever gains keys here.
	 * Callers that put "userId" after this call overwrite the stored id.
	 */
	public static void addDeviceInfo(Map<String, Object> map) {
		String mac = DeviceUtils.getMacAddress(FoodpandaApplication.getAppContext());
		String andoidId = DeviceUtils.getAndroidId(FoodpandaApplication.getAppContext());
		String ad_id = DeviceUtils.getAdevertisingId();

		if (mac != null) {
			map.put("mac", mac);
		}

		if (andoidId != null) {
			map.put("androidId", andoidId);
		}

		if (ad_id != null) {
			map.put("gpsAdid", ad_id);
		}
		TreeMap<String, String> userData = ConfigurationStore.getCustomerData();
		if (userData != null) {
			// The customer id is added only when the stored customer data exists and has an "id"
			// key.
			if (userData.containsKey("id")) {
				map.put("userId", userData.get("id"));
			}
		}

		// Any exception while reading package info is swallowed, so the map simply lacks
		// "applicationVersion".
		try {
			PackageInfo pInfo = FoodpandaApplication.getAppContext().getPackageManager().getPackageInfo(FoodpandaApplication.getAppContext().getPackageName(), 0);
			String version = pInfo.versionName;
			if (version != null) {
				map.put("applicationVersion", version);
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Adds the server-to-server fields that go with an event_token: the "s2s" flag, the current
	 * time, the app token from resources and the IMEI. These must be added before event_token,
	 * which callers put afterwards.
	 */
	public static void addAdjustParameters(Map<String, Object> map) {
		// Formats the local time, then a literal Z, then the numeric offset such as +0100, all in
		// the device's default locale and zone.
		DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z");
		String date = dateFormat1.format(Calendar.getInstance().getTime());
		map.put("s2s", "1");
		map.put("created_at", date);
		map.put("app_token", FoodpandaApplication.getAppContext().getString(R.string.adjust_key));

		TelephonyManager mngr = (TelephonyManager) FoodpandaApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Puts "Undefined" when there is no TelephonyManager or it returns no device id, so "imei"
		// is always present.
		if (mngr != null && mngr.getDeviceId() != null) {
			map.put("imei", mngr.getDeviceId());
		} else {
			map.put("imei", "Undefined");
		}
	}

	/**
	 * Pushes "appInstall" at most once per stored install flag. Once ConfigurationStore reports
	 * the app as installed, later calls do nothing.
	 */
	public static void appinstall(String network, String adgroup, String campaign, String creative) {
		if (!ConfigurationStore.isAppInstalled()) {
			// The flag is set before the push, so a repeat call while this one runs will not send
			// a second event.
			ConfigurationStore.setAppinstalled(true);

			DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
			Map<String, Object> map = new HashMap<>();
			if (network != null) {
				map.put("installNetwork", network);
			}

			if (adgroup != null) {
				map.put("installAdgroup", adgroup);
			}

			if (campaign != null) {
				map.put("installCampaign", campaign);
			}

			if (creative != null) {
				map.put("installCreative", creative);
			}

			// Install attribution keys go in first, and device info is added after them. None of
			// the keys overlap.
			addDeviceInfo(map);
			dataLayer.pushEvent("appInstall", map);
		}
	}

	/**
	 * Runs from openAppCall, 4 seconds after the last callOpen. It builds the open-app map with
	 * attribution, app version, country, device info and the event token, then pushes "openApp".
	 */
	private static void openApp() {

		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();

		// The catch covers the whole body. If getPackageInfo throws NameNotFoundException, neither
		// the push nor the refresh happens.
		try {

			if (sCampaign != null) {
				map.put("campaign", sCampaign);
			}

			if (sMedium != null) {
				map.put("medium", sMedium);
			}

			map.put("source", sSource);

			PackageManager pm = FoodpandaApplication.getAppContext().getPackageManager();
			if (pm != null) {
				PackageInfo pInfo = pm.getPackageInfo(FoodpandaApplication.getAppContext().getPackageName(), 0);
				String version = pInfo.versionName;
				map.put("appVersion", version);
			}

			if (SharedPreferencesData.getCountryCode() != null) {
				map.put("shopCountry", SharedPreferencesData.getCountryCode());
			}
			addDeviceInfo(map);
			addAdjustParameters(map);
			// event_token is put after addAdjustParameters, which matches the order used in every
			// method that sends a token.
			map.put("event_token", AdjustKeys.getAdjustEvent("uaqies"));
			dataLayer.pushEvent("openApp", map);
			refresh();
		} catch (PackageManager.NameNotFoundException e) {

		}
	}

	/**
	 * The map starts from getLocationMap, so city, area, coordinates, country and device info are
	 * already present before the cart fields are added.
	 */
	public static void addToCart(String tag, String vatiationId, String menuCategoryId, String menuId, double price, String currency, int quantity, int vendorId) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = getLocationMap();
		// The "" + prefix turns a null id into the string "null" rather than leaving the key null.
		map.put("dishId", "" + vatiationId);
		map.put("menuCategoryId", "" + menuCategoryId);
		map.put("menuId", "" + menuId);
		map.put("price", price);
		map.put("currency", currency);
		map.put("quantity", quantity);
		map.put("vendorId", "" + vendorId);
		addAdjustParameters(map);
		// tag must not be null. The token is chosen by an "addItemToCart" match ignoring case, and
		// any other tag gets the other token. The tag itself is also the pushed event name.
		if (tag.equalsIgnoreCase("addItemToCart")) {
			map.put("event_token", AdjustKeys.getAdjustEvent("glz9sk"));
		} else {
			map.put("event_token", AdjustKeys.getAdjustEvent("b2unvt"));
		}
		dataLayer.pushEvent(tag, map);
		refresh();
	}

	/**
	 * Device and token fields go in first. The loginMethod, loginLocation and userId given here
	 * are put afterwards, so the userId argument replaces any stored customer id added by
	 * addDeviceInfo.
	 */
	public static void login(String loginMethod, String userId, String loginLocation) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		addDeviceInfo(map);
		addAdjustParameters(map);
		map.put("loginMethod", loginMethod);
		map.put("loginLocation", loginLocation);
		map.put("userId", userId);
		map.put("event_token", AdjustKeys.getAdjustEvent("ful916"));
		dataLayer.pushEvent("login", map);
		refresh();
	}

	/**
	 * Sends no token fields, so the map holds only the login method, the screen and device info.
	 */
	public static void loginFailed(String method, String screen) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("loginMethod", method);
		map.put("loginLocation", screen);
		addDeviceInfo(map);
		dataLayer.pushEvent("loginFailed", map);
		refresh();
	}

	/**
	 * The customer id is sent under "customerId", while addDeviceInfo may also add the stored id
	 * under "userId".
	 */
	public static void logout(String customerId) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("customerId", customerId);
		addDeviceInfo(map);
		addAdjustParameters(map);
		map.put("event_token", AdjustKeys.getAdjustEvent("9cu1w6"));
		dataLayer.pushEvent("logout", map);
		refresh();
	}

	/**
	 * The customerId argument overwrites any "userId" put by addDeviceInfo. With no stored country
	 * code, "shopCountry" becomes the string "null".
	 */
	public static void register(String customerId, String method) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		addDeviceInfo(map);
		addAdjustParameters(map);
		map.put("userId", customerId);
		map.put("registrationMethod", method);
		map.put("shopCountry", "" + SharedPreferencesData.getCountryCode());
		map.put("event_token", AdjustKeys.getAdjustEvent("qiyssm"));
		dataLayer.pushEvent("signUpSuccess", map);
		refresh();
	}

	/**
	 * Reports a registration error with country, error text, screen and device info, without token
	 * fields.
	 */
	public static void registerFailed(String screen, String error) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("shopCountry", "" + SharedPreferencesData.getCountryCode());
		map.put("error", error);
		map.put("registrationLocation", screen);
		addDeviceInfo(map);
		dataLayer.pushEvent("signUpError", map);
		refresh();
	}

	public static void registerStart(String screen) {

		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("shopCountry", "" + SharedPreferencesData.getCountryCode());
		map.put("registrationLocation", screen);
		addDeviceInfo(map);
		dataLayer.pushEvent("signUpStart", map);
		refresh();
	}

	/**
	 * Adds the token fields but no event_token, unlike register.
	 */
	public static void registerFB() {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		addDeviceInfo(map);
		addAdjustParameters(map);
		map.put("shopCountry", "" + SharedPreferencesData.getCountryCode());
		dataLayer.pushEvent("signUpSuccess_FB", map);
		refresh();
	}

	public static void registerFailedFB() {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("shopCountry", "" + SharedPreferencesData.getCountryCode());
		addDeviceInfo(map);
		addAdjustParameters(map);
		dataLayer.pushEvent("signUpError_FB", map);
		refresh();
	}

	public static void registerStartFB() {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("shopCountry", "" + SharedPreferencesData.getCountryCode());
		addDeviceInfo(map);
		addAdjustParameters(map);
		dataLayer.pushEvent("signUpStart_FB", map);
		refresh();
	}

	/**
	 * Uses the given code directly, so a null argument is stored as a null value.
	 */
	public static void countryChange(String countryCode) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("shopCountry", countryCode);
		addDeviceInfo(map);
		dataLayer.pushEvent("changeCountry", map);
		refresh();
	}

	/**
	 * The result count is sent as a string, so 7 becomes "7".
	 */
	public static void search(String searchedText, int count) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("searchTermsWithRestaurants", searchedText);
		map.put("resultsNumber", "" + count);
		addDeviceInfo(map);
		addAdjustParameters(map);
		map.put("event_token", AdjustKeys.getAdjustEvent("4p1597"));
		dataLayer.pushEvent("search", map);
		refresh();
	}

	/**
	 * Adds "customerId" only when the stored customer data has a non-null "id".
	 */
	public static void customer() {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		addDeviceInfo(map);
		String id = null;
		if (ConfigurationStore.getCustomerData() != null) {
			id = ConfigurationStore.getCustomerData().get("id");
		}
		if (id != null) {
			map.put("customerId", id);
		}
		addAdjustParameters(map);
		map.put("event_token", AdjustKeys.getAdjustEvent("81scby"));
		dataLayer.pushEvent("customer", map);
		refresh();
	}

	/**
	 * Only the five screen names matched below get token fields and an event_token. Any other
	 * name, or null, is pushed with just the name and device info.
	 */
	public static void screen(String screenName) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("screenName", screenName);
		addDeviceInfo(map);
		String event_token = null;
		if (TextUtils.equals("Select Location Screen", screenName)) {
			event_token = AdjustKeys.getAdjustEvent("q9bvnd");
		} else if (TextUtils.equals("Restaurants List Screen", screenName)) {
			event_token = AdjustKeys.getAdjustEvent("kknle7");
		} else if (TextUtils.equals("Restaurant Categories Screen", screenName)) {
			event_token = AdjustKeys.getAdjustEvent("z4vz6d");
		} else if (TextUtils.equals("Restaurant Products Screen", screenName)) {
			event_token = AdjustKeys.getAdjustEvent("iibg29");
		} else if (TextUtils.equals("Deals Screen", screenName)) {
			event_token = AdjustKeys.getAdjustEvent("kenzob");
		}

		// addAdjustParameters is called only when a token was found, so token fields never appear
		// without event_token here.
		if (event_token != null) {
			addAdjustParameters(map);
			map.put("event_token", event_token);
		}

		dataLayer.pushEvent("openScreen", map);
		refresh();
	}

	/**
	 * Pushes a "transaction" event with the order totals and one entry per product. Nothing is
	 * pushed unless vendorCartResult and shoppingCart are both non-null.
	 */
	public static void transaction(ShoppingCart shoppingCart, VendorCartResult vendorCartResult, String orderCode, double grandTotal, int previousPurchases, boolean isGuest,
			double taxValue, double deliveryCharges) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<String, Object>();

		if (vendorCartResult != null) {

			if (shoppingCart != null) {
				List<Object> products = DataLayer.listOf();
				String currency = Utils.getCurrencyCode(SharedPreferencesData.getCountryCode());

				// A null product list still sends the transaction, with an empty
				// "transactionProducts" list.
				if (vendorCartResult.getProducts() != null) {

					for (VendorCartProductResult product : vendorCartResult.getProducts()) {
						Map<String, Object> obj = new HashMap<String, Object>();
						obj.put("name", product.getName());
						obj.put("sku", "" + product.getProductVariationId());
						// The line total divided by the quantity gives the unit price. A total of
						// 12 over a quantity of 3 gives 4, sent as a string.
						obj.put("price", "" + product.getTotalPrice() / product.getQuantity());
						obj.put("currency", currency);
						obj.put("quantity", "" + product.getQuantity());
						products.add(obj);
					}
				}
				map.put("shopCountry", "" + SharedPreferencesData.getCountryCode());
				map.put("guestCheckout", "" + isGuest);

				// "groupCheckout" is "true" only when a group order exists and this user owns it.
				// Otherwise it is "false".
				if (shoppingCart.getGroupOrder() != null && shoppingCart.getGroupOrder().isGroupOwner()) {
					map.put("groupCheckout", "true");
				} else {
					map.put("groupCheckout", "false");
				}

				// The stored card type is preferred. Only when it is null does the method fall
				// back to the selected payment's type code.
				map.put("paymentMethod", shoppingCart.getCardTypeUsed() != null ? shoppingCart.getCardTypeUsed() : shoppingCart.getSelectedPayment().getTypeCode());
				map.put("transactionId", orderCode);
				map.put("transactionTotal", "" + grandTotal);
				map.put("transactionCurrency", Utils.getCurrencyCode(SharedPreferencesData.getCountryCode()));
				map.put("transactionProducts", products);
				map.put("previousPurchases", "" + previousPurchases);
				map.put("vendorId", "" + vendorCartResult.getVendorId());
				map.put("transactionShipping", "" + deliveryCharges);
				map.put("transactionTax", "" + taxValue);
				// The voucher value is put as returned, without string conversion, and only when a
				// voucher exists.
				if (shoppingCart.getVoucher() != null) {
					map.put("voucherAmount", shoppingCart.getVoucher().getValue());
				}
				addDeviceInfo(map);
				addAdjustParameters(map);
				map.put("event_token", AdjustKeys.getAdjustEvent("5w21er"));
				dataLayer.pushEvent("transaction", map);
				refresh();
			}
		}
	}

	public static void pickersCityListDisplay() {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("shopCountry", "" + SharedPreferencesData.getCountryCode());
		addDeviceInfo(map);
		dataLayer.pushEvent("pickersCityListDisplay", map);
		refresh();
	}

	public static void pickersCityListSelection(String city) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("shopCountry", "" + SharedPreferencesData.getCountryCode());
		map.put("cityName", city);
		addDeviceInfo(map);
		dataLayer.pushEvent("pickersCityListSelection", map);
		refresh();
	}

	public static void pickersAreaListDisplay(String city) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("shopCountry", "" + SharedPreferencesData.getCountryCode());
		map.put("cityName", city);
		addDeviceInfo(map);
		dataLayer.pushEvent("pickersAreaListDisplay", map);
		refresh();
	}

	public static void pickersAreaListSelection(String city, String area) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("shopCountry", "" + SharedPreferencesData.getCountryCode());
		map.put("cityName", city);
		map.put("areaName", area);
		addDeviceInfo(map);
		dataLayer.pushEvent("pickersAreaListSelection", map);
		refresh();
	}

	public static void pickersAddressSearch(String city, String search) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("shopCountry", "" + SharedPreferencesData.getCountryCode());
		map.put("cityName", city);
		map.put("search", search);
		addDeviceInfo(map);
		dataLayer.pushEvent("pickersAddressSearch", map);
		refresh();
	}

	public static void pickersAddressSelection(String city, String address) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		map.put("shopCountry", "" + SharedPreferencesData.getCountryCode());
		map.put("cityName", city);
		map.put("selectedAddress", address);
		addDeviceInfo(map);
		dataLayer.pushEvent("pickersAddressSelection", map);
		refresh();
	}

	/**
	 * Unlike the picker methods, this leaves "shopCountry" out when no code is stored, instead of
	 * sending "null".
	 */
	public static void clickOnGPS() {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		String code = SharedPreferencesData.getCountryCode();
		Map<String, Object> map = new HashMap<>();
		if (code != null) {
			map.put("shopCountry", code);
		}
		addDeviceInfo(map);
		dataLayer.pushEvent("clickOnGPS", map);
		refresh();
	}

	public static void gpsError() {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = new HashMap<>();
		addDeviceInfo(map);
		dataLayer.pushEvent("gpsError", map);
		refresh();
	}

	/**
	 * Nothing is pushed when city is null. The coordinates are sent as strings under "lat" and
	 * "lng".
	 */
	public static void gpsSuccess(String city, double lat, double lang) {
		if (city != null) {
			DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
			Map<String, Object> map = new HashMap<>();
			map.put("shopCountry", "" + SharedPreferencesData.getCountryCode());
			map.put("cityName", city);
			map.put("lat", "" + lat);
			map.put("lng", "" + lang);
			addDeviceInfo(map);
			dataLayer.pushEvent("gpsSuccess", map);
			refresh();
		}

	}

	/**
	 * Builds the base map shared by the cart, reorder, topping and checkout events: city and area
	 * names when present, coordinates, country, and device info. Callers therefore do not call
	 * addDeviceInfo themselves.
	 */
	private static Map<String, Object> getLocationMap() {
		Map<String, Object> map = new HashMap<>();
		CountryLocalData data = ConfigurationStore.getConfiguration();
		if (data != null) {
			if (data.getCity() != null) {
				if (data.getCity().getName() != null) {
					map.put("cityName", data.getCity().getName());
				}
			}

			if (data.getSelectedArea() != null) {
				if (data.getSelectedArea().getName() != null) {
					map.put("areaName", data.getSelectedArea().getName());
				}
				// Coordinates are added when at least one of them is non-zero. With latitude 0 and
				// longitude 5, both are sent, and with both 0 neither is.
				if (data.getSelectedArea().getLatitudeAsPrimitive() != 0d || data.getSelectedArea().getLongitudeAsPrimitive() != 0d) {
					map.put("lat", "" + data.getSelectedArea().getLatitude());
					map.put("lng", "" + data.getSelectedArea().getLongitude());
				}
			}

		}
		// Put directly, so with no stored code the key is present with a null value.
		map.put("shopCountry", SharedPreferencesData.getCountryCode());
		addDeviceInfo(map);
		return map;
	}

	public static void errorNoRestaurantInArea() {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		dataLayer.pushEvent("errorNoRestaurantInArea", getLocationMap());
		refresh();
	}

	public static void reorderLastRestaurantSelection(int vendorId) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = getLocationMap();
		map.put("vendorId", "" + vendorId);
		dataLayer.pushEvent("reorderLastRestaurantSelection", map);
		refresh();
	}

	public static void reorderLastRestaurantDisplay(int vendorId) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = getLocationMap();
		map.put("vendorId", "" + vendorId);
		dataLayer.pushEvent("reorderLastRestaurantDisplay", map);
		refresh();
	}

	/**
	 * vendorId gets the "" + prefix, but dishId is put as given and may stay null.
	 */
	public static void pickersToppingsDisplay(String vendorId, String dishId) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = getLocationMap();
		map.put("vendorId", "" + vendorId);
		map.put("dishId", dishId);
		dataLayer.pushEvent("pickersToppingsDisplay", map);
		refresh();
	}

	/**
	 * The status code is sent under the generic "error" key.
	 */
	public static void xOFailed(String statusCode) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = getLocationMap();
		map.put("error", "" + statusCode);
		dataLayer.pushEvent("xoFailed", map);
		refresh();
	}

	/**
	 * The vendor code also goes under "error", the same key xOFailed uses for its status code.
	 */
	public static void xORestaurantDoesntDeliver(String vendorCode) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = getLocationMap();
		map.put("error", "" + vendorCode);
		dataLayer.pushEvent("xoRestaurantDoesntDeliver", map);
		refresh();
	}

	/**
	 * Sends the error response and the voucher code together with the token fields. Both values
	 * are turned into strings, so nulls become "null".
	 */
	public static void xOVoucherError(String voucherCode, String errorResponse) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = getLocationMap();
		map.put("error", "" + errorResponse);
		map.put("voucher", "" + voucherCode);
		addAdjustParameters(map);
		map.put("event_token", AdjustKeys.getAdjustEvent("d15vua"));
		dataLayer.pushEvent("xoVoucherError", map);
		refresh();
	}

	public static void xOVoucherEntered(String voucherCode) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = getLocationMap();
		map.put("voucher", "" + voucherCode);
		addAdjustParameters(map);
		map.put("event_token", AdjustKeys.getAdjustEvent("vivx7t"));
		dataLayer.pushEvent("xoVoucherEntered", map);
		refresh();
	}

	public static void paymentOption(String option) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = getLocationMap();
		map.put("paymentOption", "" + option);
		dataLayer.pushEvent("paymentOption", map);
		refresh();
	}

	public static void xOAlreadyLoggedIn(String userId) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = getLocationMap();
		map.put("userId", "" + userId);
		dataLayer.pushEvent("xoAlreadyLoggedIn", map);
		refresh();
	}

	/**
	 * minValue is sent as a string, so 150.0 becomes "150.0".
	 */
	public static void cartMinValueCalled(String vendorId, double minValue) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = getLocationMap();
		map.put("vendorId", "" + vendorId);
		map.put("minValue", "" + minValue);
		dataLayer.pushEvent("cartMinValueCalled", map);
		refresh();
	}

	public static void cartMinValueReached(String vendorId, double minValue) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = getLocationMap();
		map.put("vendorId", "" + vendorId);
		map.put("minValue", "" + minValue);
		dataLayer.pushEvent("cartMinValueReached", map);
		refresh();
	}

	/**
	 * vendorId is put as given, with no "" + prefix, so a null stays null here.
	 */
	public static void pickersToppingsError(String vendorId) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = getLocationMap();
		map.put("vendorId", vendorId);
		dataLayer.pushEvent("pickersToppingsError", map);
		refresh();
	}

	public static void pickersToppingsSuccess(String vendorId, String dishId) {
		DataLayer dataLayer = TagManager.getInstance(FoodpandaApplication.getAppContext()).getDataLayer();
		Map<String, Object> map = getLocationMap();
		map.put("vendorId", vendorId);
		map.put("dish", dishId);
		dataLayer.pushEvent("pickersToppingsSuccess", map);
		refresh();
	}
}
