/*
 * Sends the broadcasts the app's receivers handle and checks where they lead: an opened push
 * carrying a link parameter, and an install referrer. The push test follows the started intent
 * through the link activity and the splash to home's deals. The referrer test reads the string
 * back from the push SDK's device info and its parts from the tag manager's data layer.
 */
package com.taltavik.tastykhana.net;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.ad4screen.sdk.A4S;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.taltavik.tastykhana.activities.DeepLinkActivity;
import com.taltavik.tastykhana.activities.HomeActivity;
import com.taltavik.tastykhana.activities.SplashScreenActivity;
import com.taltavik.tastykhana.testing.AppTestRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @Rule public AppTestRule app = new AppTestRule();

    @Test
    public void anOpenedPushWithALinkOpensTheLinkedScreenThroughTheSplash() throws Exception {
        homeWithRestaurants();
        coldStart();
        Application context = RuntimeEnvironment.getApplication();
        // An opened push is this action with the PUSH_NOTIFICATIONS category; its link parameters
        // travel in the "l" extra.
        Intent push = new Intent("com.ad4screen.sdk.intent.action.CLICKED");
        push.addCategory("com.ad4screen.sdk.intent.category.PUSH_NOTIFICATIONS");
        push.putExtra("l", "s=e&c=pk");
        context.sendBroadcast(push);
        idleFor(50);
        // The start is read from the application's shadow, since a broadcast receiver has no
        // activity to start from.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), started.getComponent().getClassName());
        // The raw parameters become the query of the data URI handed to the link activity.
        assertEquals("http://deeplink.example/push?s=e&c=pk", started.getDataString());

        Activity splash = next(launch(DeepLinkActivity.class, started));
        assertEquals(SplashScreenActivity.class, splash.getClass());
        // The "from" extra tells the splash it was reached through a link.
        assertEquals("deeplink", splash.getIntent().getStringExtra("from"));
        Activity home = next(splash);
        assertEquals(HomeActivity.class, home.getClass());
        idleUntil("the deals page", () -> screen(home).contains("Tikka Tuesday every day"));
    }

    @Test
    public void theInstallReferrerReachesBothAttributionHandlers() {
        Application context = RuntimeEnvironment.getApplication();
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER");
        // The push SDK keeps the whole referrer string, while each of the four utm parameters goes
        // under its own key in the data layer.
        install.putExtra("referrer", "utm_source=ads&utm_campaign=spring&utm_content=g1&utm_term=pizza");
        context.sendBroadcast(install);
        idleFor(50);
        assertEquals("utm_source=ads&utm_campaign=spring&utm_content=g1&utm_term=pizza",
                A4S.get(context).getDeviceInfo().getString("referrer"));
        DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
        // utm_source maps to installNetwork, utm_campaign to installCampaign, utm_content to
        // installAdgroup and utm_term to installCreative.
        assertEquals("ads", dataLayer.get("installNetwork"));
        assertEquals("spring", dataLayer.get("installCampaign"));
        assertEquals("g1", dataLayer.get("installAdgroup"));
        assertEquals("pizza", dataLayer.get("installCreative"));
    }
}
