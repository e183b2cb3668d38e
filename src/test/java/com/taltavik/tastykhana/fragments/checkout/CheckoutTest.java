package com.taltavik.tastykhana.fragments.checkout;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.CheckoutSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import com.adjust.sdk.Adjust;
import com.google.gson.JsonObject;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.testing.AppTestRule;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    @Rule public AppTestRule app = new AppTestRule();

    /** Home, restaurant, basket pages, guest details, cash: the order, the thank-you screen and the sale in EUR. */
    @Test
    public void guestCashOrderReachesThankYouAndTracksTheSale() throws Exception {
        FragmentActivity home = homeWithRestaurants();
        RestaurantActivity rest = openRestaurant(home, "Karachi Biryani House", "Drinks");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Soft drink");
        NewBasketFragment basket = openBasket(rest);
        View page = basket.getView();
        idleUntil("the calculated total", () -> texts(page).contains("VAT (16%)\nRs. 72\nTotal\nRs. 582"));
        assertTrue(texts(page), texts(page).contains("2 x \nMint Margarita (Glass)\nRs. 360"));
        assertTrue(texts(page), texts(page).contains("Subtotal\nRs. 450\nDelivery fee\nRs. 60"));
        ((EditText) page.findViewById(R.id.additionalComments)).setText("No ice");
        page.findViewById(R.id.checkBoxReplaceLayout).performClick();

        tapNext(basket);
        tapNext(basket);
        guestDetails(basket, "sara@example.com");
        assertEquals("Order now", texts(page.findViewById(R.id.nextButton)).trim());
        SharedPreferencesData.saveInt("number_of_orders", 2);
        tapNext(basket);

        idleUntil("the thank-you screen", () -> screen(rest).contains("Thank you!"));
        assertTrue(screen(rest), screen(rest).contains("Your order from Karachi Biryani House will arrive in about 35 minutes."));
        JsonObject guest = app.server.customers("pk").get(app.server.customers("pk").size() - 1);
        assertEquals("sara@example.com", guest.get("email").getAsString());
        JsonObject order = last(app.server.orders("pk"));
        assertEquals("cod", order.get("payment_type").getAsString());
        assertEquals(582, order.get("total_value").getAsDouble(), 0.5);
        List<JsonObject> placed = app.server.calls("POST", "/orders/guest_order");
        assertEquals(1, placed.size());
        assertEquals("No ice // Replace unavailable dishes with a similar one",
                placed.get(0).getAsJsonObject("body").get("customer_comment").getAsString());

        // The sale is tracked in EUR once the stand-in's rate service answers.
        String code = order.get("code").getAsString();
        idleUntil("the sale event", () -> saleEvent(code) != null);
        assertEquals(1, app.server.calls("GET", "/rates").size());
        assertTrue(app.server.calls("GET", "/rates").get(0).get("query").getAsString().contains("from=PKR&to=EUR"));

        // Leaving the thank-you screen closes the restaurant; a third order asks home for a rating.
        rest.findViewById(R.id.backArrow).performClick();
        destroyFinished(rest);
        idleUntil("the rate-app dialog", () -> home.getSupportFragmentManager().findFragmentByTag("rate_app_dialog") != null);
    }

    private static JsonObject last(List<JsonObject> list) {
        return list.get(list.size() - 1);
    }

    private static Map<String, String> saleEvent(String orderCode) {
        for (Map<String, String> event : Adjust.getEvents()) {
            if (orderCode.equals(event.get("transaction_id"))) return event;
        }
        return null;
    }
}
