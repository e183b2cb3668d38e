/*
 * Holds the string constants used as analytics event names and as parameter keys for tracking
 * calls, such as the `Login`, `Logout`, `Signup`, `AddToCart`, `RemoveFormCart` and `Customer`
 * events that `TrackingMaster` sends through `AdjustTrackingManager.sendEvent` and `cartEvent`.
 * The class has no methods or state, only public static final strings, so callers read the values
 * directly and a changed value changes every event or key that refers to it. The values are what
 * leaves the app, not the constant names, so two constants with the same value produce identical
 * keys and cannot be told apart downstream.
 */
package com.taltavik.tastykhana.analytics;

public class TrackingKeys {
	public static final String EVENT_SIGNUP = "Signup";
	public static final String EVENT_LOGIN = "Login";
	public static final String EVENT_LOGOUT = "Logout";
	public static final String EVENT_LAUNCH = "Launch";
	public static final String EVENT_ADD_TO_CART = "AddToCart";
	/**
	 * The value sent for cart removals is exactly `RemoveFormCart`, as written here; editing it
	 * changes the event name recorded for every removal sent through `trackRemovedFromCart`.
	 */
	public static final String EVENT_REMOVE_FROM_CART = "RemoveFormCart";
	public static final String EVENT_SALE = "Sale";
	public static final String EVENT_CUSTOMER = "Customer";
	public static final String EVENT_VOUCHER_CHECKOUT = "VoucherCheckout";
	public static final String EVENT_VOUCHER_ACCEPTED = "VoucherAccepted";
	public static final String EVENT_VOUCHER_REJECTED = "VoucherRejected";


	/**
	 * The `TRACK_PARAM_` keys below are lower-case snake_case strings; several differ from their
	 * constant names, for example `TRACK_PARAM_MANUFACTURE` is `device_manufacturer`.
	 */
	public static final String TRACK_PARAM_MANUFACTURE = "device_manufacturer";
	public static final String TRACK_PARAM_MODEL = "device_model";
	public static final String TRACK_PARAM_DISPLAY = "display_size";
	public static final String TRACK_PARAM_DEVICE = "device";
	public static final String TRACK_PARAM_IMEI = "imei";
	public static final String TRACK_PARAM_APP_VERSION = "app_version";
	public static final String TRACK_PARAM_VOUCHER = "voucher";
	public static final String TRACK_PARAM_REJECTION = "rejection";
	public static final String TRACK_PARAM_CODE = "code";
	/**
	 * Has the same value, `dish_id`, as `TRACK_DISH_ID`, so either constant yields the same key.
	 */
	public static final String TRACK_PARAM_DISH = "dish_id";
	public static final String TRACK_PARAM_ID = "id";
	public static final String TRACK_PARAM_USER_ID = "user_id";
	public static final String TRACK_PARAM_CITY = "city";
	public static final String TRACK_PARAM_LNG = "longitude";
	public static final String TRACK_PARAM_LAT = "latitude";
	public static final String TRACK_PARAM_AREA_NAME = "area_name";
	public static final String TRACK_PARAM_AREA_ID = "area_id";
	public static final String TRACK_PARAM_CITY_ID = "city_id";
	/**
	 * The key sent is `zip_code`, not a name based on postcode.
	 */
	public static final String TRACK_PARAM_POSTCODE = "zip_code";
	public static final String TRACK_PARAM_VENDOR_ID = "vendor_id";
	public static final String TRACK_PARAM_DISH_IDS = "dish_ids";
	public static final String TRACK_PARAM_SEARCH_QUERY = "search_query";
	public static final String TRACK_PARAM_TYPE = "type";
	public static final String TRACK_PARAM_PAYMENT = "payment";
	public static final String TRACK_PARAM_GUEST = "guest_sale";
	/**
	 * The key sent is `shop_country`, not plain `country`.
	 */
	public static final String TRACK_PARAM_COUNTRY = "shop_country";
	public static final String TRACK_PARAM_DURATION = "duration";
	public static final String TRACK_PARAM_QUANTITY = "quantity";
	public static final String TRACK_PARAM_PRICE = "price";
	public static final String TRACK_PARAM_VALUE = "value";
	public static final String TRACK_PARAM_CURRENCY = "currency";
	public static final String TRACK_PARAM_TRANSACTION_ID = "transaction_id";
	/**
	 * Shares the value `payment_method` with `TRACK_PAYMENT_METHOD`; both write the same key.
	 */
	public static final String TRACK_RESTAURANT_PAYMENT_METHODS = "payment_method";
	public static final String TRACK_RESTAURANT_REVIEWS = "restaurant_reviews";
	public static final String TRACK_RESTAURANT_AVG_RATING = "avg_restaurant_rating";
	public static final String TRACK_DEAL_ID = "deal_id";
	public static final String TRACK_DEAL_TYPE = "discount_type";
	public static final String TRACK_DEAL_AMOUNT = "discount_amount";
	public static final String TRACK_DEAL_MIN_ORDER_VALUE = "min_order_value";
	public static final String TRACK_CHAIN_ID = "chain_id";
	public static final String TRACK_DEAL_DESCRIPTION = "deal_description";
	public static final String TRACK_DEAL_DESTINATION = "deal_destination";
	public static final String TRACK_DEAL_DESTINATION_ID = "destination_id";
	public static final String TRACK_LANGUAGE = "language";
	public static final String TRACK_RESTAURANTS_AMOUNT = "amount_restaurants";
	public static final String TRACK_RESTAURANT_NAME = "restaurant_name";
	public static final String TRACK_RESTAURANT_NAMES = "restaurant_names";
	public static final String TRACK_RESTAURANT_ID = "restaurant_id";
	public static final String TRACK_RESTAURANT_IDS = "restaurant_ids";
	/**
	 * The values are spelled `cuisine_names` and `cuisine_ids` even though the constant names
	 * differ in spelling.
	 */
	public static final String TRACK_RESTAURANTS_CUSINES = "cuisine_names";
	public static final String TRACK_RESTAURANTS_CUSINES_IDS = "cuisine_ids";
	public static final String TRACK_MENU_CATEGORIES_IDS = "menu_category_ids";
	public static final String TRACK_PAYMENT_METHOD = "payment_method";
	public static final String TRACK_NEW_CUSTOMER = "new_customer";
	public static final String TRACK_PRODUCTS = "products";
	/**
	 * `TRACK_TRANSACTIONS` and `TRACK_SESSIONS` map to keys prefixed with `amount_`, unlike their
	 * constant names.
	 */
	public static final String TRACK_TRANSACTIONS = "amount_transactions";
	public static final String TRACK_SESSIONS = "amount_sessions";
	public static final String TRACK_DISH_NAME = "dish_name";
	public static final String TRACK_DISH_ID = "dish_id";
	public static final String TRACK_CHAIN_NAME = "chain_name";
	public static final String TRACK_MENU_CATEGORIES = "menu_category_names";
	public static final String TRACK_TRANSACTION_TOTAL = "transaction_total";

}
