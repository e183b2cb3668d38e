/*
 * Runs card and hosted-page checkouts end to end under Robolectric against the server held by
 * AppTestRule. basketAtPayment puts three identical drinks in a basket and steps it to the payment
 * choice, filling guest details only for a guest. Each test then picks a method, opens the payment
 * activity with next, drives its form or web view, and delivers its result back with returnResult.
 * It then reads the server's recorded calls, payments, orders and customers. The server's
 * card-payment and 3-D Secure switches decide how the next payment is answered, so where each is
 * flipped relative to tapNext matters.
 */
package com.taltavik.tastykhana.fragments.payment;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.CheckoutSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import com.google.gson.JsonObject;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.fragments.checkout.NewBasketFragment;
import com.taltavik.tastykhana.testing.AppTestRule;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @Rule public AppTestRule app = new AppTestRule();

    /**
     * Set by basketAtPayment and used by every later step of a test; mRestaurant receives each
     * payment activity's result.
     */
    private RestaurantActivity mRestaurant;
    private NewBasketFragment mBasket;

    /** Three margaritas in the Karachi basket, on the payment page. */
    private void basketAtPayment(boolean guest) {
        mRestaurant = openRestaurant(homeWithRestaurants(), "Karachi Biryani House", "Drinks");
        quickAdd(mRestaurant, "Mint Margarita");
        quickAdd(mRestaurant, "Mint Margarita");
        quickAdd(mRestaurant, "Mint Margarita");
        mBasket = openBasket(mRestaurant);
        // Two Next taps move the basket through its first two steps to the payment choice; guest
        // details follow only when guest is true.
        tapNext(mBasket);
        tapNext(mBasket);
        if (guest) guestDetails(mBasket, "sara@example.com");
    }

    /** A guest's new card: refused by the billing stand-in, then paid after 3-D Secure on the retry of the same order. */
    @Test
    public void guestNewCardRefusedThenPaidThroughThreeDSecure() throws Exception {
        basketAtPayment(true);
        choosePayment(mBasket, "Credit or debit card");
        // Choosing a card relabels the Next button, and its text is compared after trimming.
        assertEquals("Continue to payment", texts(mBasket.getView().findViewById(R.id.nextButton)).trim());
        tapNext(mBasket);
        Activity payment = next(mRestaurant);
        // Waiting for the amount ensures the card form has loaded the order's total before a card
        // is entered.
        idleUntil("the card form", () -> screen(payment).contains("You are paying Rs. 686"));
        payWithNewCard(payment, "4111111111111111");
        returnResult(payment, mRestaurant);
        // Card payments are not switched on yet, so this attempt is recorded as refused and the
        // app shows the validation toast.
        assertEquals("Your card could not be validated.", ShadowToast.getTextOfLatestToast());
        JsonObject refused = app.server.payments("pk").get(0);
        assertEquals("refused", refused.get("status").getAsString());
        // The refused order's code is kept so the retry can be checked to name it as outdated.
        String code = refused.get("order_code").getAsString();
        List<JsonObject> pay = app.server.calls("POST", "/payments/adyen/payment_one_click_guest");
        // The card data travels encrypted; only the payload's prefix is checked, so the test does
        // not depend on the ciphertext.
        assertTrue(pay.get(0).toString(), pay.get(0).getAsJsonObject("body").get("encrypted_payment_data").getAsString().startsWith("adyenan0_1_1$"));
        assertTrue(screen(mRestaurant).contains("Continue to payment"));

        // Both switches are set before the retry, so the next payment is accepted but routed
        // through 3-D Secure.
        app.server.setCardPayments(true);
        app.server.setThreeDSecure(true);
        tapNext(mBasket);
        Activity retry = next(mRestaurant);
        List<JsonObject> orders = app.server.calls("POST", "/orders/guest_order");
        // Index 1 is the second guest order, the retry; it must name the refused order so the
        // server can replace it.
        assertEquals(code, orders.get(1).getAsJsonObject("body").get("outdated_order_code").getAsString());
        idleUntil("the card form", () -> screen(retry).contains("You are paying Rs. 686"));
        payWithNewCard(retry, "4111111111111111");
        // The bank's page appears as a web view inside the same payment activity, which is the
        // signal that 3-D Secure started.
        idleUntil("the bank's page", () -> retry.findViewById(R.id.webView) != null);
        JsonObject secure = app.server.payments("pk").get(1);
        assertEquals("3d-secure", secure.get("status").getAsString());
        String newCode = secure.get("order_code").getAsString();
        // Loading the completion redirect with the new order code and result=ok finishes 3-D
        // Secure as the bank's page would.
        followInWebView(retry, app.server.url("pk") + "/payment-gateway/3d-secure-complete-redirect?order=" + newCode + "&result=ok");
        returnResult(retry, mRestaurant);
        idleUntil("the thank-you screen", () -> screen(mRestaurant).contains("Thank you!"));
        List<JsonObject> all = app.server.orders("pk");
        // Read from the end of the list: the second-to-last order is the replaced original and the
        // last is the paid retry.
        assertEquals("replaced", all.get(all.size() - 2).get("status").getAsString());
        assertEquals(newCode, all.get(all.size() - 1).get("code").getAsString());
        assertEquals("paid", all.get(all.size() - 1).get("payment_status").getAsString());
    }

    /** Logged in from the basket: the saved address and phone, then the saved Visa with its CVC. */
    @Test
    public void loggedInCustomerPaysWithTheSavedCard() {
        basketAtPayment(false);
        // Logging in from the basket fills the page with the customer's saved address and phone.
        logInFromBasket(mRestaurant, "ayesha@example.com", "secret12");
        String page = texts(mBasket.getView());
        assertTrue(page, page.startsWith("Total\nRs. 686"));
        assertTrue(page, page.contains("Delivery address\nHouse 12, Street 4, Clifton Block 2, Karachi"));
        // Country code and number are separate views, so they appear on separate lines of the page
        // text.
        assertTrue(page, page.contains("+92\n3001234567"));
        tapNext(mBasket);
        app.server.setCardPayments(true);
        choosePayment(mBasket, "Credit or debit card");
        tapNext(mBasket);
        Activity payment = next(mRestaurant);
        idleUntil("the saved cards", () -> screen(payment).contains("1111"));
        touch(payment.findViewById(R.id.savedCreditCardView));
        idleUntil("the card's page", () -> payment.findViewById(R.id.saveCreditCardAndPayButton) != null);
        assertTrue(screen(payment), screen(payment).contains("You are paying Rs. 686\nVisa\nAyesha Malik\n**** **** **** 1111"));
        ((android.widget.EditText) payment.findViewById(R.id.creditCardCVCInput)).setText("737");
        payment.findViewById(R.id.saveCreditCardAndPayButton).performClick();
        returnResult(payment, mRestaurant);
        idleUntil("the thank-you screen", () -> screen(mRestaurant).contains("Thank you!"));
        JsonObject paid = app.server.payments("pk").get(0);
        assertEquals("successful", paid.get("status").getAsString());
        // card_id 1 ties the successful payment to the saved card the row showed.
        assertEquals("1", paid.get("card_id").getAsString());
        JsonObject body = app.server.calls("POST", "/payments/adyen/payment_one_click").get(0).getAsJsonObject("body");
        assertTrue(body.toString(), body.get("encrypted_payment_data").getAsString().startsWith("adyenan0_1_1$"));
        // The second posted order must carry the saved address id and the number without its
        // country code.
        JsonObject order = app.server.calls("POST", "/pk/orders").get(1).getAsJsonObject("body");
        assertEquals("1", order.get("customer_address_id").getAsString());
        assertEquals("3001234567", order.get("mobile_number").getAsString());
        assertEquals("paid", app.server.orders("pk").get(app.server.orders("pk").size() - 1).get("payment_status").getAsString());
    }

    /** Card payment started as a guest, then back and logged in from the basket: the new card is paid as the customer. */
    @Test
    public void guestWhoLogsInPaysAsTheCustomer() {
        // An empty cards list for the first customer makes the logged-in payment page open on the
        // new-card form instead of a saved card.
        app.server.customers("pk").get(0).add("cards", new com.google.gson.JsonArray());
        basketAtPayment(true);
        choosePayment(mBasket, "Credit or debit card");
        tapNext(mBasket);
        Activity asGuest = next(mRestaurant);
        idleUntil("the card form", () -> asGuest.findViewById(R.id.creditCardNumberInput) != null);
        // Backing out of the guest card form sends a result to the restaurant, which must be
        // delivered before logging in.
        asGuest.onBackPressed();
        returnResult(asGuest, mRestaurant);
        logInFromBasket(mRestaurant, "ayesha@example.com", "secret12");
        app.server.setCardPayments(true);
        tapNext(mBasket);
        Activity payment = next(mRestaurant);
        idleUntil("the card form", () -> payment.findViewById(R.id.creditCardNumberInput) != null);
        payWithNewCard(payment, "4111111111111111");
        returnResult(payment, mRestaurant);
        idleUntil("the thank-you screen", () -> screen(mRestaurant).contains("Thank you!"));
        // No guest payment call and exactly one customer payment call show the abandoned guest
        // attempt was not reused.
        assertTrue(app.server.calls("POST", "/payments/adyen/payment_one_click_guest").isEmpty());
        assertEquals(1, app.server.calls("POST", "/payments/adyen/payment_one_click").size());
        assertEquals("paid", app.server.orders("pk").get(app.server.orders("pk").size() - 1).get("payment_status").getAsString());
    }

    /** The new-card form groups the card number by four. */
    @Test
    public void cardNumberIsGroupedByFour() {
        basketAtPayment(true);
        choosePayment(mBasket, "Credit or debit card");
        tapNext(mBasket);
        Activity payment = next(mRestaurant);
        idleUntil("the card form", () -> payment.findViewById(R.id.creditCardNumberInput) != null);
        android.widget.EditText number = (android.widget.EditText) payment.findViewById(R.id.creditCardNumberInput);
        // Setting the text reformats it with a space after every fourth digit, so 16 digits become
        // four groups of four.
        number.setText("4111111111111111");
        assertEquals("4111 1111 1111 1111", number.getText().toString());
    }

    /** Online payment: the provider's hosted page in the web view; its completion brings the thank-you screen. */
    @Test
    public void hostedPagePaymentCompletes() throws Exception {
        app.server.setCardPayments(true);
        basketAtPayment(true);
        choosePayment(mBasket, "Online payment");
        tapNext(mBasket);
        Activity payment = next(mRestaurant);
        idleUntil("the web view", () -> payment.findViewById(R.id.webView) != null);
        // The hosted page is loaded by URL, so the shadow's last loaded URL is compared with the
        // newest order's gateway address.
        String page = org.robolectric.Shadows.shadowOf((android.webkit.WebView) payment.findViewById(R.id.webView)).getLastLoadedUrl();
        String code = app.server.orders("pk").get(app.server.orders("pk").size() - 1).get("code").getAsString();
        assertEquals(app.server.url("pk") + "/payment-gateway/hpp?order=" + code, page);
        // The page URL is followed first, then the completion URL with result=ok, mirroring the
        // web flow's two navigations.
        followInWebView(payment, page);
        followInWebView(payment, app.server.url("pk") + "/payment-gateway/complete-web-flow-payment?order=" + code + "&result=ok");
        returnResult(payment, mRestaurant);
        idleUntil("the thank-you screen", () -> screen(mRestaurant).contains("Thank you!"));
        assertEquals("paid", app.server.orders("pk").get(app.server.orders("pk").size() - 1).get("payment_status").getAsString());
    }

    /** The only saved card swiped away and deleted: the new-card form follows, and a card paid with "save" is stored. */
    @Test
    public void savedCardDeletedThenNewCardSaved() {
        basketAtPayment(false);
        logInFromBasket(mRestaurant, "ayesha@example.com", "secret12");
        tapNext(mBasket);
        app.server.setCardPayments(true);
        choosePayment(mBasket, "Credit or debit card");
        tapNext(mBasket);
        Activity payment = next(mRestaurant);
        idleUntil("the saved cards", () -> screen(payment).contains("1111"));
        View row = payment.findViewById(R.id.savedCreditCardView);
        // Swiping left reveals the row's right-hand view, and clicking it sends the DELETE for
        // card 1.
        swipeLeft(row);
        row.findViewById(R.id.rightView).performClick();
        // With the only saved card gone, the page falls back to the new-card form.
        idleUntil("the new-card form", () -> payment.findViewById(R.id.creditCardNumberInput) != null);
        assertEquals(1, app.server.calls("DELETE", "/payments/adyen/cards/1").size());
        ((android.widget.CheckBox) payment.findViewById(R.id.saveCreditCardCheckbox)).setChecked(true);
        payWithNewCard(payment, "5555444433331111");
        returnResult(payment, mRestaurant);
        idleUntil("the thank-you screen", () -> screen(mRestaurant).contains("Thank you!"));
        JsonObject ayesha = app.server.customers("pk").get(0);
        assertEquals(1, ayesha.getAsJsonArray("cards").size());
        // The stored card must be a new entry and not the deleted card with id 1.
        assertTrue(ayesha.toString(), ayesha.getAsJsonArray("cards").get(0).getAsJsonObject().get("id").getAsInt() != 1);
        assertTrue(app.server.payments("pk").get(0).get("stored").getAsBoolean());
    }
}
