/*
 * Holds event tokens for an event-tracking SDK in two parallel groups of constants, one per brand
 * prefix, plus a static map that pairs each token of the first group with its counterpart in the
 * second. Callers pass a first-group token to getAdjustEvent, which returns either that token or,
 * when its brand check passes, the paired second-group token read from the map. The map is filled
 * once in the static initializer when the class loads and is only read afterwards. The constants
 * and the map must therefore stay in step: a token added to the first group needs its own put
 * below before it has a counterpart.
 */
package com.taltavik.tastykhana.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Has only static members, and every token lookup goes through getAdjustEvent.
 */
public class AdjustKeys {

    /*************************BRANDING*************************/
    //Branding specific constants
    private static final Map<String, String> sAdjustEvents;

    /**
     * First-brand tokens for user actions such as login, cart changes and vouchers. These strings
     * become keys of sAdjustEvents, so each must stay distinct from every other key, or a later
     * put would silently overwrite an earlier pair.
     */
    public static final String FOODPANDA_DEALS_EVENT = "kenzob";
    public static final String FOODPANDA_SELECT_LOCATION_EVENT = "q9bvnd";
    public static final String FOODPANDA_RESTAURANT_LIST_EVENT = "kknle7";
    public static final String FOODPANDA_RESTAURANT_CATEGORY_EVENT = "z4vz6d";
    public static final String FOODPANDA_RESTAURANT_PRODUCTS_EVENT = "iibg29";
    public static final String FOODPANDA_LOGIN_EVENT = "ful916";
    public static final String FOODPANDA_SIGNUP_EVENT = "qiyssm";
    public static final String FOODPANDA_CUSTOMER_EVENT = "81scby";
    public static final String FOODPANDA_LOGOUT_EVENT = "9cu1w6";
    public static final String FOODPANDA_ADD_TO_CART_EVENT = "glz9sk";
    public static final String FOODPANDA_REMOVED_FROM_CART_EVENT = "b2unvt";
    public static final String FOODPANDA_LAUNCH_EVENT = "uaqies";
    public static final String FOODPANDA_SALE_EVENT = "5w21er";
    public static final String FOODPANDA_VOUCHER_REJECTED_EVENT = "d15vua";
    public static final String FOODPANDA_VOUCHER_ACCEPTER_EVENT = "rxszfa";
    public static final String FOODPANDA_VOUCHER_CHECKOUT_EVENT = "vivx7t";
    public static final String FOODPANDA_SEARCH_QUERY_EVENT = "4p1597";

    /**
     * Second-brand counterparts of the tokens above. They are only used as map values, so two
     * constants may share one string without any entry being lost, as the homescreen and
     * select-location tokens do below.
     */
    public static final String HELLOFOOD_DEALS_EVENT = "uxo1ij";
    public static final String HELLOFOOD_SELECT_LOCATION_EVENT = "8i9ls5";
    public static final String HELLOFOOD_RESTAURANT_LIST_EVENT = "89pudd";
    public static final String HELLOFOOD_RESTAURANT_CATEGORY_EVENT = "iptu2e";
    public static final String HELLOFOOD_RESTAURANT_PRODUCTS_EVENT = "8u4z32";
    public static final String HELLOFOOD_LOGIN_EVENT = "ubmdqt";
    public static final String HELLOFOOD_SIGNUP_EVENT = "hc2lc6";
    public static final String HELLOFOOD_CUSTOMER_EVENT = "qxx42r";
    public static final String HELLOFOOD_LOGOUT_EVENT = "i3wrn3";
    public static final String HELLOFOOD_ADD_TO_CART_EVENT = "gft3gd";
    public static final String HELLOFOOD_REMOVED_FROM_CART_EVENT = "urklrk";
    public static final String HELLOFOOD_LAUNCH_EVENT = "n12q02";
    public static final String HELLOFOOD_SALE_EVENT = "caawr4";
    public static final String HELLOFOOD_VOUCHER_REJECTED_EVENT = "dndvse";
    public static final String HELLOFOOD_VOUCHER_ACCEPTER_EVENT = "xca8aq";
    public static final String HELLOFOOD_VOUCHER_CHECKOUT_EVENT = "rf9iev";
    public static final String HELLOFOOD_SEARCH_QUERY_EVENT = "7msev1";
    /*************************BRANDING*************************/

    /**************************FREQUENT SCREENS**********************/
    //Events for frequently visited screen tracking
    public static final String FOODPANDA_HOMESCREEN = "jfntnl";
    /**
     * First-brand screen-view tokens. The FB-named ones are separate keys from the plain screen
     * tokens, so both kinds can be looked up independently.
     */
    public static final String FOODPANDA_RESTAURANT_LISTING = "ijaep7";
    public static final String FOODPANDA_RESTAURANT_VIEW = "lkyc0t";
    public static final String FOODPANDA_DISH_VIEW = "1430ae";
    public static final String FOODPANDA_DEAL_VIEW = "shs0tf";
    public static final String FOODPANDA_CART = "pudm77";
    public static final String FOODPANDA_SALE = "esuv7l";
    public static final String FOODPANDA_SEARCH_QUERY = "a0zl43";
    public static final String FOODPANDA_FB_HOMESCREEN = "apybik";
    public static final String FOODPANDA_FB_RESTAURANT_LISTING = "3apvi4";
    public static final String FOODPANDA_FB_RESTAURANT_VIEW = "v1rauy";
    public static final String FOODPANDA_FB_DISH_VIEW = "ymdvs0";
    public static final String FOODPANDA_FB_DEAL_VIEW = "u2i969";
    public static final String FOODPANDA_FB_CART = "rdii55";
    public static final String FOODPANDA_FB_SALE = "eem1i9";

    //Events for frequently visited screen tracking
    public static final String HELLOFOOD_HOMESCREEN = "8i9ls5";
    /**
     * Counterparts for the screen tokens. Several repeat strings already used in the event group
     * above; for example, the restaurant-listing value equals the restaurant-list event value, so
     * looking up either first-brand key returns the same string.
     */
    public static final String HELLOFOOD_RESTAURANT_LISTING = "89pudd";
    public static final String HELLOFOOD_RESTAURANT_VIEW = "iptu2e";
    public static final String HELLOFOOD_DISH_VIEW = "8u4z32";
    public static final String HELLOFOOD_DEAL_VIEW = "uxo1ij";
    public static final String HELLOFOOD_CART = "4db150";
    public static final String HELLOFOOD_SALE = "onp4ec";
    public static final String HELLOFOOD_SEARCH_QUERY = "7msev1";
    public static final String HELLOFOOD_FB_HOMESCREEN = "g3lmoz";
    public static final String HELLOFOOD_FB_RESTAURANT_LISTING = "2urtk6";
    public static final String HELLOFOOD_FB_RESTAURANT_VIEW = "iptu2e";
    public static final String HELLOFOOD_FB_DISH_VIEW = "1r8yyu";
    public static final String HELLOFOOD_FB_DEAL_VIEW = "1tgubl";
    public static final String HELLOFOOD_FB_CART = "aivsdc";
    public static final String HELLOFOOD_FB_SALE = "k0r2gx";

    static {
        // Runs once at class load, before any call to getAdjustEvent can read the map. Nothing
        // writes to the map after this block, so later calls only read it.
        sAdjustEvents = new HashMap<>();
        sAdjustEvents.put(FOODPANDA_VOUCHER_CHECKOUT_EVENT, HELLOFOOD_VOUCHER_CHECKOUT_EVENT);
        sAdjustEvents.put(FOODPANDA_SELECT_LOCATION_EVENT, HELLOFOOD_SELECT_LOCATION_EVENT);
        sAdjustEvents.put(FOODPANDA_RESTAURANT_LIST_EVENT, HELLOFOOD_RESTAURANT_LIST_EVENT);
        sAdjustEvents.put(FOODPANDA_RESTAURANT_CATEGORY_EVENT, HELLOFOOD_RESTAURANT_CATEGORY_EVENT);
        sAdjustEvents.put(FOODPANDA_RESTAURANT_PRODUCTS_EVENT, HELLOFOOD_RESTAURANT_PRODUCTS_EVENT);
        sAdjustEvents.put(FOODPANDA_DEALS_EVENT, HELLOFOOD_DEALS_EVENT);
        sAdjustEvents.put(FOODPANDA_LOGIN_EVENT, HELLOFOOD_LOGIN_EVENT);
        sAdjustEvents.put(FOODPANDA_SIGNUP_EVENT, HELLOFOOD_SIGNUP_EVENT);
        sAdjustEvents.put(FOODPANDA_CUSTOMER_EVENT, HELLOFOOD_CUSTOMER_EVENT);
        sAdjustEvents.put(FOODPANDA_LOGOUT_EVENT, HELLOFOOD_LOGOUT_EVENT);
        sAdjustEvents.put(FOODPANDA_ADD_TO_CART_EVENT, HELLOFOOD_ADD_TO_CART_EVENT);
        sAdjustEvents.put(FOODPANDA_REMOVED_FROM_CART_EVENT, HELLOFOOD_REMOVED_FROM_CART_EVENT);
        sAdjustEvents.put(FOODPANDA_LAUNCH_EVENT, HELLOFOOD_LAUNCH_EVENT);
        sAdjustEvents.put(FOODPANDA_SALE_EVENT, HELLOFOOD_SALE_EVENT);
        sAdjustEvents.put(FOODPANDA_VOUCHER_REJECTED_EVENT, HELLOFOOD_VOUCHER_REJECTED_EVENT);
        sAdjustEvents.put(FOODPANDA_VOUCHER_ACCEPTER_EVENT, HELLOFOOD_VOUCHER_ACCEPTER_EVENT);
        sAdjustEvents.put(FOODPANDA_HOMESCREEN, HELLOFOOD_HOMESCREEN);
        sAdjustEvents.put(FOODPANDA_SEARCH_QUERY, HELLOFOOD_SEARCH_QUERY);
        sAdjustEvents.put(FOODPANDA_RESTAURANT_LISTING, HELLOFOOD_RESTAURANT_LISTING);
        sAdjustEvents.put(FOODPANDA_RESTAURANT_VIEW, HELLOFOOD_RESTAURANT_VIEW);
        sAdjustEvents.put(FOODPANDA_DISH_VIEW, HELLOFOOD_DISH_VIEW);
        sAdjustEvents.put(FOODPANDA_DEAL_VIEW, HELLOFOOD_DEAL_VIEW);
        sAdjustEvents.put(FOODPANDA_CART, HELLOFOOD_CART);
        sAdjustEvents.put(FOODPANDA_SALE, HELLOFOOD_SALE);
        sAdjustEvents.put(FOODPANDA_FB_HOMESCREEN, HELLOFOOD_FB_HOMESCREEN);
        sAdjustEvents.put(FOODPANDA_FB_RESTAURANT_LISTING, HELLOFOOD_FB_RESTAURANT_LISTING);
        sAdjustEvents.put(FOODPANDA_FB_RESTAURANT_VIEW, HELLOFOOD_RESTAURANT_VIEW);
        sAdjustEvents.put(FOODPANDA_FB_DISH_VIEW, HELLOFOOD_FB_DISH_VIEW);
        sAdjustEvents.put(FOODPANDA_FB_DEAL_VIEW, HELLOFOOD_FB_DEAL_VIEW);
        sAdjustEvents.put(FOODPANDA_FB_CART, HELLOFOOD_FB_CART);
        sAdjustEvents.put(FOODPANDA_FB_SALE, HELLOFOOD_FB_SALE);
    }
    /**************************FREQUENT SCREENS**********************/

    /**
     * Method to get adjust event depending upon current branding
     * @param screenName The foodpanda event token
     * @return String Depending upon foodpanda/hellofood brand
     */
    public static String getAdjustEvent(String screenName) {
        // Starts from the caller's token, so the first-brand path returns the input unchanged,
        // including when it is null.
        String adjustEvent = screenName;
        // second value is the brand of this build
        if (!"foodpanda".equalsIgnoreCase("foodpanda")) {
            // Replaces the token with its paired value. A token that was never put into the map,
            // or a null screenName, makes HashMap.get return null rather than throw.
            adjustEvent = sAdjustEvents.get(screenName);
        }
        // The result is either the input token or its mapped counterpart, so callers on the second
        // path should be ready for null when the token has no pair.
        return adjustEvent;
    }
}
