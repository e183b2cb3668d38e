/*
 * Tests the home screen's restaurant list under Robolectric against the server in AppTestRule. The
 * tests cover the first-load help overlay, the filter drawer and its clear button, sorting, the
 * rebuild of the filters after a rotation and an area change, server events, search, the
 * suggestion mail for an empty area, dropping a stored area the server no longer lists, and list
 * deep links. Most checks read the rendered screen text or the vendor list's items after giving
 * the main looper time with idleFor, idleUntil or animate.
 */
package com.taltavik.tastykhana.fragments.restaurant;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.HomeSteps.tapDrawer;
import static com.taltavik.tastykhana.testing.RestaurantSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import com.google.gson.JsonArray;
import com.taltavik.tastykhana.activities.SplashScreenActivity;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import org.robolectric.shadows.ShadowToast;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.fragments.tutorial.HelpDialogFragment;
import com.taltavik.tastykhana.testing.AppTestRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestaurantsListTest {
    @Rule public AppTestRule app = new AppTestRule();

    /**
     * Uses the fragment tagged RestaurantsListFragment.TAG when there is one. Otherwise it takes
     * the most recently added fragment in the support manager, and that fallback throws on an
     * empty list.
     */
    private static Fragment listFragment(FragmentActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag(RestaurantsListFragment.TAG) != null
                ? home.getSupportFragmentManager().findFragmentByTag(RestaurantsListFragment.TAG)
                : home.getSupportFragmentManager().getFragments().get(home.getSupportFragmentManager().getFragments().size() - 1);
    }

    @Test
    public void filterDrawerFiltersSortsAndDeleteFiltersClearsBoth() {
        FragmentActivity home = homeWithRestaurants();
        Fragment list = listFragment(home);
        // first load: the filter help overlay, once
        DialogFragment help = (DialogFragment) list.getChildFragmentManager().findFragmentByTag(HelpDialogFragment.TAG);
        assertNotNull(help);
        // A tap anywhere on the overlay's view dismisses it, and the time given afterwards lets
        // the removal take effect before the null check.
        help.getView().performClick();
        idleFor(100);
        assertNull(list.getChildFragmentManager().findFragmentByTag(HelpDialogFragment.TAG));

        View drawer = home.getSupportFragmentManager().findFragmentById(R.id.filterDrawer).getView();
        shadowOf(home).clickMenuItem(R.id.action_filter);
        // The drawer opens with an animation, so time is advanced before its state is asserted.
        animate(home, 1000);
        assertTrue(((com.taltavik.tastykhana.activities.HomeActivity) home).isFilterDrawerOpened());
        // Ticking one cuisine filters the list to that cuisine and clears the all-cuisines switch.
        box(drawer.findViewById(R.id.cuisinesLayout), "Pizza").performClick();
        idleFor(100);
        String shown = screen(home);
        assertTrue(shown, shown.contains("Filters: Pizza") && shown.contains("Sea View Pizza"));
        assertFalse(shown, shown.contains("Karachi Biryani House"));
        assertFalse(((android.widget.CompoundButton) drawer.findViewById(R.id.allCuisinesButton)).isChecked());

        ListView vendors = pickerList(home.getSupportFragmentManager());
        // The clear button sits inside the vendor list, yet it clears both the list's filter and
        // the drawer's ticks. The result is checked on both sides: two open restaurants again,
        // Pizza unticked and all cuisines ticked.
        vendors.findViewById(R.id.deleteFiltersButton).performClick();
        idleFor(100);
        assertTrue(screen(home), screen(home).contains("Open restaurants (2)"));
        assertFalse(box(drawer.findViewById(R.id.cuisinesLayout), "Pizza").isChecked());
        assertTrue(((android.widget.CompoundButton) drawer.findViewById(R.id.allCuisinesButton)).isChecked());

        box(drawer.findViewById(R.id.quickFilters), "Vegetarian").performClick();
        idleFor(100);
        assertTrue(items(vendors), items(vendors).contains("Sea View Pizza") && !items(vendors).contains("Biryani"));

        // filters cleared again, then sorted by name descending
        vendors.findViewById(R.id.deleteFiltersButton).performClick();
        ((Spinner) drawer.findViewById(R.id.sortSpinner)).setSelection(1);
        idleFor(100);
        // items joins the rows with " | ", so this substring checks the order. Sea View Pizza
        // before Karachi Biryani House is name descending.
        assertTrue(items(vendors), items(vendors).contains("Sea View Pizza | Karachi Biryani House"));
    }

    @Test
    public void afterARotationAnotherAreasListRebuildsTheFilters() {
        // The activity is recreated before the area changes, so the filters must be rebuilt by the
        // recreated instance.
        FragmentActivity home = recreate(homeWithRestaurants());
        idleUntil("the restaurants again", () -> screen(home).contains("Sea View Pizza"));
        tapDrawer(home, R.string.NEXTGEN_ADDRESS);
        chooseArea(home, "Lahore", "Gulberg", "Gulberg II");
        idleUntil("Gulberg II's restaurants", () -> screen(home).contains("Gulberg Karahi"));
        View drawer = home.getSupportFragmentManager().findFragmentById(R.id.filterDrawer).getView();
        // The drawer's cuisines come from the new area's list, so a cuisine found only there, BBQ,
        // proves the rebuild.
        idleUntil("the new cuisines", () -> texts(drawer.findViewById(R.id.cuisinesLayout)).contains("BBQ"));
    }

    @Test
    public void eventsShowAndSearchFiltersTheVendorsAndSubmitOpensTheFirstMatch() {
        // The event is added before home starts, so it is part of the data home loads on its first
        // start.
        app.server.events("pk").add(new com.google.gson.JsonParser().parse(
                "{\"name\":\"rain\",\"actions\":[{\"type\":\"message\",\"message\":\"Rain in Karachi: slower deliveries\"}]}"));
        FragmentActivity home = homeWithRestaurants();
        assertTrue(screen(home), screen(home).contains("Rain in Karachi: slower deliveries"));
        MenuItem search = menuItem(home, R.id.action_search);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();
        // Without submitting, the query only filters the search list, and exactly one match is
        // expected.
        view.setQuery("pizza", false);
        ListView results = (ListView) listFragment(home).getView().findViewById(R.id.searchList);
        idleUntil("the search results", () -> results.getCount() == 1);
        assertEquals("Sea View Pizza", String.valueOf(results.getItemAtPosition(0)));
        // Submitting opens the first match, with the vendor in extra v and a non-null extra a.
        view.setQuery("pizza", true);
        Activity restaurant = next(home);
        assertEquals(RestaurantActivity.class, restaurant.getClass());
        assertEquals(102, ((Vendor) restaurant.getIntent().getParcelableExtra("v")).getId());
        assertNotNull(restaurant.getIntent().getParcelableExtra("a"));
        idleUntil("the pizza menu", () -> screen(restaurant).contains("Pizzas"));
    }

    @Test
    public void anAreaWithoutRestaurantsOffersTheSuggestionMail() {
        FragmentActivity home = firstRunToHome("Pakistan");
        chooseArea(home, "Karachi", "Gulshan-e-Iqbal", "Gulshan Block 6");
        idleUntil("the suggestion form", () -> screen(home).contains("Suggest a restaurant"));
        // A mail activity with a mailto SENDTO filter is registered so the suggestion intent has
        // something to resolve to.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(mail, mailto);

        ListView vendors = pickerList(home.getSupportFragmentManager());
        ((EditText) vendors.findViewById(R.id.restaurantName)).setText("Burns Road Nihari");
        vendors.findViewById(R.id.buttonSubmit).performClick();
        // With the street empty nothing is started and only the required-data toast shows.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.NEXTGEN_ERROR_REQUIRED_DATA_MISSING), ShadowToast.getTextOfLatestToast());

        ((EditText) vendors.findViewById(R.id.restaurantStreet)).setText("Burns Road");
        vendors.findViewById(R.id.buttonSubmit).performClick();
        Intent sent = shadowOf(home).getNextStartedActivity();
        // The mail body carries both the restaurant name and the street that were typed.
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Burns Road Nihari") && body.contains("Burns Road"));
    }

    @Test
    public void anAreaTheServerNoLongerHasClearsTheStoredArea() throws Exception {
        homeWithRestaurants();
        JsonArray areas = app.server.areas("pk");
        // The area is removed from the server's list, which is what the app reads on its next
        // start.
        for (int i = 0; i < areas.size(); i++) {
            if (areas.get(i).getAsJsonObject().get("id").getAsInt() == 11) areas.remove(i);
        }
        coldStart();
        Activity home = next(launch(SplashScreenActivity.class, new Intent()));
        // After a cold start the stored area is emptied, and the extra time lets the screen settle
        // before the old area and its restaurant are checked to be gone.
        idleUntil("the area cleared", () -> ConfigurationStore.getConfiguration().getSelectedArea() == null);
        idleFor(200);
        assertFalse(screen(home), screen(home).contains("Clifton Block 2"));
        assertFalse(screen(home), screen(home).contains("Karachi Biryani House"));
    }

    @Test
    public void aListLinkAppliesItsFiltersAndItsSearchOpensTheMatch() throws Exception {
        homeWithRestaurants();
        coldStart();
        Activity link = launch(com.taltavik.tastykhana.activities.DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tastykhana://open?s=s&f=Pizza&op=1")));
        FragmentActivity home = (FragmentActivity) next(next(link));
        idleUntil("the filtered list", () -> screen(home).contains("Filters:"));
        String shown = screen(home);
        assertTrue(shown, shown.contains("Filters: Pizza, Online payment") && shown.contains("Sea View Pizza"));
        assertFalse(shown, shown.contains("Karachi Biryani House"));

        coldStart();
        link = launch(com.taltavik.tastykhana.activities.DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tastykhana://open?s=s&q=biryani")));
        FragmentActivity home2 = (FragmentActivity) next(next(link));
        // the search opens with the query and, once the vendors are in, opens the top match
        Activity restaurant = next(home2);
        assertEquals(101, ((Vendor) restaurant.getIntent().getParcelableExtra("v")).getId());

        // back on the list, a rotation of home does not run the link's search again
        restaurant.finish();
        // Recreating home must not replay the link's search, so the query box comes back empty.
        FragmentActivity rotated = recreate(home2);
        idleFor(500);
        assertEquals("", ((SearchView) menuItem(rotated, R.id.action_search).getActionView()).getQuery().toString());
    }
}
