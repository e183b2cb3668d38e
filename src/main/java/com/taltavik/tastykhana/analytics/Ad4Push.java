package com.taltavik.tastykhana.analytics;

import android.os.Bundle;

import com.ad4screen.sdk.analytics.Cart;
import com.ad4screen.sdk.analytics.Item;
import com.ad4screen.sdk.analytics.Purchase;
import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.checkout.VendorCartProductResult;
import com.taltavik.tastykhana.data.models.checkout.VendorCartResult;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.DeviceUtils;
import com.taltavik.tastykhana.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Thin static wrappers over the A4S client. Profile fields go through updateDeviceInfo and events
 * through trackEvent with fixed numeric ids. Every bundle starts from prepareBundle, so the
 * advertising id goes along with each profile update.
 */
public class Ad4Push {

    /**
     * Adds "gps_adid" only when an advertising id is available. Otherwise the bundle starts empty
     * rather than holding a null value.
     */
    private static Bundle prepareBundle() {
        Bundle bundle = new Bundle();
        if (DeviceUtils.getAdevertisingId() != null) {
            bundle.putString("gps_adid", DeviceUtils.getAdevertisingId());
        }
        return bundle;
    }

    /**
     * Updates A4S with the city selected
     *
     * @param cityName Name of city
     */
    public static void trackCity(String cityName) {
        Bundle bundle = prepareBundle();
        bundle.putString("City", cityName);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * Track address
     * @param addressName Address name
     */
    public static void trackAddress(String addressName){
        Bundle bundle = prepareBundle();
        bundle.putString("Address", addressName);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }


    /**
     * Updates A4S with current country selected
     *
     * @param countryCode    Selected Country code
     * @param languageCode   Selected Language Code
     */
    public static void trackCountry(String countryCode, String languageCode) {

        Bundle bundle = prepareBundle();
        bundle.putString("ShopCountry", countryCode);
        bundle.putString("ShopLanguage", languageCode);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * Updates A4S with Customer First Name
     *
     * @param name Person's first name
     */
    public static void trackFirstName(String name) {

        Bundle bundle = prepareBundle();
        bundle.putString("FirstName", name);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * Updates A4S with user id
     *
     * @param userId unique identifier of the user
     */
    public static void trackUserId(final String userId) {

        Bundle bundle = prepareBundle();
        // The country code is prefixed so the same numeric id in two countries gives two distinct
        // users, e.g. country "XX" and id 42 give "XX_42".
        bundle.putString("UserID", SharedPreferencesData.getCountryCode() + "_" + userId);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * Records user id, prefixed with the country code, as an event
     *
     * @param userId unique identifier of the user
     */
    public static void trackUserIdEvent(final String userId) {
        // Sends the same "<country>_<id>" value as trackUserId, but as event 1001 in "user_id=..."
        // form instead of as a profile field.
        FoodpandaApplication.getA4S().trackEvent(1001L, "user_id=" + SharedPreferencesData.getCountryCode() + "_" + userId);
    }

    /**
     * Marks the registration status as started
     */
    public static void trackOnRegistrationStart() {

        Bundle bundle = prepareBundle();
        bundle.putString("RegistrationStatus", "started");
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * Marks the registration status as done and tracks the registration event
     */
    public static void trackRegistrationDone() {

        // The status field is updated before event 10 is sent. Event 10 carries an empty payload.
        Bundle bundle = prepareBundle();
        bundle.putString("RegistrationStatus", "done");
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
        FoodpandaApplication.getA4S().trackEvent(10L, "");
    }

    /**
     * Marks the order status as initiated
     */
    public static void trackOrderStarted() {

        Bundle bundle = prepareBundle();
        bundle.putString("OrderStatus", "initiated");
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }


    /**
     * Marks the order status as done
     */
    public static void trackOrderDone() {

        Bundle bundle = prepareBundle();
        bundle.putString("OrderStatus", "done");
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * Updates Custom Field User Type Customer
     */
    public static void trackFirstOrder() {

        // Shares the "Type" field with trackProspect. Whichever is called last wins.
        Bundle bundle = prepareBundle();
        bundle.putString("Type", "Customer");
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * Tracks a purchase of the products in the cart
     *
     * @param cartResult     vendor cart results
     * @param orderCode      purchase identifier
     * @param amountToBePaid total amount of the purchase
     */
    public static void trackCheckout(VendorCartResult cartResult, String orderCode, double amountToBePaid) {

        CountryLocalData countryLocalData = ConfigurationStore.getConfiguration();
        // Nothing is sent when the configuration is missing or the cart is null or empty. A
        // purchase with no items is never reported.
        if (countryLocalData != null && cartResult != null && cartResult.getProducts() != null && ((cartResult.getProducts().size() > 0))) {

            Item[] mItem = new Item[cartResult.getProducts().size()];

            int i = 0;
            // A single currency, taken from the stored country code, is used for every item and
            // for the purchase total.
            String currencyCode = Utils.getCurrencyCode(SharedPreferencesData.getCountryCode());
            for (VendorCartProductResult mVendorCartProductResult : cartResult.getProducts()) {

                // Skipping non-positive quantities keeps the unit price division below from
                // dividing by zero or giving negative prices.
                if (mVendorCartProductResult.getQuantity() <= 0) continue;

                String productName = mVendorCartProductResult.getName();
                if (productName == null) {
                    productName = "";
                }
                // The unit price is derived from the line total, e.g. a total of 300.0 with
                // quantity 3 gives 100.0 per item. The variation id is sent as a string.
                Item items = new Item(mVendorCartProductResult.getProductVariationId() + "", "Product", productName, currencyCode, mVendorCartProductResult.getTotalPrice() / mVendorCartProductResult.getQuantity(), mVendorCartProductResult.getQuantity());
                mItem[i] = items;
                i++;
            }

            // Any exception from building or sending the purchase is dropped here, so checkout
            // callers never see one.
            try {
                // The amount passed in is reported as the purchase total as given. It is not
                // recomputed from the items.
                Purchase purchase = new Purchase(orderCode, currencyCode, amountToBePaid, mItem);

                FoodpandaApplication.getA4S().trackPurchase(purchase);
            } catch (Exception e) {

            }

        }
    }


    /**
     * To track when user adds product to basket
     */
    public static void trackAddTobasket(int productId, String productTitle, String vendorName, double price, int quantity) {

        String currencyCode = Utils.getCurrencyCode(SharedPreferencesData.getCountryCode());
        Item item = null;
        // Both the title and the vendor name must be non-null, otherwise nothing is tracked. Note
        // that the vendor name fills the third Item argument, the slot trackCheckout uses for the
        // product name.
        if (productTitle != null && vendorName != null) {
            item = new Item(productId + "", productTitle, vendorName, currencyCode, price, quantity);
        }

        // The cart is identified by the shared ShoppingCart hash, so every add in one cart session
        // is grouped under it.
        if (item != null)
            FoodpandaApplication.getA4S().trackAddToCart(new Cart(ShoppingCart.mCartHash, item));
    }

    /**
     * Function to update number of orders done by user
     *
     * @param totalOrders total orders done by user
     */
    public static void trackNumberOfOrders(int totalOrders) {
        Bundle bundle = prepareBundle();
        bundle.putInt("Orders", totalOrders);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * Updating last search value
     *
     * @param searchTag search
     */
    public static void trackLastAbandondedSearch(String searchTag) {
        Bundle bundle = prepareBundle();
        bundle.putString("LastAbandondedSearch", searchTag);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * last abandoned product link
     *
     * @param productTag productTag
     */
    public static void trackLastAbandondedDishLink(String productTag) {
        Bundle bundle = prepareBundle();
        bundle.putString("LastAbandondedDishLink", productTag);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * last abandoned menu category link
     *
     * @param menuCategoryTag menu category tag
     */
    public static void trackLastAbandondedMenuCategoryLink(String menuCategoryTag) {
        Bundle bundle = prepareBundle();
        bundle.putString("LastAbandondedMenuCategoryLink", menuCategoryTag);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * last abandoned vendor link
     *
     * @param vendorTag vendorTag
     */
    public static void trackLastAbandondedVendorLink(String vendorTag) {
        Bundle bundle = prepareBundle();
        bundle.putString("LastAbandondedVendorLink", vendorTag);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * last abandoned menu link
     *
     * @param menuTag last menu tag
     */
    public static void trackLastAbandondedMenuLink(String menuTag) {
        Bundle bundle = prepareBundle();
        bundle.putString("LastAbandondedMenuLink", menuTag);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * last abandoned vendor name
     *
     * @param vendorName vendorName
     */
    public static void trackLastAbandondedVendorName(String vendorName) {
        Bundle bundle = prepareBundle();
        bundle.putString("LastAbandondedVendorName", vendorName);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * last abandoned menu category name
     *
     * @param menuCategoryName menuCategoryName
     */
    public static void trackLastAbandondedMenuCategoryName(String menuCategoryName) {
        Bundle bundle = prepareBundle();
        bundle.putString("LastAbandondedMenuCategoryName", menuCategoryName);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * last abandoned dish name
     *
     * @param productName productName
     */
    public static void trackLastAbandondedDishName(String productName) {
        Bundle bundle = prepareBundle();
        bundle.putString("LastAbandondedDishName", productName);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * last abandoned menu name
     *
     * @param menuName menuName
     */
    public static void trackLastAbandondedMenuName(String menuName) {
        Bundle bundle = prepareBundle();
        bundle.putString("LastAbandondedMenuName", menuName);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * track customer as prospect
     */

    public static void trackProspect() {
        // Overwrites the same "Type" field that trackFirstOrder sets to "Customer".
        Bundle bundle = prepareBundle();
        bundle.putString("Type", "Prospect");
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * track last order date in the format yyyy-MM-dd HH:mm:ss zzz
     */
    public static void trackLastOrderDate() {

        Bundle bundle = prepareBundle();
        String dateTime = getDateTime();
        bundle.putString("LastOrderDate", dateTime);
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * function to get date and time
     *
     * @return date time string
     */

    private static String getDateTime() {
        // The English locale keeps digits and zone names stable whatever the device language is.
        // The time zone is the device default, e.g. "2020-01-31 18:05:09 GMT".
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss zzz", Locale.ENGLISH);
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * track rating as proceeded
     */
    public static void trackUserRatedApp() {
        Bundle bundle = prepareBundle();
        bundle.putString("PollRating", "proceeded");
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * track rating as cancelled
     */
    public static void trackUserNotRatedApp() {
        Bundle bundle = prepareBundle();
        bundle.putString("PollRating", "cancelled");
        FoodpandaApplication.getA4S().updateDeviceInfo(bundle);
    }

    /**
     * Tracks a search event with its tag
     *
     * @param searchTag search tag
     */
    public static void trackSearch(String searchTag) {
        FoodpandaApplication.getA4S().trackEvent(1003L, searchTag);
    }

    /**
     * Track When Vendor tab is opened for a Vendor
     *
     * @param vendorTag Vendor Details tag
     */
    public static void trackVendorOpen(String vendorTag) {
        FoodpandaApplication.getA4S().trackEvent(1008L, vendorTag);
    }

    /**
     * Track when Menu is opened
     *
     * @param menuTag Menu Tag
     */
    public static void trackMenuOpened(String menuTag) {

        FoodpandaApplication.getA4S().trackEvent(1005L, menuTag);
    }

    /**
     * Track when Menu Category is opened
     *
     * @param menuCategoryTag MenuCategory Tag
     */
    public static void trackMenuCategoryOpened(String menuCategoryTag) {

        FoodpandaApplication.getA4S().trackEvent(1006L, menuCategoryTag);
    }

    /**
     * Track when Dish is opened
     *
     * @param productTag Product Tag
     */
    public static void trackProductOpened(String productTag) {

        FoodpandaApplication.getA4S().trackEvent(1007L, productTag);
    }

    /**
     * Track the first two vendors of a list together with the location
     *
     * @param vendorLists List of vendor returned
     */
    public static void trackRestaurants(ArrayList<Vendor> vendorLists) {

        // Payload form: "vendor_1_id=12;vendor_1_name=A;vendor_2_id=34;vendor_2_name=B;" followed
        // by the location string. A list with fewer than two vendors gives fewer pairs. An empty
        // list gives only the location.
        String data = "";
        int i = 1;
        for (Vendor vendor : vendorLists) {

            data = data + "vendor_" + i + "_id=" + vendor.getId() + ";";
            data = data + "vendor_" + i + "_name=" + vendor.getName() + ";";
            // The check runs after appending, so at most two vendors are written.
            if (i == 2) break;
            i++;
        }

        data = data + getLocationString();
        FoodpandaApplication.getA4S().trackEvent(1009L, data);

    }

    /**
     * Get the location string, lat/long if set, otherwise area id
     *
     * @return string containing lat lon or area id configuration - (long=55.0;lat=25.0) or area_id=1
     */
    private static String getLocationString() {

        String endString = "";
        CountryLocalData localData = ConfigurationStore.getConfiguration();
        // With no configuration or no selected area, an empty string is appended to the event.
        if (localData == null || localData.getSelectedArea() == null) return endString;

        if (localData.getSelectedArea().getAreaId() != 0) {
            endString = "area_id=" + localData.getSelectedArea().getAreaId();
        }

        // Coordinates take precedence over the area id: when either one is non-zero, this replaces
        // "area_id=...". A point at exactly 0,0 counts as unset.
        if (localData.getSelectedArea().getLatitudeAsPrimitive() != 0 || localData.getSelectedArea().getLongitudeAsPrimitive() != 0) {
            endString = "(long=" + localData.getSelectedArea().getLongitudeAsPrimitive() + ";lat=" + localData.getSelectedArea().getLatitudeAsPrimitive() + ")";
        }

        return endString;

    }

}
