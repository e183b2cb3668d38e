package com.taltavik.tastykhana.fragments.checkout;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.CheckoutSteps.*;

import android.view.View;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.testing.AppTestRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    @Rule public AppTestRule app = new AppTestRule();

    @Test
    public void explore() {
        RestaurantActivity rest = openRestaurant(homeWithRestaurants(), "Karachi Biryani House", "Drinks");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Mint Margarita");
        try { quickAdd(rest, "Soft drink"); } catch (AssertionError e) { System.out.println("REST>>" + screen(rest) + rest.getSupportFragmentManager().getFragments()); dump(rest.getWindow().getDecorView(), ""); throw e; }
        NewBasketFragment basket = openBasket(rest);
        idleFor(1500);
        System.out.println("SCREEN>>\n" + screen(rest));
        System.out.println("CALLS " + app.server.calls("POST", "calculate"));
        tapNext(basket);
        tapNext(basket);
        View page = basket.getView();
        fill(page, "first_name", "Sara");
        fill(page, "last_name", "Khan");
        fill(page, "email", "sara@example.com");
        fill(page, "mobile_number", "3007654321");
        fill(page, "address_line1", "House 5, Street 9");
        page.findViewById(com.taltavik.tastykhana.R.id.checkBoxTermsAndConditions).performClick();
        tapNext(basket);
        System.out.println("PAGE3>>\n" + texts(page));
        tapNext(basket);
        idleFor(2000);
        System.out.println("AFTER>>\n" + screen(rest));
        System.out.println("CALLS " + app.server.calls("POST", "customers") + app.server.calls("POST", "orders"));
    }
}
