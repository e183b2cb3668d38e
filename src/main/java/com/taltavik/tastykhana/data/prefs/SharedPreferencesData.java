/*
 * Static reads and writes on one private preferences file, reached through the application context
 * on every call. Plain values go through the typed save and get helpers, with null text turned
 * into removal of the key. Carts and translation maps are stored as Gson JSON text under keys that
 * carry a country or language code. Values written here, like the chosen country code, are read
 * back by other classes such as the cart saver and the voucher store.
 */
package com.taltavik.tastykhana.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;

import java.util.HashMap;

/**
 * The app's one preferences file: the chosen country and its API address, values kept by
 * ConfigurationStore, the carts and the server translations. Safe to use from any thread.
 */
public class SharedPreferencesData {

    /**
     * Every key below lives in this single file.
     */
    private static final String PREFERENCES_NAME = "app_data";
    private static final String COUNTRY_CODE = "country_code";
    private static final String COUNTRY_URL = "country_url";
    private static final String NUMBER_OF_ORDERS = "number_of_orders";
    private static final String CART = "cart";
    /**
     * The %s is filled with a country code, so each country keeps its own abandoned cart.
     */
    private static final String ABANDONED_CART = "abandoned_cart_%s";
    /**
     * The %s is filled with a language code, giving one translation map per language.
     */
    private static final String TRANSLATIONS = "translations_%s";

    /**
     * The file is looked up again on every call, so the application context must already be
     * available. Android hands back the same cached instance for the same name.
     */
    private static SharedPreferences getPreferences() {
        return FoodpandaApplication.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the code of the chosen country, or null before any country was chosen
     */
    public static String getCountryCode() {
        return getString(COUNTRY_CODE);
    }

    /**
     * @return the API address of the chosen country, the base of every API path
     */
    public static String getCountryUrl() {
        return getString(COUNTRY_URL);
    }

    /**
     * Stores the chosen country; a null url removes the stored address.
     */
    public static void updateCountryData(String countryCode, String countryUrl) {
        // apply updates the in-memory values at once and writes to disk later, so a read right
        // after this call already sees the new country.
        getPreferences().edit().putString(COUNTRY_CODE, countryCode).putString(COUNTRY_URL, countryUrl).apply();
    }

    /**
     * Stores a text; null removes the key.
     */
    public static void saveString(String key, String value) {
        // Null is turned into a removal, so a later getString returns its null default and callers
        // can tell that no value is stored.
        if (value == null) {
            getPreferences().edit().remove(key).apply();
        } else {
            getPreferences().edit().putString(key, value).apply();
        }
    }

    public static String getString(String key) {
        // Null is the default that marks a missing key. getCountryCode, the cart readers and the
        // translation reader all rely on it.
        return getPreferences().getString(key, null);
    }

    public static void saveBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void saveInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void saveLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    /**
     * @return the count of placed orders, kept under the key ConfigurationStore writes it to
     */
    public static int getNumberOfOrders() {
        // Zero is returned until a count has been stored.
        return getInt(NUMBER_OF_ORDERS, 0);
    }

    /**
     * Keeps the cart of the open restaurant screen; null clears it.
     */
    public static void putCart(ShoppingCart cart) {
        // Goes through toJson, so a null cart reaches saveString as null and the key is removed.
        saveString(CART, toJson(cart));
    }

    /**
     * Keeps the cart the user left in the given country; null clears it.
     */
    public static void putLastAbandonedCart(String countryCode, ShoppingCart cart) {
        // A null country code is formatted as the text "null", so it still gets a key of its own.
        saveString(String.format(ABANDONED_CART, countryCode), toJson(cart));
    }

    /**
     * @return the cart last left in the given country, or null
     */
    public static ShoppingCart getLastAbandonedCart(String countryCode) {
        ShoppingCart cart = null;
        // The key is built exactly as in putLastAbandonedCart, so the country code has to match
        // the one used when the cart was saved.
        String json = getString(String.format(ABANDONED_CART, countryCode));
        if (json != null) {
            // A new Gson instance is created on each call, so no parser state is shared between
            // threads.
            cart = new Gson().fromJson(json, ShoppingCart.class);
            // Gson reads the quantities back as Double values
            cart.fixGsonQuantities();
        }
        return cart;
    }

    /**
     * Keeps the server translations of a language, keyed by upper-case translation key.
     */
    public static void setTranslatedStrings(String languageCode, HashMap<String, String> translations) {
        // A null map becomes a removal through saveString. Otherwise the whole map is written as
        // one JSON object.
        saveString(String.format(TRANSLATIONS, languageCode), translations == null ? null : new Gson().toJson(translations));
    }

    /**
     * @return the stored server translations of a language, or null when none were loaded yet
     */
    public static HashMap<String, String> getTranslatedStrings(String languageCode) {
        String json = getString(String.format(TRANSLATIONS, languageCode));
        if (json == null) {
            return null;
        }
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a map of String
        // to String instead of working from the erased type.
        return new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }

    /**
     * Both cart writers share this, so null always means the key is removed, never that JSON text
     * "null" is stored.
     */
    private static String toJson(ShoppingCart cart) {
        return cart == null ? null : new Gson().toJson(cart);
    }
}
