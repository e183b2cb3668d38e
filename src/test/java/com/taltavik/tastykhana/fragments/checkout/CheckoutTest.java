/*
 * Drives checkout end to end under Robolectric: each test opens the home screen, picks a
 * restaurant, quick-adds menu items, opens the basket and walks its pages with the shared step
 * helpers. After each step it reads back both the rendered text and what app.server recorded:
 * customers, orders, group orders and the request log. idleUntil waits, under a label, until a
 * condition holds, so asynchronous answers can render before anything is asserted. Prices in the
 * assertions follow one pattern: subtotal, plus a Rs. 60 delivery fee, plus 16% VAT on the
 * subtotal. The private helpers at the end find dialog fragments, send voucher codes and pick out
 * the tracked sale event.
 */
package com.taltavik.tastykhana.fragments.checkout;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.CheckoutSteps.*;
import static com.taltavik.tastykhana.testing.UserSteps.addressBookAfterColdStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.adjust.sdk.Adjust;
import com.google.gson.JsonObject;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.testing.AppTestRule;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    /**
     * JUnit builds a new instance, and so a new rule, for each test method. app.server is read for
     * recorded requests and, in the first test, locked to hold back its answers.
     */
    @Rule public AppTestRule app = new AppTestRule();

    /** Home, restaurant, basket pages, guest details, cash: the order, the thank-you screen and the sale in EUR. */
    @Test
    public void guestCashOrderReachesThankYouAndTracksTheSale() throws Exception {
        // The count taken here lets saleEvent skip every event recorded before this test, since
        // Adjust.getEvents() keeps growing across tests.
        int eventsBefore = Adjust.getEvents().size(); // earlier tests' orders had the same codes
        FragmentActivity home = homeWithRestaurants();
        // Drinks is the menu section opened. Two Mint Margaritas and one Soft drink are added,
        // which gives the lines checked below.
        RestaurantActivity rest = openRestaurant(home, "Karachi Biryani House", "Drinks");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Soft drink");
        NewBasketFragment basket = openBasket(rest);
        View page = basket.getView();
        // Worked total: two margaritas at Rs. 180 make Rs. 360, and a Rs. 90 soft drink brings the
        // subtotal to Rs. 450. 16% VAT on 450 is Rs. 72, and 450 + 60 delivery + 72 = Rs. 582. The
        // wait is needed because the figures come from the calculation answer.
        idleUntil("the calculated total", () -> texts(page).contains("VAT (16%)\nRs. 72\nTotal\nRs. 582"));
        // The first argument is the assertion message, so a failure prints all the text on the
        // page.
        assertTrue(texts(page), texts(page).contains("Your order\nEdit order\n2 x \nMint Margarita (Glass)\nRs. 360"));
        assertTrue(texts(page), texts(page).contains("Subtotal\nRs. 450\nDelivery fee\nRs. 60"));
        ((EditText) page.findViewById(R.id.additionalComments)).setText("No ice");
        // The comment and this option both end up in one customer_comment string, joined by " //
        // ", as asserted after the order is sent.
        page.findViewById(R.id.checkBoxReplaceLayout).performClick();

        // Two presses of the next button lead to the details form, which guestDetails fills with
        // the guest e-mail.
        tapNext(basket);
        tapNext(basket);
        guestDetails(basket, "sara@example.com");
        // After the details are filled, the button reads Order now, so the next press places the
        // order.
        assertEquals("Order now", texts(page.findViewById(R.id.nextButton)).trim());
        // With two earlier orders stored, this order becomes the third, and that is what makes
        // home show the rate-app dialog at the end.
        SharedPreferencesData.saveInt("number_of_orders", 2);
        // Order now tapped while the voucher is still being checked: the order follows the calculation.
        // The stand-in answers under its own lock, so holding it keeps that calculation in flight.
        synchronized (app.server) {
            // Inside the block the voucher check is sent but cannot finish. So the progress bar is
            // still shown, and pressing next only gives the Please wait toast.
            EditText voucher = (EditText) page.findViewById(R.id.editTextVoucherCode);
            voucher.setText("FREEDEL");
            // Enter on key up with FLAG_EDITOR_ACTION acts like the keyboard's action key, which
            // starts the voucher check shown by the progress bar.
            voucher.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0, KeyEvent.FLAG_EDITOR_ACTION));
            assertEquals(View.VISIBLE, page.findViewById(R.id.progressBarVoucher).getVisibility());
            tapNext(basket);
            assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
        }

        // Leaving the block frees the server. The calculation with FREEDEL then answers and the
        // pending order goes out.
        idleUntil("the thank-you screen", () -> screen(rest).contains("Thank you!"));
        assertTrue(screen(rest), screen(rest).contains("Your order from Karachi Biryani House will arrive in about 35 minutes."));
        // The last customer created under the country code pk is the guest made for this order.
        JsonObject guest = app.server.customers("pk").get(app.server.customers("pk").size() - 1);
        assertEquals("sara@example.com", guest.get("email").getAsString());
        JsonObject order = last(app.server.orders("pk"));
        assertEquals("cod", order.get("payment_type").getAsString());
        // FREEDEL removes the Rs. 60 delivery fee: 582 - 60 = 522, within a 0.5 tolerance for the
        // double.
        assertEquals(522, order.get("total_value").getAsDouble(), 0.5);
        List<JsonObject> placed = app.server.calls("POST", "/orders/guest_order");
        // Exactly one guest order is posted, even though the order was asked for before the
        // voucher answer came back.
        assertEquals(1, placed.size());
        assertEquals("No ice // Replace unavailable dishes with a similar one",
                placed.get(0).getAsJsonObject("body").get("customer_comment").getAsString());

        // The sale is tracked in EUR once the stand-in's rate service answers.
        String code = order.get("code").getAsString();
        // The event is matched by order code among the events added since eventsBefore, and it
        // must carry revenue_cents. The wait covers the /rates answer the conversion depends on.
        idleUntil("the sale event", () -> saleEvent(code, eventsBefore) != null);
        // Worked revenue: 522 PKR at 0.0033 EUR per PKR is about 1.72 EUR, so about 172 cents,
        // with one cent of tolerance.
        assertEquals(522 * 0.0033 * 100, Double.parseDouble(saleEvent(code, eventsBefore).get("revenue_cents")), 1);
        // A single rates request shows the conversion was fetched once in this test.
        assertEquals(1, app.server.calls("GET", "/rates").size());
        assertTrue(app.server.calls("GET", "/rates").get(0).get("query").getAsString().contains("from=PKR&to=EUR"));

        // Leaving the thank-you screen closes the restaurant; a third order asks home for a rating.
        rest.findViewById(R.id.backArrow).performClick();
        // isDestroyed is polled because finishing the activity completes only after the main
        // thread runs.
        idleUntil("the restaurant to close", rest::isDestroyed);
        // The rating request appears on the home activity's fragment manager once the restaurant
        // is gone.
        idleUntil("the rate-app dialog", () -> home.getSupportFragmentManager().findFragmentByTag("rate_app_dialog") != null);
    }

    /** Under the minimum, editing quantities, deleting, pickup and vouchers: what the basket shows and recalculates. */
    @Test
    public void basketRulesMinimumEditsPickupAndVouchers() {
        RestaurantActivity rest = openRestaurant(homeWithRestaurants(), "Karachi Biryani House", "Drinks");
        quickAdd(rest, "Soft drink");
        quickAdd(rest, "Mint Margarita");
        NewBasketFragment basket = openBasket(rest);
        View page = basket.getView();
        // Worked total: a Rs. 90 soft drink and a Rs. 180 margarita make a Rs. 270 subtotal. 16%
        // VAT is 43.2, shown as Rs. 43, so 270 + 60 + 43 = Rs. 373.
        idleUntil("the calculation", () -> texts(page).contains("Total\nRs. 373"));
        // Being Rs. 130 short puts the minimum order at Rs. 400, which is compared with the Rs.
        // 270 subtotal.
        assertTrue(texts(page), texts(page).contains("Add Rs. 130 more to reach the minimum order"));

        // Below the minimum the order is refused before anything is sent.
        tapNext(basket);
        tapNext(basket);
        guestDetails(basket, "sara@example.com");
        // This third press would place the order. It is refused in the app, so the toast repeats
        // the shortfall and no guest customer is created on the server.
        tapNext(basket);
        assertEquals("Add Rs. 130 more to reach the minimum order", ShadowToast.getTextOfLatestToast());
        assertTrue(app.server.calls("POST", "/customers/create_guest").isEmpty());
        // Three back presses undo the three forward steps, so the basket lines are shown again.
        rest.onBackPressed();
        rest.onBackPressed();
        rest.onBackPressed();

        // A basket line opens its product details; three drinks come back.
        childWithText(page.findViewById(R.id.basketProductsLayout), "Soft drink").performClick();
        // next(rest) gives the activity started from the restaurant, here the product details
        // screen.
        Activity details = next(rest);
        idleUntil("the product details", () -> screen(details).contains("Soft drink"));
        // Two plus presses on top of one can make three cans, Rs. 270 at Rs. 90 each, as the wait
        // below expects.
        details.findViewById(R.id.plusButton).performClick();
        details.findViewById(R.id.plusButton).performClick();
        details.findViewById(R.id.addToCartButton).performClick();
        // returnResult hands the details screen's result back to rest, and the basket redraws its
        // line from it.
        returnResult(details, rest);
        idleUntil("three drinks", () -> texts(page).contains("3 x \nSoft drink (Can)\nRs. 270"));

        // Edit mode: five soft drinks, the margarita deleted.
        page.findViewById(R.id.editOrder).performClick();
        // Edit mode turns the next button into Done, and the lines get editable quantities and
        // delete buttons.
        assertEquals("Done", texts(page.findViewById(R.id.nextButton)).trim());
        View drink = childWithText(page.findViewById(R.id.basketProductsLayout), "Soft drink");
        ((EditText) drink.findViewById(R.id.quantityEditText)).setText("5");
        childWithText(page.findViewById(R.id.basketProductsLayout), "Mint Margarita")
                .findViewById(R.id.deleteProduct).performClick();
        tapNext(basket);
        // Worked total: five cans at Rs. 90 give a Rs. 450 subtotal, so the total is again Rs.
        // 582, and the Rs. 400 minimum is now met.
        idleUntil("the new total", () -> texts(page).contains("Total\nRs. 582"));
        assertFalse(texts(page), texts(page).contains("Mint Margarita"));
        assertFalse(texts(page), texts(page).contains("more to reach the minimum"));
        assertTrue(texts(page), texts(page).contains("5 x \nSoft drink (Can)\nRs. 450"));

        // Pickup drops the delivery fee.
        tapNext(basket);
        // Choosing pickup sends a new calculation with expedition_type pickup. Without the fee the
        // total is 450 + 72 = Rs. 522.
        page.findViewById(R.id.pickupView).performClick();
        idleUntil("the pickup total", () -> texts(page).contains("Total\nRs. 522"));
        assertEquals("pickup", last(app.server.calls("POST", "/orders/calculate")).getAsJsonObject("body").get("expedition_type").getAsString());

        // Vouchers: expired, below its minimum, then one that applies.
        tapNext(basket);
        tapNext(basket);
        EditText voucher = (EditText) page.findViewById(R.id.editTextVoucherCode);
        View voucherView = page.findViewById(R.id.voucherView);
        // OLD20 is refused as expired. The message is read from voucherView only.
        enterVoucher(voucher, "OLD20");
        idleUntil("the expired voucher", () -> texts(voucherView).contains("The voucher OLD20 has expired"));
        enterVoucher(voucher, "KHANA10");
        // KHANA10 needs Rs. 800 of spend, more than the Rs. 450 subtotal, so it is not applied and
        // the total stays Rs. 522.
        idleUntil("the voucher minimum", () -> texts(voucherView).contains("Spend at least Rs. 800 to use the voucher KHANA10"));
        assertTrue(texts(page), texts(page).contains("Total\nRs. 522"));
        // Two back presses return to the delivery method choice. Choosing delivery brings back the
        // Rs. 60 fee before FREEDEL is tried.
        rest.onBackPressed();
        rest.onBackPressed();
        page.findViewById(R.id.deliverView).performClick();
        tapNext(basket);
        tapNext(basket);
        enterVoucher((EditText) page.findViewById(R.id.editTextVoucherCode), "FREEDEL");
        // With delivery chosen, FREEDEL cancels the fee, so the total is again 582 - 60 = Rs. 522.
        // startsWith checks that the voucher notice is the first text on the page.
        idleUntil("the applied voucher", () -> texts(page).startsWith("Voucher applied\nTotal\nRs. 522"));
        String shown = texts(page.findViewById(R.id.voucherView));
        assertTrue(shown, shown.contains("FREEDEL\nFree delivery"));

        // The stored vouchers: picking one puts its code in the field and checks it.
        page.findViewById(R.id.buttonVouchers).performClick();
        // A short idle lets the voucher list dialog attach before its fragments are searched.
        idleFor(100);
        ListView vouchers = null;
        // The list sits in a dialog fragment nested under PaymentSelectionFragment, two child
        // managers down. The last such fragment with a view supplies the ListView.
        for (android.support.v4.app.Fragment f : basket.getChildFragmentManager().getFragments()) {
            if (!(f instanceof PaymentSelectionFragment)) continue;
            for (android.support.v4.app.Fragment d : f.getChildFragmentManager().getFragments()) {
                if (d != null && d.getView() != null) vouchers = (ListView) d.getView().findViewById(R.id.listViewVouchers);
            }
        }
        // The first stored voucher is WELCOME50. String.valueOf also handles an item that is not a
        // String.
        assertEquals("WELCOME50", String.valueOf(vouchers.getItemAtPosition(0)));
        // performItemClick needs a row view, so one is built from the adapter for position 0.
        vouchers.performItemClick(vouchers.getAdapter().getView(0, null, vouchers), 0, 0);
        idleUntil("the picked voucher", () -> texts(page.findViewById(R.id.voucherView)).contains("WELCOME50\n-Rs. 50"));
        // The last calculation request sends the picked code as the first entry of its vouchers
        // array.
        assertEquals("WELCOME50", last(app.server.calls("POST", "/orders/calculate")).getAsJsonObject("body").getAsJsonArray("vouchers").get(0).getAsString());
    }

    /** Signed in with Facebook (no phone, no address): the basket asks for the rest and saves it before the order; the new e-mail's token outlives a restart. */
    @Test
    public void incompleteProfileIsCompletedAtCheckout() throws Exception {
        RestaurantActivity rest = openRestaurant(homeWithRestaurants(), "Karachi Biryani House", "Drinks");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Mint Margarita");
        // Three margaritas make a Rs. 540 subtotal, above the Rs. 400 minimum, so this order can
        // go through.
        NewBasketFragment basket = openBasket(rest);
        // The login item is clicked through the Robolectric shadow of the restaurant's options
        // menu.
        org.robolectric.Shadows.shadowOf(rest).clickMenuItem(R.id.action_login);
        idleUntil("the login choice", () -> screen(rest).contains("Log in or register"));
        // Every fragment of the restaurant with a view is scanned, and the Facebook button is
        // clicked wherever it is found.
        for (android.support.v4.app.Fragment f : rest.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getView() != null && f.getView().findViewById(R.id.loginFacebook) != null) {
                f.getView().findViewById(R.id.loginFacebook).performClick();
            }
        }
        // A Log out entry on screen shows that the login finished and the basket is back.
        idleUntil("the basket again", () -> screen(rest).contains("Log out"));
        tapNext(basket);
        tapNext(basket);
        View page = basket.getView();
        // The profile has a name and an e-mail, but the line after the +92 prefix is empty and no
        // street line appears under the Clifton area. The form asks for exactly these.
        assertTrue(texts(page), texts(page).contains("Your details\nOmar\nFarooq\nomar.farooq@example.com\n+92\n\nDelivery address\nKarachi\nClifton\nClifton Block 2"));
        // fill sets a field by its name. The e-mail is replaced as well as the phone and street
        // being added.
        fill(page, "email", "omar.f@example.com");
        fill(page, "mobile_number", "3009998887");
        fill(page, "address_line1", "Flat 3, Sea Breeze");
        // This press saves the completed details. The button then reads Order now, and the next
        // press sends the order.
        tapNext(basket);
        assertEquals("Order now", texts(page.findViewById(R.id.nextButton)).trim());
        tapNext(basket);
        idleUntil("the thank-you screen", () -> screen(rest).contains("Thank you!"));
        // The customer carries the filled phone and address, and the order points to that customer
        // and address by id. So the profile was saved before the order.
        JsonObject omar = last(app.server.customers("pk"));
        assertEquals("3009998887", omar.get("mobile_number").getAsString());
        JsonObject address = omar.getAsJsonArray("addresses").get(0).getAsJsonObject();
        assertEquals("Flat 3, Sea Breeze", address.get("address_line1").getAsString());
        JsonObject order = last(app.server.orders("pk"));
        assertEquals(omar.get("id").getAsInt(), order.get("customer_id").getAsInt());
        assertEquals(address.get("id").getAsInt(), order.get("customer_address_id").getAsInt());

        // addressBookAfterColdStart restarts the app and returns the address book text. The user
        // must still be logged in and see the new address.
        String book = addressBookAfterColdStart("Flat 3");
        assertTrue(ConfigurationStore.isUserLoggedIn());
        assertTrue(book, book.contains("Flat 3, Sea Breeze"));
    }

    /** Signed in without a phone number but with a saved address: the basket asks for the phone and shows that address. */
    @Test
    public void incompleteProfileShowsTheSavedAddress() {
        // Removing mobile_number from the first pk customer before anything loads leaves that
        // profile without a phone.
        app.server.customers("pk").get(0).remove("mobile_number");
        FragmentActivity home = homeWithRestaurants();
        com.taltavik.tastykhana.testing.UserSteps.logInFromAccount(home, "ayesha@example.com");
        // The drawer's Restaurants entry leads back to the restaurant list after the login from
        // the account screen.
        com.taltavik.tastykhana.testing.UserSteps.drawer(home, "Restaurants");
        RestaurantActivity rest = openRestaurant(home, "Karachi Biryani House", "Drinks");
        quickAdd(rest, "Mint Margarita");
        NewBasketFragment basket = openBasket(rest);
        tapNext(basket);
        tapNext(basket);
        // The saved street line is shown on the details page even though the phone is missing.
        idleUntil("the saved address", () -> texts(basket.getView()).contains("Delivery address\nHouse 12, Street 4"));
    }

    /** The guest's area field: an area the restaurant does not reach is refused, a reachable one reloads the restaurant and recalculates. */
    @Test
    public void areaPickerChecksDeliveryAndRecalculates() {
        RestaurantActivity rest = openRestaurant(homeWithRestaurants(), "Karachi Biryani House", "Drinks");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Mint Margarita");
        NewBasketFragment basket = openBasket(rest);
        tapNext(basket);
        tapNext(basket);
        View page = basket.getView();
        // Tapping the Clifton text inside the area frame opens the area picker, and the
        // half-second idle lets it show.
        viewWithText(page.findViewById(R.id.areaFrame), android.widget.TextView.class, "Clifton").performClick();
        idleFor(500);
        // The picker has two levels: a district first, then its sub-areas.
        pick(pickerList(rest.getSupportFragmentManager()), "Gulshan-e-Iqbal");
        idleUntil("the sub-areas", () -> shows(pickerList(rest.getSupportFragmentManager()), "Gulshan Block 13-D"));
        pick(pickerList(rest.getSupportFragmentManager()), "Gulshan Block 13-D");
        // Waiting for any toast and then checking its text covers a deliverability answer that
        // arrives later.
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The restaurant does not deliver to this location.", ShadowToast.getTextOfLatestToast());
        // The first deliverability request for vendor 101 carries area_id=131 in its query string.
        assertTrue(app.server.calls("GET", "/vendors/101/is_deliverable").get(0).get("query").getAsString().contains("area_id=131"));
        // The picker is found by the tag countryPicker in the child manager of the fragment inside
        // BasketUserFragment's container, and it is dismissed by hand here.
        DialogFragment picker = (DialogFragment) basketUser(basket).getChildFragmentManager().findFragmentByTag("countryPicker");
        picker.dismiss();
        idleFor(100);
        // The count of vendor loads is taken now, so that only the loads after the second pick are
        // checked at the end.
        int vendorLoads = app.server.calls("GET", "/vendors/101").size();

        viewWithText(page.findViewById(R.id.areaFrame), android.widget.TextView.class, "Clifton").performClick();
        idleUntil("the districts", () -> shows(pickerList(rest.getSupportFragmentManager()), "DHA"));
        pick(pickerList(rest.getSupportFragmentManager()), "DHA");
        idleUntil("the sub-areas", () -> shows(pickerList(rest.getSupportFragmentManager()), "DHA Phase 5"));
        pick(pickerList(rest.getSupportFragmentManager()), "DHA Phase 5");
        idleUntil("the new area", () -> texts(page.findViewById(R.id.areaFrame)).contains("DHA Phase 5"));
        // The accepted area starts a recalculation whose request holds area_id 121, and a reload
        // of vendor 101.
        idleUntil("the recalculation", () -> last(app.server.calls("POST", "/orders/calculate")).toString().contains("\"area_id\":121"));
        List<JsonObject> loads = app.server.calls("GET", "/vendors/101");
        // subList from vendorLoads leaves out the earlier loads, so the match must come from the
        // reload for the new area.
        assertTrue(loads.subList(vendorLoads, loads.size()).toString().contains("area_id=121"));
    }

    /** The owner starts a group at the restaurant, a friend joins with a line; the basket shows both and the order carries the group. */
    @Test
    public void groupOwnerOrdersForTheGroup() throws Exception {
        RestaurantActivity rest = openRestaurant(homeWithRestaurants(), "Karachi Biryani House", "Drinks");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Mint Margarita");
        // startGroup opens a group under the name Sara and returns the group record from the
        // server.
        JsonObject group = startGroup(rest);
        // Bilal joins with two soft drinks, as the row asserted below shows.
        friendJoins(app.server, group.get("group_code").getAsString(), "Bilal", 1221, 2);
        NewBasketFragment basket = openBasket(rest);
        View page = basket.getView();
        // Worked subtotal: the owner's three margaritas at Rs. 180 are Rs. 540, and Bilal's two
        // cans at Rs. 90 are Rs. 180, together Rs. 720.
        idleUntil("the group basket", () -> texts(page).contains("Bilal\n2 x Soft drink (Can)\nRs. 180"));
        assertTrue(texts(page), texts(page).contains("3 x \nMint Margarita (Glass)\nRs. 540"));
        assertTrue(texts(page), texts(page).contains("Subtotal\nRs. 720"));
        // Zara is added on the server only, so she shows up only after the refresh button fetches
        // the group again.
        friendJoins(app.server, group.get("group_code").getAsString(), "Zara", 1211, 1);
        page.findViewById(R.id.refreshButton).performClick();
        idleUntil("the refreshed group", () -> texts(page).contains("Zara\nMint Margarita (Glass)\nRs. 180"));
        // Zara's Rs. 180 margarita raises the subtotal to 720 + 180 = Rs. 900.
        idleUntil("the new total", () -> texts(page).contains("Subtotal\nRs. 900"));
        // The owner removes Zara again.
        childWithText(page.findViewById(R.id.groupProductsLayout), "Zara").findViewById(R.id.deleteProduct).performClick();
        idleFor(100);
        // The removal question is an ImageDialog among the basket's child fragments. Its left
        // button confirms the removal.
        View question = null;
        for (android.support.v4.app.Fragment f : basket.getChildFragmentManager().getFragments()) {
            if (f instanceof com.taltavik.tastykhana.fragments.pickers.ImageDialog) question = f.getView();
        }
        question.findViewById(R.id.leftButton).performClick();
        idleUntil("Zara gone", () -> !texts(page).contains("Zara") && texts(page).contains("Subtotal\nRs. 720"));
        // Two participants remain: the owner and Bilal.
        assertEquals(2, app.server.groupOrders("pk").get(0).getAsJsonArray("participants").size());
        tapNext(basket);
        tapNext(basket);
        guestDetails(basket, "sara@example.com");
        tapNext(basket);
        idleUntil("the thank-you screen", () -> screen(rest).contains("Thank you!"));
        // The thank-you screen of a group order offers the group's details.
        assertTrue(screen(rest).contains("Group order details"));
        JsonObject body = last(app.server.calls("POST", "/orders/guest_order")).getAsJsonObject("body");
        // The guest order carries both group_code and owner_code from the group record.
        assertEquals(group.get("group_code").getAsString(), body.get("group_code").getAsString());
        assertEquals(group.get("owner_code").getAsString(), body.get("owner_code").getAsString());
        assertEquals("ordered", app.server.groupOrders("pk").get(0).get("status").getAsString());
        // Worked total: a Rs. 720 subtotal + Rs. 60 delivery + 16% VAT of 115.2, shown as 115,
        // gives Rs. 895.
        assertEquals(895, last(app.server.orders("pk")).get("total_value").getAsDouble(), 0.5);
    }

    /** A member with two lines: the row shows their true total on every draw of the same answer, the thank-you screen too. */
    @Test
    public void groupMemberTotalIsTheSameOnEveryDraw() throws Exception {
        RestaurantActivity rest = openRestaurant(homeWithRestaurants(), "Karachi Biryani House", "Drinks");
        quickAdd(rest, "Mint Margarita");
        JsonObject group = startGroup(rest);
        // Bilal joins with two lines, two cans and one margarita, worth 180 + 180 = Rs. 360.
        friendJoins(app.server, group.get("group_code").getAsString(), "Bilal", 1221, 2, 1211, 1);
        NewBasketFragment basket = openBasket(rest);
        View page = basket.getView();
        String bilal = "Bilal\n2 x Soft drink (Can)\nMint Margarita (Glass)\nRs. 360";
        idleUntil("the group basket", () -> texts(page).contains(bilal));
        // Going two pages forward and two back redraws the basket from the same calculation
        // answer, and the row must show the same Rs. 360 again.
        tapNext(basket);
        tapNext(basket);
        rest.onBackPressed();
        rest.onBackPressed();
        idleFor(100);
        assertTrue(texts(page), texts(page).contains(bilal));
        tapNext(basket);
        tapNext(basket);
        guestDetails(basket, "sara@example.com");
        tapNext(basket);
        idleUntil("the thank-you screen", () -> screen(rest).contains("Group order details"));
        // The owner ribbon opens the group details, which must show Bilal's row with the same
        // total.
        rest.findViewById(R.id.ribbonOwnerlayout).performClick();
        idleUntil("the group details", () -> screen(rest).contains(bilal));
    }

    /** Joining a friend's group from the home menu: the joiner's basket adds its lines to the group. */
    @Test
    public void joinerAddsTheirOrderToTheGroup() throws Exception {
        // Bilal's group at vendor 101 exists on the server before the app starts.
        JsonObject group = friendStartsGroup(app.server, 101, "Bilal");
        RestaurantActivity joined = joinFromHome(group, "Sara");
        NewBasketFragment opened = openBasket(joined);
        // A joiner's basket offers to add the order to the group instead of placing one.
        idleUntil("the joiner's basket", () -> texts(opened.getView()).contains("Add my order to the group"));
        // Turned, the basket is built again from the calculation it kept
        RestaurantActivity rest = recreate(joined);
        // recreate returns the new activity. The old basket's views belong to the destroyed one,
        // so the fragment is looked up again by its tag.
        NewBasketFragment basket = (NewBasketFragment) rest.getSupportFragmentManager().findFragmentByTag("NewBasketFragment");
        View page = basket.getView();
        assertTrue(texts(page), texts(page).contains("You are in a group order"));
        assertFalse(texts(page), texts(page).contains("Delivery fee"));
        tapNext(basket);
        // A single press sends the lines to the group. No guest order is posted, as checked at the
        // end.
        idleUntil("the thank-you screen", () -> screen(rest).contains("Thank you!\nYour order has been received."));
        // Sara is the second participant after Bilal. Her one line is variation 1221, the soft
        // drink added in joinFromHome.
        JsonObject sara = app.server.groupOrders("pk").get(0).getAsJsonArray("participants").get(1).getAsJsonObject();
        assertEquals("Sara", sara.get("user_name").getAsString());
        assertEquals(1221, sara.getAsJsonArray("products").get(0).getAsJsonObject().get("variation_id").getAsInt());
        assertTrue(app.server.calls("POST", "/orders/guest_order").isEmpty());
    }

    /** The owner closed the group before the joiner sent their lines: asked, the basket goes on as an own order. */
    @Test
    public void joinerOfAClosedGroupKeepsTheBasketAsTheirOwn() throws Exception {
        JsonObject group = friendStartsGroup(app.server, 101, "Bilal");
        RestaurantActivity rest = joinFromHome(group, "Sara");
        NewBasketFragment basket = openBasket(rest);
        View page = basket.getView();
        idleUntil("the joiner's basket", () -> texts(page).contains("Add my order to the group"));
        // Closing the group on the server after the basket is shown means the next press meets a
        // closed group.
        friendClosesGroup(app.server, group);
        tapNext(basket);
        idleUntil("the question", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // The question is a platform AlertDialog, read through ShadowDialog.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("This group order is closed. Order on your own?"));
        // Agreeing turns the basket into the joiner's own order: Rs. 90 subtotal plus the Rs. 60
        // delivery fee, with no group notice.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the own basket", () -> texts(page).contains("Subtotal\nRs. 90\nDelivery fee\nRs. 60"));
        assertFalse(texts(page), texts(page).contains("You are in a group order"));
        assertEquals("Choose delivery method", texts(page.findViewById(R.id.nextButton)).trim());
    }

    /**
     * Opens the home drawer, enters the name and the group code in the join dialog and confirms
     * it, then adds one soft drink from Drinks. It returns the restaurant it reached.
     */
    private RestaurantActivity joinFromHome(JsonObject group, String name) {
        FragmentActivity home = homeWithRestaurants();
        openDrawer(home.getWindow().getDecorView());
        tapRow(home, "Join group order");
        idleUntil("the join dialog", () -> joinView(home) != null);
        ((EditText) joinView(home).findViewById(R.id.editNameBox)).setText(name);
        ((EditText) joinView(home).findViewById(R.id.editCodeBox)).setText(group.get("group_code").getAsString());
        joinView(home).findViewById(R.id.skip).performClick();
        // next is applied twice because joining passes through one more activity before the
        // restaurant.
        RestaurantActivity rest = (RestaurantActivity) AppTestRule.next(AppTestRule.next(home));
        tapRow(rest, "Drinks");
        quickAdd(rest, "Soft drink");
        return rest;
    }

    /** Swipes the side menu open: the drawer whose list is hidden. */
    private static void openDrawer(View root) {
        // Walks the view tree depth first. A hidden ListView directly inside a DrawerLayout is
        // opened without animation and not descended into, while the other branches are still
        // visited.
        if (root instanceof ListView && root.getParent() instanceof android.support.v4.widget.DrawerLayout && root.getVisibility() != View.VISIBLE) {
            ((android.support.v4.widget.DrawerLayout) root.getParent()).openDrawer(root, false);
            idleFor(500);
        } else if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) openDrawer(((android.view.ViewGroup) root).getChildAt(i));
        }
    }

    /**
     * Returns the view of the last CreateGroupOrderPageDialog with a view, or null when none is
     * shown. Callers poll it until it appears.
     */
    private static View joinView(FragmentActivity home) {
        View found = null;
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.taltavik.tastykhana.fragments.pickers.grouporder.CreateGroupOrderPageDialog && f.getView() != null) found = f.getView();
        }
        return found;
    }

    /** The owner starts a group from the restaurant screen under the name Sara; the stand-in's group. */
    private JsonObject startGroup(RestaurantActivity rest) {
        // The group button opens the dialog. The first skip passes the intro, and the second,
        // after a name is entered, creates the group.
        rest.findViewById(R.id.action_group_order).performClick();
        idleFor(200);
        groupDialogView(rest).findViewById(R.id.skip).performClick();
        idleFor(200);
        ((EditText) groupDialogView(rest).findViewById(R.id.editNameBox)).setText("Sara");
        groupDialogView(rest).findViewById(R.id.skip).performClick();
        // codeView being shown means the server created the group and the dialog reached its
        // result step.
        idleUntil("the group", () -> groupDialogView(rest) != null && groupDialogView(rest).findViewById(R.id.codeView).isShown());
        // The group is the first pk group order on the server, and the dialog must show its code.
        JsonObject group = app.server.groupOrders("pk").get(0);
        assertTrue(texts(groupDialogView(rest)).contains(group.get("group_code").getAsString()));
        // A last skip closes the dialog so the menu can be used again.
        groupDialogView(rest).findViewById(R.id.skip).performClick();
        idleFor(100);
        return group;
    }

    /**
     * Works like joinView but for rest, and it ignores a dialog that is being removed, so a
     * closing step is not taken for the current one.
     */
    private static View groupDialogView(RestaurantActivity rest) {
        View found = null;
        for (android.support.v4.app.Fragment f : rest.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.taltavik.tastykhana.fragments.pickers.grouporder.CreateGroupOrderPageDialog && f.getView() != null
                    && !f.isRemoving()) found = f.getView();
        }
        return found;
    }

    /**
     * Sets the code and sends Enter with the editor action flag, like the keyboard's action key,
     * then idles 100 ms so the voucher check starts.
     */
    private static void enterVoucher(EditText field, String code) {
        field.setText(code);
        field.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0, KeyEvent.FLAG_EDITOR_ACTION));
        idleFor(100);
    }

    /**
     * Returns the fragment in BasketUserFragment's fragmentContainer, where the area picker is
     * attached. Returns null if the basket has no BasketUserFragment.
     */
    private static android.support.v4.app.Fragment basketUser(NewBasketFragment basket) {
        for (android.support.v4.app.Fragment f : basket.getChildFragmentManager().getFragments()) {
            if (f instanceof BasketUserFragment) return ((BasketUserFragment) f).getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
        }
        return null;
    }

    /**
     * Returns the last element. An empty list throws IndexOutOfBoundsException.
     */
    private static JsonObject last(List<JsonObject> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Searches only the events from index eventsBefore on and returns the first whose
     * transaction_id equals the order code and that has revenue_cents. Otherwise it returns null,
     * so idleUntil keeps waiting.
     */
    private static Map<String, String> saleEvent(String orderCode, int eventsBefore) {
        List<Map<String, String>> events = Adjust.getEvents();
        for (Map<String, String> event : events.subList(eventsBefore, events.size())) {
            if (orderCode.equals(event.get("transaction_id")) && event.containsKey("revenue_cents")) return event;
        }
        return null;
    }
}
