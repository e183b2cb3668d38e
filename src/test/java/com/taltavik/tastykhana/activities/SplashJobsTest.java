package com.taltavik.tastykhana.activities;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.HomeSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.fragments.UpdateDialog;
import com.taltavik.tastykhana.fragments.pickers.grouporder.CreateGroupOrderPageDialog;
import com.taltavik.tastykhana.testing.AppTestRule;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashJobsTest {
    @Rule public AppTestRule app = new AppTestRule();

    private static UpdateDialog updateDialog(FragmentActivity splash) {
        UpdateDialog[] dialog = new UpdateDialog[1];
        idleUntil("the update dialog", () -> (dialog[0] = find(splash, UpdateDialog.class)) != null && dialog[0].getView() != null);
        return dialog[0];
    }

    @Test
    public void aForcedUpdateOffersNoSkipAndClosingItClosesTheApp() {
        app.server.updates().addProperty("And_1.0", "force_update");
        FragmentActivity splash = launch(SplashScreenActivity.class, new Intent());
        UpdateDialog dialog = updateDialog(splash);
        String text = dialogText(dialog);
        assertTrue(text, text.contains("Download") && !text.contains("Skip"));
        idleFor(500);
        assertNull("held while the update is pending", shadowOf(splash).getNextStartedActivity());
        dialog.getDialog().cancel();
        idleFor(100);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void anOptionalUpdateCanBeDownloadedOrSkipped() throws Exception {
        app.server.updates().addProperty("And_1.0", "should_update");
        FragmentActivity splash = launch(SplashScreenActivity.class, new Intent());
        UpdateDialog dialog = updateDialog(splash);
        assertTrue(dialogText(dialog).contains("Skip"));
        dialog.getView().findViewById(R.id.buttonDownload).performClick();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals("market://details?id=com.taltavik.tastykhana", store.getDataString());
        assertTrue(splash.isFinishing());

        coldStart();
        FragmentActivity again = launch(SplashScreenActivity.class, new Intent());
        updateDialog(again).getView().findViewById(R.id.buttonSkip).performClick();
        assertEquals(OnboardingActivity.class, next(again).getClass());
    }

    @Test
    public void aGroupOrderLinkOnAFreshInstallOpensTheJoinDialogWithItsCode() {
        Intent link = new Intent().putExtra("s", "g").putExtra("c", "pk").putExtra("go", "ABC123");
        Activity home = next(launch(SplashScreenActivity.class, link));
        assertEquals(HomeActivity.class, home.getClass());
        CreateGroupOrderPageDialog[] join = new CreateGroupOrderPageDialog[1];
        idleUntil("the join dialog", () -> (join[0] = find((FragmentActivity) home, CreateGroupOrderPageDialog.class)) != null
                && join[0].getView() != null);
        assertEquals("ABC123", ((android.widget.TextView) join[0].getView().findViewById(R.id.editCodeBox)).getText().toString());
        assertEquals("pk", ConfigurationStore.getConfiguration().getCountry().getCode());
    }

    @Test
    public void aPhoneLanguageTheCountryLacksAsksForTheLanguage() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.FRENCH);
        try {
            Activity onboarding = next(launch(SplashScreenActivity.class, new Intent()));
            ListView countries = (ListView) onboarding.findViewById(android.R.id.list);
            idleUntil("the country list", () -> shows(countries, "Pakistan"));
            pick(countries, "Pakistan");
            idleUntil("the language page", () -> screen(onboarding).contains("اردو"));
            ListView languages = pickerList(((FragmentActivity) onboarding).getSupportFragmentManager());
            assertTrue(screen(onboarding), screen(onboarding).contains("English"));
            pick(languages, "اردو");
            Activity home = next(onboarding);
            assertEquals(HomeActivity.class, home.getClass());
            assertEquals("ur_PK", ConfigurationStore.getConfiguration().getLanguage().getLanCode());
        } finally {
            Locale.setDefault(before);
        }
    }
}
