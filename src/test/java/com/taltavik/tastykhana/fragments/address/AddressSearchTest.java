/*
 * Drives the home screen's address choice: city and area pickers with header search, GPS location,
 * street-address search in Bangladesh, and postcode search when a country is configured for it.
 * Each test starts from firstRunToHome for one country and polls whichever picker list the support
 * fragment manager is showing. app.server records which geocoding and address calls were made. The
 * show-restaurants button refuses until the needed level is chosen, and showRestaurants reads that
 * refusal back as the toast text.
 */
package com.taltavik.tastykhana.fragments.address;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.HomeSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.FPClosedDialogActivity;
import com.taltavik.tastykhana.fragments.pickers.area.CountryDataPickerFragment;
import com.taltavik.tastykhana.fragments.pickers.area.PostcodePickerFragment;
import com.taltavik.tastykhana.fragments.restaurant.RestaurantsListFragment;
import com.taltavik.tastykhana.testing.AppTestRule;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {
    @Rule public AppTestRule app = new AppTestRule();

    private static String showRestaurants(FragmentActivity home) {
        // The toast record is reset first, so the returned text comes from this click only, or is
        // null if the click shows no toast.
        ShadowToast.reset();
        home.findViewById(R.id.showRestaurantsButton).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void waitFor(FragmentActivity home, String place) {
        // Polls the picker list that is showing at each check, so it also follows a picker that
        // replaced the previous one.
        idleUntil(place, () -> shows(pickerList(home.getSupportFragmentManager()), place));
    }

    @Test
    public void pickersWithHeaderSearchAndGpsLeadToTheRestaurants() {
        FragmentActivity home = firstRunToHome("Pakistan");
        assertEquals("Please select your city first.", showRestaurants(home));
        home.findViewById(R.id.cityButton).performClick();
        waitFor(home, "Karachi");
        CountryDataPickerFragment picker = find(home, CountryDataPickerFragment.class);
        // The picker text starts with its title, followed by the cities in order.
        assertTrue(dialogText(picker), dialogText(picker).startsWith("City\nKarachi\nLahore\n"));
        pick(pickerList(home.getSupportFragmentManager()), "Karachi");
        waitFor(home, "Clifton");
        // The search action reveals the header search field, and the short idle lets it appear
        // before text is typed.
        picker.getView().findViewById(R.id.searchAction).performClick();
        idleFor(50);
        ((TextView) picker.getView().findViewById(R.id.headerSearchEditText)).setText("dha");
        // Typing "dha" leaves two rows, the letter header "D" and the DHA district. The next
        // assertion checks them in the text after the title line.
        idleUntil("only DHA", () -> pickerList(home.getSupportFragmentManager()).getCount() == 2);
        assertEquals("D\nDHA\n", dialogText(picker).substring(dialogText(picker).indexOf('\n') + 1));
        pick(pickerList(home.getSupportFragmentManager()), "DHA");
        waitFor(home, "DHA Phase 5");
        picker.dismiss();
        idleFor(50);
        // With only city and district chosen, the button still refuses, now asking for the area.
        assertEquals("Please select your area first.", showRestaurants(home));
        assertTrue(screen(home), screen(home).contains("Karachi\nDHA\n"));

        // The location button needs the fine-location permission and an enabled GPS provider, so
        // both are set on the Robolectric shadows before the tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home.findViewById(R.id.locationButton).performClick();
        idleFor(50);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(24.7925);
        here.setLongitude(67.064);
        here.setTime(System.currentTimeMillis());
        // The simulated fix lies in DHA Phase 6. The app must turn it into that area through a
        // geocode call and then show that area's restaurants.
        shadowOf(manager).simulateLocation(here);
        idleUntil("the restaurants near DHA Phase 6", () -> content(home) instanceof RestaurantsListFragment
                && screen(home).contains("DHA Phase 6") && screen(home).contains("Sea View Pizza"));
        assertFalse(app.server.calls("GET", "geocode").isEmpty());

        // The located area shows in its field and can be changed, as one picked by hand
        tapDrawer(home, R.string.NEXTGEN_ADDRESS);
        idleUntil("the address page", () -> screen(home).contains("Karachi\nDHA\nDHA Phase 6\n"));
        home.findViewById(R.id.areaButton).performClick();
        // The area picker opens with DHA Phase 5 listed, the same district's areas as when the
        // area is picked by hand.
        waitFor(home, "DHA Phase 5");
    }

    @Test
    public void aBangladeshStreetAddressIsSearchedAndCompletedWithItsDetailsThenAnotherInTheWholeCity() {
        FragmentActivity home = firstRunToHome("Bangladesh");
        home.findViewById(R.id.cityButton).performClick();
        waitFor(home, "Dhaka");
        pick(pickerList(home.getSupportFragmentManager()), "Dhaka");
        idleFor(200);
        CountryDataPickerFragment picker = find(home, CountryDataPickerFragment.class);
        TextView search = (TextView) picker.getView().findViewById(R.id.searchEditText);
        search.setText("R");
        // The 700 ms idle leaves room for any delayed search, and after a single letter none must
        // have been sent.
        idleFor(700);
        assertEquals("one letter sends no search", 0, app.server.calls("GET", "addresses/geocoding").size());
        search.setText("Road 11");
        waitFor(home, "Road 11 20, Banani, Dhaka 1213");
        // Picking a suggestion fetches its extended details once and loads the restaurants for
        // that address.
        pick(pickerList(home.getSupportFragmentManager()), "Road 11 20, Banani");
        idleUntil("the restaurants at Road 11", () -> screen(home).contains("Kacchi Ghar Banani"));
        assertTrue(screen(home), screen(home).contains("Road 11 20, Banani"));
        assertEquals(1, app.server.calls("GET", "addresses/extended_details").size());
        // Idling again after the pick checks that choosing from the list did not trigger a second
        // geocoding search.
        idleFor(700);
        assertEquals(1, app.server.calls("GET", "addresses/geocoding").size());

        // A new address is looked for in the whole city, not only in the chosen one's zone
        tapDrawer(home, R.string.NEXTGEN_ADDRESS);
        idleUntil("the address page", () -> home.findViewById(R.id.addressButton) != null);
        home.findViewById(R.id.addressButton).performClick();
        idleUntil("the address picker", () -> find(home, CountryDataPickerFragment.class) != null);
        ((TextView) find(home, CountryDataPickerFragment.class).getView().findViewById(R.id.searchEditText)).setText("Satmasjid");
        // Satmasjid Road is in Dhanmondi while the chosen address is in Banani, so finding it
        // shows that the search covers the whole city.
        waitFor(home, "Satmasjid Road 5, Dhanmondi");
    }

    @Test
    public void aPostcodeCountryPicksTheAreaByPostcodeAndAClosedCountrySaysWhenItOpens() {
        // location_type switches the country to postcode picking. With service hours set and the
        // clock fixed, the closed check gives the same answer on every run.
        app.server.configuration("pk").addProperty("location_type", "postcode");
        app.server.configuration("pk").addProperty("service_hours", "10:00-23:00");
        app.server.setClock(Clock.fixed(Instant.parse("2026-12-14T22:30:00Z"), ZoneOffset.UTC));
        FragmentActivity home = firstRunToHome("Pakistan");
        Intent[] closed = new Intent[1];
        // The closed notice is started from the application context rather than from home. The
        // intent is therefore taken from the application shadow, and its activity is launched by
        // hand.
        idleUntil("the closed dialog", () -> (closed[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Activity dialog = launch(FPClosedDialogActivity.class, closed[0]);
        assertEquals("We are closed now\nOpens at 10:00\nOK\n", screen(dialog));
        dialog.findViewById(R.id.closedButton).performClick();
        assertTrue(dialog.isFinishing());

        // After city and area, the postcode picker follows. Searching "756" narrows its list to
        // two rows, one of them Clifton Block 5.
        chooseArea(home, "Karachi", "Clifton");
        idleUntil("the postcode picker", () -> find(home, PostcodePickerFragment.class) != null);
        CountryDataPickerFragment picker = find(home, CountryDataPickerFragment.class);
        ((TextView) picker.getView().findViewById(R.id.searchEditText)).setText("756");
        waitFor(home, "Clifton Block 5");
        ListView list = pickerList(home.getSupportFragmentManager());
        assertEquals(2, list.getCount());
        pick(list, "Clifton Block 5");
        idleUntil("the restaurants", () -> screen(home).contains("Clifton Block 5") && screen(home).contains("Sea View Pizza"));
    }
}
