/*
 * Builds the backend endpoint URLs. Apart from the two absolute country-list and update URLs,
 * every getter puts a path or query template after the country base URL, which
 * SharedPreferencesData supplies on each call, so results follow whichever country is currently
 * stored. Templates are filled with String.format, and values are inserted as given.
 * Location-based endpoints share getAreaParams, which picks an area id or a latitude/longitude
 * pair based on the loaded configuration. Geocoding lookups add a city filter through
 * addCityParam, and group-order URLs extend the base from getGroupOrderUrl.
 */
package com.taltavik.tastykhana.utils.serverUtils;

import android.text.TextUtils;

import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.City;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.utils.ConfigurationStore;

public abstract class APIUrls {

    /** API to get country urls in one API call. **/
    public static final String URL_GET_COUNTRIES = "https://api.foodpanda.com/configuration/getmobilecountries?environment=%1$s&platform=android&version=%2$s&brand=%3$s";

    /** API to get the update information **/
    public static final String URL_GET_UPDATES = "https://api.foodpanda.com/uploads/update.json";

    /** Get access token URL **/
    private static final String URL_TOKEN = "/oauth2/token";

    /** Get Web access auth URL **/
    private static final String URL_WEB_AUTH = "/auth/webservice";

    /** URL HELP PAGES **/
    private static final String URL_HELP_PAGES = "/cms";

    public static final String URL_LANGUAGE_PARAM = "language_id=%s";
    private static final String URL_VENDOR_PARAM = "?vendor_id=%s";
    /**
     * This query fragment has no leading separator; addCityParam decides whether to put "&" before
     * it.
     */
    private static final String CITY_PARAM = "city_id=%s";

    /** AREA URLS **/
    private static final String URL_AREA_BY_CITY = "/areas/geocoding?";
    /**
     * The name value is the first query pair, and addCityParam appends the city filter after it.
     */
    private static final String URL_AREA_BY_POSTCODE = "/areas/geocoding?name=%1$s";
    private static final String URL_AREA_BY_POLYGON = "/addresses/geocoding?name=%1$s&include_extended_details=false";
    private static final String URL_AREA_BY_POLYGON_DETAILS = "/addresses/extended_details?extended_details_id=%1$s";
    private static final String URL_AREA_REVERSE_GEOCODING = "/areas/geocoding_reverse?latitude=%1$s&longitude=%2$s&limit=1"; // Values are double
    private static final String URL_POLYGON_REVERSE_GEOCODING = "/addresses/geocoding_reverse?latitude=%1$s&longitude=%2$s&limit=1"; // Values are double

    /** COUNTRY CONFIGURATION URL **/
    private static final String URL_COUNTRY_CONFIGURATION = "/configuration";
    private static final String URL_CITY_LIST = "/cities";

    // Request Field Constants
    public static final String URL_ANDROID_API_PARAM = "android";

    /** VENDOR LIST URLS **/
    private static final String URL_VENDORS_LIST_METADATA = "/vendors/metadata?%s";
    /**
     * Ends in "&%s" so the area parameters from getAreaParams form the last query pair; with a
     * null area the URL ends in "&".
     */
    private static final String URL_VENDORS_LIST = "/vendors?payment_type=adyen,cod,adyen_hpp,paytm&include=cuisines,food_characteristics,payment_types&%s";
    /**
     * Already carries a query string, which is why getVendorUrl joins the area parameters with
     * "&".
     */
    private static final String URL_VENDOR = "/vendors/%s?payment_type=adyen,cod,adyen_hpp,paytm&include=product_variations,payment_types,discounts,cuisines";
    /**
     * Ends in "?" so the area parameters follow directly, e.g.
     * "/vendors/42/is_deliverable?area_id=3".
     */
    private static final String URL_VENDOR_VALIDATE_AREA = "/vendors/%s/is_deliverable?";
    /**
     * The trailing "&" lets getReorderUrl append the area parameters without adding a separator.
     */
    private static final String URL_REORDER_LIST = "/orders/reorder?limit=%s&";
    /**
     * Starts with "&" because it is only appended after an existing query string.
     */
    private static final String URL_OFFSET = "&offset=%s";
    private static final String URL_VENDOR_METADATA = "/vendors/%s/metadata";
    private static final String URL_DEALS_LIST = "/discounts?%s";

    private static final String URL_VENDOR_REVIEWS = "/reviews?vendor_id=%s&limit=%s";

    private static final String URL_GET_CUSTOMER_GET_CREDIT_CARDS = "/payments/adyen/cards";

    private static final String URL_ADYEN_DELETE_CARD = "/payments/adyen/cards/%s";

    private static final String URL_ADYEN_PAY = "/payments/adyen/payment_one_click";

    private static final String URL_ADYEN_GUEST_PAY = "/payments/adyen/payment_one_click_guest";

    private static final String FACEBOOK_LOGIN = "/social-login";

    // Customer and order api
    private static final String URL_FORGOT_PASSWORD = "/customers/forgot_password/%1$s";
    private static final String URL_CHANGE_PASSWORD = "/customers/password";

    private static final String URL_REVIEW = "/reviews";
    private static final String URL_CALCULATE_CART = "/orders/calculate";
    private static final String URL_CREATE_ORDER = "order/create";
    private static final String URL_CUSTOMER_ADDRESSES3 = "/customers/addresses";
    private static final String URL_CREATE_GUEST = "/customers/create_guest";
    private static final String URL_POST_ORDER_GUEST = "/orders/guest_order";
    private static final String URL_CUSTOMER_ADDRESS_WITH_ID = "/customers/addresses/%s";
    private static final String URL_CUSTOMER = "/customers";
    private static final String URL_GET_ORDER = "order/get";
    private static final String URL_ORDER3 = "/orders";
    private static final String URL_GET_TRANSLATIONS = "/translations";

    // Group Ordering
    private static final String URL_GROUPORDER = "/group_orders";
    private static final String URL_GROUPORDER_REMOVE = "/%1$s/participants/%2$s";
    private static final String URL_GROUPORDER_ADD = "/%s/participants";
    private static final String URL_GROUPORDER_CART = "/%1$s/participants/%2$s/cart";
    private static final String URL_GROUPORDER_GET = "/%1$s/cart?owner_code=%2$s";

    private static final String URL_3D_SECURE = "/orders/%s/payment";

    public static String getTokenUrl() {
        return SharedPreferencesData.getCountryUrl() + URL_TOKEN;
    }

    public static String getWebAuthUrl() {
        return SharedPreferencesData.getCountryUrl() + URL_WEB_AUTH;
    }

    public static String getCountryConfigurationUrl() {
        return SharedPreferencesData.getCountryUrl() + URL_COUNTRY_CONFIGURATION;
    }

    public static String getCityListUrl() {
        return SharedPreferencesData.getCountryUrl() + URL_CITY_LIST;
    }

    /**
     * Appends "city_id=<id>". A URL whose last character is "&" gets the pair directly; any other
     * last character, "?" included, gets "&" first. An empty URL or a null city returns the input
     * unchanged, and the emptiness check also keeps substring from being called with index -1.
     */
    private static String addCityParam(String currentUrl, City city) {
        if (!TextUtils.isEmpty(currentUrl) && city != null) {
            String lastChar = currentUrl.substring(currentUrl.length() - 1);
            if ("&".equalsIgnoreCase(lastChar) && !"?".equalsIgnoreCase(lastChar))
                currentUrl += String.format(CITY_PARAM, city.getId() + "");
            else
                currentUrl += "&" + String.format(CITY_PARAM, city.getId() + "");
        }
        return currentUrl;
    }

    public static String getAreaByCityUrl(City city) {
        return SharedPreferencesData.getCountryUrl() + addCityParam(URL_AREA_BY_CITY, city);
    }

    /**
     * The postcode fills the name pair before the city filter is added, so postcode "N1" with city
     * 5 ends in "?name=N1&city_id=5".
     */
    public static String getAreaByPostCodeUrl(City city, String postcode) {
        return SharedPreferencesData.getCountryUrl()
                + addCityParam(String.format(URL_AREA_BY_POSTCODE, postcode), city);
    }

    /**
     * Builds the country URL, then the polygon geocoding query, then the city filter, then
     * "&area_id=N" only for a positive area id. Address "Main", city 7 and area 12 give
     * ".../addresses/geocoding?name=Main&include_extended_details=false&city_id=7&area_id=12";
     * area 0 leaves out the last pair.
     */
    public static String getAreaByPolygon(String address, City city, int areaId) {
        String addressRequest = SharedPreferencesData.getCountryUrl() +
                addCityParam(String.format(URL_AREA_BY_POLYGON, address), city);

        if (areaId > 0) {
            addressRequest += "&" + String.format(AREA_PARAM_TYPE_AREA, areaId);
        }
        return addressRequest;
    }

    public static String getAreaByPolygonDetails(String extendedDetailsId) {
        return SharedPreferencesData.getCountryUrl() + String
                .format(URL_AREA_BY_POLYGON_DETAILS, extendedDetailsId);
    }

    /**
     * Shared by getAreaParams and getAreaByPolygon.
     */
    private static final String AREA_PARAM_TYPE_AREA = "area_id=%s";

    /**
     * getAreaParams uses this whenever the id form is not selected, including before any
     * configuration is loaded.
     */
    private static final String AREA_PARAM_TYPE_POLYGON = "latitude=%1$s&longitude=%2$s";

    public static String getVendorsListUrl(Area area) {
        return SharedPreferencesData.getCountryUrl() + String.format(URL_VENDORS_LIST, getAreaParams(area));
    }

    public static String getDealsListUrl(Area area) {
        // Area parameters are placed the same way as in getVendorsListUrl, here after
        // "/discounts?".
        return SharedPreferencesData.getCountryUrl() + String.format(URL_DEALS_LIST, getAreaParams(area));
    }

    public static String getVendorsListMetaUrl(Area area) {
        return SharedPreferencesData.getCountryUrl() + String.format(URL_VENDORS_LIST_METADATA, getAreaParams(area));
    }

    /**
     * getAreaParams returns "" for a null area, and this check then avoids a dangling "&". Vendor
     * 42 with area id 3 ends in "...,cuisines&area_id=3".
     */
    public static String getVendorUrl(int id, Area area) {
        String areaUrl = getAreaParams(area);
        if (areaUrl != null && areaUrl.length() > 0)
            areaUrl = "&" + areaUrl;

        return SharedPreferencesData.getCountryUrl()
                + String.format(URL_VENDOR, id)
                + areaUrl;
    }

    public static String getValidateVendorArea(int vendorId, Area area) {
        return SharedPreferencesData.getCountryUrl()
                + String.format(URL_VENDOR_VALIDATE_AREA, vendorId) + getAreaParams(area);
    }

    public static String getVendorMetaUrl(int id) {
        return SharedPreferencesData.getCountryUrl()
                + String.format(URL_VENDOR_METADATA, id) ;
    }

    /**
     * Returns "" for a null area. The id form "area_id=<id>" is used only when the configuration
     * and its API configuration are both present and the location-polygons flag is false.
     * Otherwise, including before the configuration is loaded, the result is
     * "latitude=<lat>&longitude=<lng>". Area id 3 with polygons off gives "area_id=3".
     */
    private static String getAreaParams(Area area) {
        String areaParams = "";
        if (area != null) {
            boolean isIdNeeded = false;
            if (ConfigurationStore.getConfiguration() != null
                    && ConfigurationStore.getConfiguration().getApiConfiguration() != null
                    && !ConfigurationStore.getConfiguration().getApiConfiguration().isLocationPolygons()) {
                isIdNeeded = true;
            }

            if (isIdNeeded)
                areaParams = String.format(AREA_PARAM_TYPE_AREA, area.getId() + "");
            else
                areaParams = String.format(AREA_PARAM_TYPE_POLYGON, area.getLatitudeAsPrimitive() + "",
                        area.getLongitude() + "");
        }
        return areaParams;
    }

    /**
     * Puts the limit first, then the area parameters straight after the template's "&", then the
     * offset only when it is positive. Limit 10, area id 3 and offset 20 give
     * ".../orders/reorder?limit=10&area_id=3&offset=20"; an offset of 0 or below is left out.
     */
    public static String getReorderUrl(Area area, int offset, int limit) {
        String url = SharedPreferencesData.getCountryUrl() + String.format(URL_REORDER_LIST, limit) + getAreaParams(area);
        if (offset > 0)
            url += String.format(URL_OFFSET, offset);
        return url;
    }

    public static String getHelpPagesUrl() {
        return SharedPreferencesData.getCountryUrl()
                + URL_HELP_PAGES ;
    }

    /**
     * The email becomes the last path segment rather than a query value.
     */
    public static String getForgotPasswordUrl(String email) {
        return SharedPreferencesData.getCountryUrl() + String.format(URL_FORGOT_PASSWORD, email);
    }

    /**
     * Any non-zero offset, negative ones included, is appended, whereas getReorderUrl requires a
     * positive one. Vendor 42, limit 5 and offset 10 give
     * ".../reviews?vendor_id=42&limit=5&offset=10".
     */
    public static String getVendorReviewsUrl(int id, int limit, int offset) {
        String url = SharedPreferencesData.getCountryUrl() + String.format(URL_VENDOR_REVIEWS, id, limit);
        if (offset != 0)
            url += String.format(URL_OFFSET, offset);
        return url;
    }

    public static String getReviewsUrl() {
        return SharedPreferencesData.getCountryUrl() + URL_REVIEW;
    }

    public static String getCalculateCartUrl() {
        return SharedPreferencesData.getCountryUrl()
                + URL_CALCULATE_CART ;
    }

    public static String getCreateOrderUrl() {
        return SharedPreferencesData.getCountryUrl() + URL_CREATE_ORDER;
    }

    /**
     * The vendor filter is added only for a positive id; 0 or below returns the plain addresses
     * URL.
     */
    public static String getCustomerAddressesUrl3(int vendorId) {
        String url = SharedPreferencesData.getCountryUrl() + URL_CUSTOMER_ADDRESSES3;
        if(vendorId > 0)
            url += String.format("?vendor_id=%s", vendorId);
        return url;
    }

    public static String getCreateGuestUrl() {
        return SharedPreferencesData.getCountryUrl() + URL_CREATE_GUEST;
    }

    public static String getPostGuestOrderUtl() {
        return SharedPreferencesData.getCountryUrl() + URL_POST_ORDER_GUEST;
    }

    public static String getCustomerAddressUrlWithId(int addressId) {
        return SharedPreferencesData.getCountryUrl() + String.format(URL_CUSTOMER_ADDRESS_WITH_ID, addressId);
    }

    public static String getCustomerUrl() {
        return SharedPreferencesData.getCountryUrl() + URL_CUSTOMER;
    }

    public static String getChangePasswordUrl() {
        return SharedPreferencesData.getCountryUrl() + URL_CHANGE_PASSWORD;
    }

    public static String getGetOrderUrl() {
        return SharedPreferencesData.getCountryUrl() + URL_GET_ORDER;
    }

    public static String getOrderUrl() {
        return SharedPreferencesData.getCountryUrl()
                + URL_ORDER3;
    }

    public static String getTranslationsUrl() {
        return SharedPreferencesData.getCountryUrl()
                + URL_GET_TRANSLATIONS;
    }

    public static String getCustomerGetCreditCardsUrl() {
        return SharedPreferencesData.getCountryUrl() + URL_GET_CUSTOMER_GET_CREDIT_CARDS;
    }

    public static String get3DSecureUrl(String orderId) {
        return SharedPreferencesData.getCountryUrl() + String.format(URL_3D_SECURE, orderId);
    }

    public static String getAdyenPayUrl() {
        return SharedPreferencesData.getCountryUrl() + URL_ADYEN_PAY;
    }

    public static String getAdyenGuestPayUrl() {
        return SharedPreferencesData.getCountryUrl() + URL_ADYEN_GUEST_PAY;
    }

    /**
     * The long id becomes the last path segment, e.g. ".../payments/adyen/cards/987".
     */
    public static String getAdyenDeleteUrl(long cardId) {
        return SharedPreferencesData.getCountryUrl() + String.format(URL_ADYEN_DELETE_CARD, cardId);
    }

    /**
     * isAreaCountry selects the areas endpoint, otherwise the addresses one. Both pass the doubles
     * through %s, which uses Double.toString, so 52.52 is written with a dot whatever the default
     * locale.
     */
    public static String getReverseGeocodingUrl(double latitude, double longitude, boolean isAreaCountry) {
        String requestUrl;
        if (isAreaCountry) {
            requestUrl = String.format(URL_AREA_REVERSE_GEOCODING, latitude, longitude);
        } else {
            requestUrl = String.format(URL_POLYGON_REVERSE_GEOCODING, latitude, longitude);
        }
        return SharedPreferencesData.getCountryUrl() + requestUrl;
    }

    /**
     * Base URL for the participant and cart URLs below, which append to it.
     */
    public static String getGroupOrderUrl() {
        return SharedPreferencesData.getCountryUrl() + URL_GROUPORDER;
    }

    /**
     * Group "abc" and user "u1" give ".../group_orders/abc/participants/u1".
     */
    public static String getDeleteParticipant(String groupCode, String userCode) {
        String url = getGroupOrderUrl() + String.format(URL_GROUPORDER_REMOVE, groupCode, userCode);
        return url;
    }

    public static String getAddParticipantUrl(String groupCode) {
        String url = getGroupOrderUrl() + String.format(URL_GROUPORDER_ADD, groupCode);
        return url;
    }

    /**
     * Same participant path as getDeleteParticipant with "/cart" added, e.g.
     * ".../group_orders/abc/participants/u1/cart".
     */
    public static String getJoinGroupOrderUrl(String groupCode, String userCode) {
        String url = getGroupOrderUrl() + String.format(URL_GROUPORDER_CART, groupCode, userCode);
        return url;
    }

    /**
     * Group "abc" and owner "o9" give ".../group_orders/abc/cart?owner_code=o9".
     */
    public static String getGroupOrdersUrl(String groupCode, String ownerCode) {
        String url = getGroupOrderUrl() + String.format(URL_GROUPORDER_GET, groupCode, ownerCode);
        return url;
    }

    public static String getFacebookLogin() {
        return SharedPreferencesData.getCountryUrl() + FACEBOOK_LOGIN;
    }
}
