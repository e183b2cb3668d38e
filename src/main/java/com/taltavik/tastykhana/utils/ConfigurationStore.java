/*
 * Keeps per-country app state in static fields backed by SharedPreferencesData: the country
 * configuration in focus, the customer and guest customer maps, stored OAuth data, and a set of
 * global flags and counters. Objects are stored as JSON under keys built from a country code; for
 * example, CONFIGURATION with "pk" becomes "configuration_pk". The counters and flags use fixed
 * keys. load switches country: it drops the cached customer maps, restores auth into Network,
 * saves the outgoing configuration and installs the new one. The lazy getters read storage only
 * while their static cache is empty and serve the cached value afterwards.
 */
package com.taltavik.tastykhana.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.OAuthData;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.utils.serverUtils.Network;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Model used to store configuration of app separated by country
 * 
 */
public class ConfigurationStore {
	/**
	 * These templates take a country code through %s, so each country keeps its own configuration,
	 * customer data, guest data and auth entries.
	 */
	private static final String CONFIGURATION = "configuration_%s";
	private static final String CUSTOMER_DATA = "customer_data_%s";
	private static final String GUEST_CUSTOMER_DATA = "guest_customer_data_%s";
	private static final String CUSTOMER_AUTH_DATA = "customer_auth_%s";
	/**
	 * These keys are not formatted with a country, so these values are shared by all countries.
	 */
	private static final String FIRST_ORDER = "customer_first_order";
	private static final String AMOUNT_TRANSACTIONS = "amount_transactions";
	private static final String AMOUNT_SESSIONS = "amount_sessions";
	private static final String SESSION_TIMESTAMP = "session_timestamp";
	private static final String CUSTOMER_PROSPECT = "customer_id";
	private static final String FORCE_UPDATE = "force_update";
	/**
	 * Configuration of the country in focus. It is replaced by load and setConfigurationInstance.
	 */
	private static CountryLocalData sConfiguration;
	/**
	 * Cached customer maps. Null means not read yet, so the getters go to storage. load clears
	 * both on a country switch because they belong to the previous country.
	 */
	private static TreeMap<String, String> sUserData;
	private static TreeMap<String, String> sGuestUserData;
	/**
	 * These are boxed so null can mean the flag has not been read from storage yet.
	 */
	private static Boolean sShouldDownloadImages;
	private static Boolean sInstallApp;
	/**
	 * Filled by setForceUpdate or by the first successful read in getForceUpdateValues.
	 */
	private static HashMap<String, String> sForceUpdate;

	/**
	 * A value of 0 means unset, and getSessionTimestamp then falls back to the stored value.
	 */
	private static long sSessionStart;

	/** Verifies params and instantiates a configuration store */
	public static void init(String countryCode) {
		if (countryCode != null) {
			// A null code leaves everything unchanged. getCustomerData runs afterwards because
			// load skips it when the requested country is already the cached one.
			sConfiguration = load(countryCode);
			getCustomerData();
		}
	}

	/** Get the configuration store that is in focus at the moment */
	public static CountryLocalData getConfiguration() {
		return sConfiguration;
	}

	/**
	 * Sets a configuration store and flags it as the one currently in focus for
	 * configuration
	 */
	public static void setConfigurationInstance(CountryLocalData configuration) {
		// The outgoing configuration is saved only when it has a country and the incoming one is
		// null or belongs to another country. The incoming configuration itself is not saved here.
		if (sConfiguration != null
				&& sConfiguration.getCountry() != null
				&& (configuration == null || !sConfiguration.getCountry()
						.equals(configuration.getCountry()))) {
			saveConfiguration();
		}
		sConfiguration = configuration;
	}

	public static void saveConfiguration() {
		long time = System.currentTimeMillis();
		// Without a country there is no key, so nothing is written. The elapsed milliseconds are
		// logged either way.
		if (sConfiguration != null && sConfiguration.getCountry() != null) {
			Gson gson = new Gson();
			String configToStore = null;
			if (!(gson instanceof Gson)) {
				configToStore = gson.toJson(sConfiguration); 
			} else {
				configToStore = GsonInstrumentation.toJson(gson, sConfiguration); 
			}
			String key = String.format(CONFIGURATION, sConfiguration
					.getCountry().getCode());
			SharedPreferencesData.saveString(key, configToStore);
		}
		FPLog.println("save time " + (System.currentTimeMillis() - time));
	}

	/** Load stored configuration store for a certain country */
	public static CountryLocalData load(String countryCode) {
		long time = System.currentTimeMillis();

		CountryLocalData confData = null;
		// countryCode must be non-null. A case-insensitive match with the cached country returns
		// the cached object without touching storage, auth or customer data.
		if (sConfiguration != null && sConfiguration.getCountry() != null
				&& sConfiguration.getCountry().getCode() != null
				&& countryCode.equalsIgnoreCase(sConfiguration.getCountry()
						.getCode())) {
			confData = sConfiguration;
		} else {
			// The cached maps belong to the previous country, so they are dropped before the new
			// country's data is read.
			clearTempUserData();
			String key = String.format(CONFIGURATION, countryCode);
			String jsonConfig = SharedPreferencesData.getString(key);
			if (jsonConfig != null) {
				Gson gs = new Gson();
                if (!(gs instanceof Gson)) {
                    confData = gs.fromJson(jsonConfig,
                            CountryLocalData.class);
                } else {
                    confData = GsonInstrumentation.fromJson(gs, jsonConfig,
                            CountryLocalData.class);
                }
			}
			// If no JSON is stored, or it parses to null, a fresh CountryLocalData is used, so
			// this branch never returns null.
			if (confData == null) {
				confData = new CountryLocalData();
			}
			// load user and auth data
			Network.setOAuthData(getCustomerAuth(countryCode));
			// getCustomerData builds its key from SharedPreferencesData.getCountryCode(), not from
			// countryCode, so the reloaded map follows the stored country code.
			getCustomerData();
			// This must run before the assignment below. With null as the argument, the
			// still-current configuration is saved under its own key and then replaced.
			setConfigurationInstance(null); // save previous config
			sConfiguration = confData; // set new as current
			FPLog.println("load time " + (System.currentTimeMillis() - time));
		}

		return confData;
	}

	/** Check if user data and authentication info are present */
	public static boolean isUserLoggedIn() {
		OAuthData auth = Network.getOAuthData();
		boolean isLoggedIn = false;

		// Login needs both a cached customer map and an OAuthData that reports logged in. A
		// customer map without valid auth triggers userLoggedOut, so this check can clear stored
		// data.
		if (sUserData != null && auth != null && auth.isLogedIn()) {
			isLoggedIn = true;
		} else if (sUserData != null) {
			userLoggedOut();
		}

		return isLoggedIn;
	}

	/** Get authentication data for user */
	public static OAuthData getCustomerAuth(String countryCode) {
		OAuthData userAuth = null;
		String key = String.format(CUSTOMER_AUTH_DATA, countryCode);
		String jsonAuth = SharedPreferencesData.getString(key);
		// Returns null when nothing is stored for that country.
		if (jsonAuth != null) {
			Gson gs = new Gson();
            if (!(gs instanceof Gson)) {
                userAuth = gs.fromJson(jsonAuth, OAuthData.class);
            } else {
                userAuth = GsonInstrumentation.fromJson(gs, jsonAuth, OAuthData.class);
            }
		}

		return userAuth;
	}

	/** Store authentication data for user */
	public static void saveCustomerAuth(String countryCode, OAuthData userAuth) {
		if (countryCode != null) {
			String key = String.format(CUSTOMER_AUTH_DATA, countryCode);
			String jsonAuth = null;
			// A null userAuth writes a null value under the key. userLoggedOut calls it this way
			// on logout.
			if (userAuth != null) {
				Gson gson = new Gson();
				if (!(gson instanceof Gson)) {
					jsonAuth = gson.toJson(userAuth); 
				} else {
					jsonAuth = GsonInstrumentation.toJson(gson, userAuth); 
				}
			}
			SharedPreferencesData.saveString(key, jsonAuth);
		}
	}

	/** Store user data */
	public static void saveCustomerData(TreeMap<String, String> userData) {
		String countryCode = SharedPreferencesData.getCountryCode();
		// Nothing happens when there is no stored country code or the map is null. Otherwise
		// storage is written first and the cache is replaced after.
		if (countryCode != null && userData != null) {
			Gson gson = new Gson();
			String jsonData = null;
			if (!(gson instanceof Gson)) {
				jsonData = gson.toJson(userData); 
			} else {
				jsonData = GsonInstrumentation.toJson(gson, userData); 
			}
			String key = String.format(CUSTOMER_DATA, countryCode);
			SharedPreferencesData.saveString(key, jsonData);
			sUserData = userData;
		}
	}

	/** Get user data */
	public static TreeMap<String, String> getCustomerData() {
	    
		String countryCode = SharedPreferencesData.getCountryCode();
		// Storage is read only while the cache is empty. If the read gives null, the cache stays
		// empty and the next call reads again.
		if (sUserData == null && countryCode != null) {
			Gson gson = new Gson();
			String key = String.format(CUSTOMER_DATA, countryCode);
			String jsonData = SharedPreferencesData.getString(key);
			Type mapType = new TypeToken<TreeMap<String, String>>() {
			}.getType();
			if (!(gson instanceof Gson)) {
				sUserData = gson.fromJson(jsonData, mapType); 
			} else {
				sUserData = GsonInstrumentation.fromJson(gson, jsonData, mapType); 
			}
		}

		return sUserData;
	}

	/** remove user data */
	private static void clearUserData() {
		// Clears the cache and persists null under the current country's customer key. Guest data
		// is left as it is.
		sUserData = null;
		String countryCode = SharedPreferencesData.getCountryCode();
		if (countryCode != null) {
			String key = String.format(CUSTOMER_DATA, countryCode);
			SharedPreferencesData.saveString(key, null);
		}
	}

	/**
	 * Memory only: the stored maps stay, so they can be read back after a country switch.
	 */
	private static void clearTempUserData() {
		sUserData = null;
		sGuestUserData = null;
	}

	/** logged out user */
	public static void userLoggedOut() {
		// Customer data is read before anything is cleared so the logout can be tracked with its
		// "id". Then the in-memory auth, the stored auth and the customer data are cleared, in
		// that order.
		TreeMap<String, String> customerData = getCustomerData();
		if (customerData != null) {
			TrackingMaster.logout(customerData.get("id"));
		}
		Network.setOAuthData(null);
		String countryCode = SharedPreferencesData.getCountryCode();
		saveCustomerAuth(countryCode, null);
		clearUserData();
	}

	public static void setFirstOrderDone() {
		// isFirstOrder defaults to true, so it stays true until this stores false.
		SharedPreferencesData.saveBoolean(FIRST_ORDER, false);
	}

	public static boolean isFirstOrder() {
		return SharedPreferencesData.getBoolean(FIRST_ORDER, true);
	}

	public static int getAmountOfTransactions() {
		// Both counters default to 0 when never stored.
		return SharedPreferencesData.getInt(AMOUNT_TRANSACTIONS, 0);
	}

	public static void setAmountOfTransactions(int amount) {
		SharedPreferencesData.saveInt(AMOUNT_TRANSACTIONS, amount);
	}

	public static int getAmountOfSessions() {
		return SharedPreferencesData.getInt(AMOUNT_SESSIONS, 0);
	}

	public static void setAmountOfSessions(int amount) {
		SharedPreferencesData.saveInt(AMOUNT_SESSIONS, amount);
	}

	public static long getSessionTimestamp() {
		// Serves the in-memory value when set, else the stored one; for example, after a restart
		// and before setSessionTimestamp runs again.
		if (sSessionStart == 0) {
			return SharedPreferencesData.getLong(SESSION_TIMESTAMP, 0);
		}
		return sSessionStart;
	}

	public static void setSessionTimestamp(long timeStamp) {
		// Updates memory and storage together so both paths of getSessionTimestamp agree.
		sSessionStart = timeStamp;
		SharedPreferencesData.saveLong(SESSION_TIMESTAMP, timeStamp);
	}

	public static void setProspect(boolean isProspect) {
		SharedPreferencesData.saveBoolean(CUSTOMER_PROSPECT, isProspect);
	}

	public static boolean isProspect() {
		// Defaults to true when never stored.
		return SharedPreferencesData.getBoolean(CUSTOMER_PROSPECT, true);
	}

	public static int getNoumbersOfOrders() {
		// This is not a pure getter. If getNumberOfOrders returns 4, this stores 5 under
		// "number_of_orders" and returns 5.
		int number = SharedPreferencesData.getNumberOfOrders();
		SharedPreferencesData.saveInt("number_of_orders",
				++number);
		return number;
	}

	public static void setIfCanShowRateAppDialog(boolean canShowRateDialog) {
		SharedPreferencesData.saveBoolean(
				"can_show_rate_dialog", canShowRateDialog);
	}

	public static boolean canShowRateAppDialog() {
		// Defaults to true until setIfCanShowRateAppDialog stores otherwise.
		return SharedPreferencesData.getBoolean(
				"can_show_rate_dialog", true);
	}

	public static void saveGuestCustomerData(TreeMap<String, String> userData) {
		// Follows the same pattern as saveCustomerData, but under the guest key and caching into
		// sGuestUserData.
		String countryCode = SharedPreferencesData.getCountryCode();
		if (countryCode != null && userData != null) {
			Gson gson = new Gson();
			String jsonData = null;
			if (!(gson instanceof Gson)) {
				jsonData = gson.toJson(userData); 
			} else {
				jsonData = GsonInstrumentation.toJson(gson, userData); 
			}
			String key = String.format(GUEST_CUSTOMER_DATA, countryCode);
			SharedPreferencesData.saveString(key, jsonData);
			sGuestUserData = userData;
		}
	}

	public static TreeMap<String, String> getGuestCustomerData() {
		String countryCode = SharedPreferencesData.getCountryCode();
		// This is a lazy read like getCustomerData. Its cache is cleared by clearTempUserData but
		// not by clearUserData or userLoggedOut.
		if (sGuestUserData == null && countryCode != null) {
			Gson gson = new Gson();
			String key = String.format(GUEST_CUSTOMER_DATA, countryCode);
			String jsonData = SharedPreferencesData.getString(key);
			Type mapType = new TypeToken<TreeMap<String, String>>() {
			}.getType();
			if (!(gson instanceof Gson)) {
				sGuestUserData = gson.fromJson(jsonData, mapType); 
			} else {
				sGuestUserData = GsonInstrumentation.fromJson(gson, jsonData, mapType); 
			}

		}
		return sGuestUserData;
	}

	public static void setDownloadImagesConfiguration(boolean shouldDownload) {
		sShouldDownloadImages = shouldDownload;
		SharedPreferencesData.saveBoolean(
				"should_download_images", shouldDownload);
	}

	public static boolean shouldDownloadImagesConfiguration() {
		// Storage is read once and later calls return the cached value. The default is true.
		if (sShouldDownloadImages == null) {
			sShouldDownloadImages = SharedPreferencesData.getBoolean(
					"should_download_images", true);
		}
		return sShouldDownloadImages;
	}

	public static void setAppinstalled(boolean appInstalled) {
		sInstallApp = appInstalled;
		SharedPreferencesData.saveBoolean(
				"app_installed", sInstallApp);
	}

	public static boolean isAppInstalled() {
		// Defaults to false until setAppinstalled is called.
		if (sInstallApp == null) {
			sInstallApp = SharedPreferencesData.getBoolean(
					"app_installed", false);
		}
		return sInstallApp;
	}

	public static void setForceUpdate(HashMap<String, String> forceUpdate) {
		// The map is cached and then stored as JSON under a fixed key, shared by all countries.
		sForceUpdate = forceUpdate;
		Gson gs = new Gson();
		if (!(gs instanceof Gson)) {
			SharedPreferencesData.saveString(FORCE_UPDATE, gs.toJson(forceUpdate));
		} else {
			SharedPreferencesData.saveString(FORCE_UPDATE, GsonInstrumentation.toJson(gs, forceUpdate));
		}
		
	}

	public static HashMap<String, String> getForceUpdateValues() {
		HashMap<String, String> forceUpdateFromServer = null;
		// When nothing is stored, this returns null and leaves the cache empty, so storage is
		// checked again on the next call.
		if(sForceUpdate == null){
			Gson gs = new Gson();
			Type mapType = new TypeToken<HashMap<String, String>>() {
			}.getType();
			String forceUpdateString = SharedPreferencesData.getString(FORCE_UPDATE);
			if(forceUpdateString != null){
				if (!(gs instanceof Gson)) {
					forceUpdateFromServer = gs.fromJson(forceUpdateString, mapType);
				} else {
					forceUpdateFromServer = GsonInstrumentation.fromJson(gs, forceUpdateString, mapType);
				}
				sForceUpdate = forceUpdateFromServer;
			}
		}else{
			forceUpdateFromServer = sForceUpdate;
		}
		return forceUpdateFromServer;
	}
}
