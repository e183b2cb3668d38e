/*
 * Drives the deals page of the home activity through the AppTestRule and UserSteps helpers and
 * checks what the stub server's data puts on it. Each test reaches home another way: from the
 * launcher with an area already chosen, by a link after a cold start, or on first run before any
 * area is set. The assertions read list rows, the intent of the started activity and the requests
 * the server recorded.
 */
package com.taltavik.tastykhana.fragments.user;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.UserSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.DeepLinkActivity;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.testing.AppTestRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DealsFragmentTest {
    @Rule public AppTestRule app = new AppTestRule();

    /**
     * Waits until the deals adapter has at least one row, so callers never read a list that is
     * still loading; if no deal arrives, idleUntil fails after its time limit.
     */
    private static ListView deals(Activity home) {
        ListView list = (ListView) home.findViewById(R.id.listViewDeals);
        idleUntil("the deals", () -> list.getCount() > 0);
        return list;
    }

    @Test
    public void vendorDealOpensItsRestaurantAndGlobalDealFiltersTheList() {
        FragmentActivity home = homeWithRestaurants();
        drawer(home, "Deals");
        ListView list = deals(home);
        // Three deals, each shown as a title line followed by a detail line, in the order the list
        // holds them.
        assertEquals("Deal days\nEvery restaurant with a deal, in one list\n10% off big orders\n10% off orders above Rs. 1500\n"
                + "Tikka Tuesday every day\nRs. 150 off every Chicken Tikka Pizza\n", rows(list));

        tap(list, "Tikka Tuesday");
        Activity restaurant = next(home);
        assertEquals(RestaurantActivity.class, restaurant.getClass());
        // Reading the Vendor parcelable back works because next gave the unparcelled intent the
        // test class loader.
        assertEquals(102, ((Vendor) restaurant.getIntent().getParcelableExtra("v")).getId());
        assertEquals(212, restaurant.getIntent().getIntExtra("p", 0));
        idleUntil("the deal's product", () -> screen(restaurant).contains("Chicken Tikka Pizza"));
        // Finishing lets the next idle round destroy the restaurant screen, since idleUntil ends
        // finishing screens, before the list is tapped again.
        restaurant.finish();

        // The first row belongs to no single vendor: tapping it stays on home and applies a
        // filter, shown by the "Filters: Deal days" label, which both restaurants of the area
        // pass.
        tap(list, "Deal days");
        idleUntil("the filtered restaurants", () -> screen(home).contains("Filters: Deal days"));
        assertTrue(screen(home), screen(home).contains("Karachi Biryani House"));
        assertTrue(screen(home), screen(home).contains("Sea View Pizza"));
    }

    @Test
    public void linkShowsOneVendorsDealsWhichFollowTheArea() throws Exception {
        homeWithRestaurants();
        // coldStart keeps the area chosen above in storage but drops every static, so the link is
        // handled as by a newly started process.
        coldStart();
        Activity link = launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tastykhana://open?s=e&v=102")));
        // The link activity starts one intermediate screen, which in turn starts home, hence two
        // calls to next.
        FragmentActivity home = (FragmentActivity) next(next(link));
        // With v=102 in the link, only that vendor's single deal is listed.
        assertEquals("Tikka Tuesday every day\nRs. 150 off every Chicken Tikka Pizza\n", rows(deals(home)));

        drawer(home, "Address");
        chooseArea(home, "Lahore", "Gulberg", "Gulberg II");
        idleUntil("Lahore's restaurants", () -> screen(home).contains("Gulberg Karahi"));
        drawer(home, "Deals");
        // Two GET /discounts calls mean the deals were fetched once for the link and again after
        // the area change; the second must carry area_id=211.
        idleUntil("the new area's deals", () -> app.server.calls("GET", "/discounts").size() == 2);
        assertTrue(app.server.calls("GET", "/discounts").get(1).get("query").getAsString().contains("area_id=211"));
        // The link's vendor has no deals in the new area, so the empty message shows rather than a
        // list.
        idleUntil("no deals of that vendor there", () -> screen(home).contains("There are no deals in your area."));
    }

    @Test
    public void dealsAskForAnAreaThenShowItsDeals() {
        FragmentActivity home = firstRunToHome("Pakistan");
        drawer(home, "Deals");
        // No area has been chosen on first run, so the page asks for one instead of loading deals.
        assertTrue(screen(home), screen(home).contains("Choose your area to see the deals near you."));

        drawer(home, "Address");
        chooseArea(home, "Karachi", "Clifton", "Block 2");
        idleUntil("the restaurants", () -> screen(home).contains("Sea View Pizza"));
        drawer(home, "Deals");
        idleUntil("the area's deals", () -> screen(home).contains("Tikka Tuesday every day"));
        // Once the area's deals have loaded, the prompt must be gone, not shown beside them.
        assertFalse(screen(home).contains("Choose your area"));
    }
}
