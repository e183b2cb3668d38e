/*
 * Launches the splash and onboarding screens under Robolectric, with update flags and country
 * choices set on the test server, and checks which dialogs appear and which activity starts next.
 * Update flags are properties keyed by app version, optionally with a country suffix. A forced
 * update must hold navigation until its dialog is cancelled, and cancelling finishes the activity.
 * The onboarding tests share bangladeshLanguagePage, which changes the JVM-wide default locale, so
 * restorePhoneLocale must run after each test to keep later tests on the original locale.
 */
package com.taltavik.tastykhana.activities;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.HomeSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.fragments.UpdateDialog;
import com.taltavik.tastykhana.fragments.vouchers.NewVoucherDialogFragment;
import com.taltavik.tastykhana.testing.AppTestRule;
import com.taltavik.tastykhana.testing.UserSteps;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import java.util.Locale;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashJobsTest {
    @Rule public AppTestRule app = new AppTestRule();

    private static UpdateDialog updateDialog(FragmentActivity splash) {
        // The one-element array lets the polling lambda keep the dialog it found, because a lambda
        // cannot assign a local variable. The wait also requires getView(), so callers can look up
        // the dialog's buttons straight away.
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
        // Half a second of idling first shows that the splash does not move on by itself while a
        // forced update is pending. Cancelling must then finish it without starting any other
        // activity.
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
        // Download opens the store entry for the app's package and finishes the splash as well.
        assertEquals("market://details?id=com.taltavik.tastykhana", store.getDataString());
        assertTrue(splash.isFinishing());

        // After a cold start the optional update is offered again, and Skip carries on to
        // onboarding as on a normal first run.
        coldStart();
        FragmentActivity again = launch(SplashScreenActivity.class, new Intent());
        updateDialog(again).getView().findViewById(R.id.buttonSkip).performClick();
        assertEquals(OnboardingActivity.class, next(again).getClass());
    }

    /**
     * Read when the test instance is built, before any test changes the default, so it holds the
     * phone's own locale.
     */
    private final Locale phoneLocale = Locale.getDefault();

    @After
    public void restorePhoneLocale() {
        // Locale.setDefault is JVM-wide, so without this the German locale set by
        // bangladeshLanguagePage would carry into the tests that follow.
        Locale.setDefault(phoneLocale);
    }

    /** A German phone on a fresh install: Bangladesh picked on the onboarding, which asks for the language under its new voucher. */
    private static FragmentActivity bangladeshLanguagePage() {
        Locale.setDefault(Locale.GERMANY);
        FragmentActivity onboarding = (FragmentActivity) next(launch(SplashScreenActivity.class, new Intent()));
        ListView countries = (ListView) onboarding.findViewById(android.R.id.list);
        idleUntil("the country list", () -> shows(countries, "Bangladesh"));
        pick(countries, "Bangladesh");
        // The Bangla entry appearing on screen marks the language page. The voucher dialog is
        // awaited too, so every caller starts with that dialog up.
        idleUntil("the language page", () -> screen(onboarding).contains("বাংলা"));
        idleUntil("the new voucher", () -> find(onboarding, NewVoucherDialogFragment.class) != null);
        return onboarding;
    }

    @Test
    public void theLanguageChosenOnTheFirstStartShowsOnHomeAndInTheRegisterForm() {
        FragmentActivity onboarding = bangladeshLanguagePage();
        // The voucher dialog is closed first, so the language picker list beneath it can be used.
        closeNewVoucher(onboarding);
        pick(pickerList(onboarding.getSupportFragmentManager()), "বাংলা");
        FragmentActivity home = (FragmentActivity) next(onboarding);
        // Home is polled until the drawer shows its Bangla text. The register form must then use
        // the same language for its hints, and the last-name hint is checked only by its prefix.
        idleUntil("the drawer in Bangla", () -> drawer(home).contains("ঠিকানা"));
        UserSteps.drawer(home, "Account");
        home.findViewById(R.id.buttonRegister).performClick();
        Activity register = next(home);
        EditText firstName = (EditText) register.findViewById(R.id.userDataFields).findViewWithTag("first_name");
        EditText lastName = (EditText) register.findViewById(R.id.userDataFields).findViewWithTag("last_name");
        idleUntil("the form in Bangla", () -> "নামের প্রথম অংশ".equals(String.valueOf(firstName.getHint())));
        assertTrue(String.valueOf(lastName.getHint()).startsWith("নামের শেষ অংশ"));
    }

    @Test
    public void theCountrysNewVoucherPopsUpOnceOnTheFirstStart() {
        FragmentActivity onboarding = bangladeshLanguagePage();
        // closeNewVoucher returns the dialog's text, which must name the Bangladesh voucher code.
        assertTrue(closeNewVoucher(onboarding).contains("DHAKA100"));
        pick(pickerList(onboarding.getSupportFragmentManager()), "English");
        FragmentActivity home = (FragmentActivity) next(onboarding);
        // Half a second on home with no voucher dialog shows that it is not shown a second time.
        idleFor(500);
        assertNull(find(home, NewVoucherDialogFragment.class));
    }

    @Test
    public void aForcedUpdateForTheChosenCountryHoldsTheFirstStartAndClosingItClosesTheApp() {
        // The key carries the "_pk" suffix, so the update applies only once Pakistan is picked,
        // and the dialog appears on onboarding rather than on the splash.
        app.server.updates().addProperty("And_1.0_pk", "force_update");
        FragmentActivity onboarding = (FragmentActivity) next(launch(SplashScreenActivity.class, new Intent()));
        ListView countries = (ListView) onboarding.findViewById(android.R.id.list);
        idleUntil("the country list", () -> shows(countries, "Pakistan"));
        pick(countries, "Pakistan");
        UpdateDialog dialog = updateDialog(onboarding);
        assertFalse(dialogText(dialog).contains("Skip"));
        idleUntil("the new voucher", () -> find(onboarding, NewVoucherDialogFragment.class) != null);
        closeNewVoucher(onboarding);
        // Waiting for the country's API configuration, plus a little more time, gives onboarding
        // every chance to move on. It must still start nothing while the forced update is pending.
        idleUntil("the country's configuration", () -> ConfigurationStore.getConfiguration().getApiConfiguration() != null);
        idleFor(300);
        assertNull("held while the update is pending", shadowOf(onboarding).getNextStartedActivity());
        dialog.getDialog().cancel();
        idleFor(100);
        assertTrue(onboarding.isFinishing());
        assertNull(shadowOf(onboarding).getNextStartedActivity());
    }
}
