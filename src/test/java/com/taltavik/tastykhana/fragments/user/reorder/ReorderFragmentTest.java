/*
 * Exercises the reorder page, whose pager holds a dishes tab and a restaurants tab filled from GET
 * /orders/reorder, against orders seeded on the stub server. It checks that orders are fetched
 * thirty per request with an offset for the next page, and that tapping an order opens its
 * restaurant with the basket refilled. It also checks that a link to an order opens it only once,
 * even after home is stopped and resumed. Finally, an order from a restaurant outside the chosen
 * area must give a toast instead of a screen.
 */
package com.taltavik.tastykhana.fragments.user.reorder;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.google.gson.JsonObject;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.DeepLinkActivity;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.testing.AppTestRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReorderFragmentTest {
    @Rule public AppTestRule app = new AppTestRule();

    /**
     * Reads android.R.id.list from the view of the pager page at position, reached through the
     * adapter's instantiateItem; the tests use 0 for dishes and 1 for restaurants.
     */
    private static ListView tab(FragmentActivity home, int position) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        return (ListView) ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView().findViewById(android.R.id.list);
    }

    /**
     * Counts orders only, leaving footer rows out: 30 orders plus one footer give getCount 31 and
     * a result of 30.
     */
    private static int orders(ListView list) {
        return list.getCount() - list.getFooterViewsCount();
    }

    @Test
    public void ordersPageThirtyAtATimeAndADishRefillsTheBasket() {
        JsonObject seeded = app.server.orders("pk").get(0);
        // One seeded order plus copies with ids 2 to 35 gives 35 orders, more than a page of 30.
        // Each copy gets its own id, a code such as PK-100012 for id 2, and a date one day later
        // per id.
        for (int id = 2; id <= 35; id++) {
            JsonObject copy = seeded.deepCopy();
            copy.addProperty("id", id);
            copy.addProperty("code", "PK-1000" + (10 + id));
            copy.addProperty("date", java.time.LocalDate.of(2024, 12, 1).plusDays(id).toString());
            app.server.addOrder("pk", copy);
        }
        FragmentActivity home = homeWithRestaurants();
        logInFromAccount(home, "ayesha@example.com");
        drawer(home, "Reorder");
        assertTrue(screen(home), screen(home).contains("Dishes\nRestaurants"));
        ListView dishes = tab(home, 0);
        // The first request asks for limit=30, so exactly 30 rows show until the list reaches its
        // end.
        idleUntil("the first page", () -> orders(dishes) == 30);
        assertTrue(app.server.calls("GET", "/orders/reorder").get(0).get("query").getAsString().contains("limit=30"));
        assertTrue(rows(tab(home, 1)).startsWith("Karachi Biryani House\n05.01.2025\nKarachi Biryani House\n04.01.2025\n"));
        // The row tapped below lies beyond the first page, so it is absent until the next page
        // loads.
        assertFalse(rows(dishes).contains("16.02.2025"));

        // Selecting the last loaded row, index 29, brings the end into view; the request with
        // offset=30 then returns the remaining 5, giving 35.
        dishes.setSelection(29);
        idleUntil("the next page", () -> orders(dishes) == 35);
        assertTrue(app.server.calls("GET", "/orders/reorder").get(1).get("query").getAsString().contains("offset=30"));

        tap(dishes, "16.02.2025");
        Activity restaurant = next(home);
        assertEquals(RestaurantActivity.class, restaurant.getClass());
        // The restaurant screen shows the basket rebuilt from the order's items, together with
        // their total.
        idleUntil("the refilled basket", () -> screen(restaurant).contains("Chicken Biryani (Single)"));
        assertTrue(screen(restaurant), screen(restaurant).contains("Mint Margarita (Glass)"));
        assertTrue(screen(restaurant), screen(restaurant).contains("Total\nRs. 1,260"));
    }

    @Test
    public void linkOpensItsOrderOnce() throws Exception {
        logInFromAccount(homeWithRestaurants(), "ayesha@example.com");
        // The login survives the cold start in storage, so the order link is opened by a signed-in
        // user.
        coldStart();
        Activity link = launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tastykhana://open?s=o&o=1")));
        // The link activity leads through one screen to home, which then starts the restaurant
        // screen by itself.
        FragmentActivity home = (FragmentActivity) next(next(link));
        Activity restaurant = next(home);
        assertEquals(RestaurantActivity.class, restaurant.getClass());
        idleUntil("the refilled basket", () -> screen(restaurant).contains("Chicken Biryani (Single)"));

        // Takes home through pause, stop, restart, start and resume, as on a return from the
        // restaurant screen; this must reload the orders but not open the linked order again.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnStop(home);
        instrumentation.callActivityOnRestart(home);
        instrumentation.callActivityOnStart(home);
        instrumentation.callActivityOnResume(home);
        // A second GET /orders/reorder proves that the resume reloaded; idleFor then gives any new
        // start time to happen before the test asserts that none did.
        idleUntil("the orders reloaded", () -> app.server.calls("GET", "/orders/reorder").size() == 2);
        idleFor(300);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void orderFromARestaurantThatDoesNotDeliverHereTellsWhy() {
        FragmentActivity home = firstRunToHome("Pakistan");
        // A Lahore area is chosen, so the restaurant of the seeded order does not deliver there.
        chooseArea(home, "Lahore", "Gulberg", "Gulberg II");
        idleUntil("the restaurants", () -> screen(home).contains("Gulberg Karahi"));
        logInFromAccount(home, "ayesha@example.com");
        drawer(home, "Reorder");
        ListView dishes = tab(home, 0);
        idleUntil("the orders", () -> orders(dishes) == 1);
        tap(dishes, "Chicken Biryani");
        // The toast gives the reason, and no screen is started for that order.
        idleUntil("the reason", () -> "Karachi Biryani House does not deliver to this area".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
