/*
 * Covers the two start paths from the splash screen. A first run opens onboarding with the country
 * list the test server returns, and a later start goes straight to home with the area chosen in an
 * earlier session.
 */
package com.taltavik.tastykhana.activities;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import com.taltavik.tastykhana.testing.AppTestRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public AppTestRule app = new AppTestRule();

    @Test
    public void firstRunOpensOnboardingWithTheServersCountries() {
        Activity onboarding = next(launch(SplashScreenActivity.class, new Intent()));
        assertEquals(OnboardingActivity.class, onboarding.getClass());
        ListView countries = (ListView) onboarding.findViewById(android.R.id.list);
        // The list is polled until its three rows have loaded. The screen text must then show
        // Bangladesh directly followed by Pakistan.
        idleUntil("the country list", () -> countries.getCount() == 3);
        assertTrue(screen(onboarding), screen(onboarding).contains("Bangladesh\nPakistan"));
    }

    @Test
    public void aChosenAreaOpensHomeWithItsRestaurantsOnTheNextStart() throws Exception {
        homeWithRestaurants();
        // The cold start sits between the two runs, so only what the first run left behind decides
        // where the second launch goes.
        coldStart();
        Activity next = next(launch(SplashScreenActivity.class, new Intent()));
        assertEquals(HomeActivity.class, next.getClass());
        assertEquals("s", next.getIntent().getStringExtra("s"));
        idleUntil("the area's restaurants", () -> screen(next).contains("Karachi Biryani House"));
        assertTrue(screen(next).contains("Clifton Block 2"));
    }
}
