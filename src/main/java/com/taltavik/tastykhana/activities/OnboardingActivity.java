/*
 * Runs the first-run pages: the country page, then the language page when asked for it, then the
 * home screen. It counts the FPDialogFragment dialogs that are open; when the pages ask to go on
 * while one is open, it waits and goes home when the last one is dismissed. It listens on the
 * EventBus for language changes, which it applies, and for new push vouchers, which it shows as a
 * dialog.
 */
package com.taltavik.tastykhana.activities;

import android.os.Bundle;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.NewPushVoucherEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.LanguageChangedEvent;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.custom.fragments.FPDialogFragment;
import com.taltavik.tastykhana.fragments.UpdateDialog;
import com.taltavik.tastykhana.fragments.splashscreen.CountrySplashPage;
import com.taltavik.tastykhana.fragments.splashscreen.LanguageSplashPage;
import com.taltavik.tastykhana.fragments.vouchers.NewVoucherDialogFragment;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.Utils;

import de.greenrobot.event.EventBus;

/**
 * First run: the country page, then the language page when the country has no stored language,
 * then the home screen, whose address page is the first onboarding screen. As on the splash, the
 * chosen language is applied here, and an open dialog (update, new voucher) holds the way on.
 */
public class OnboardingActivity extends FoodPandaActivity implements
        CountrySplashPage.CountrySplashPageInterface, LanguageSplashPage.LanguageSplashPageInterface,
        FPDialogFragment.FPDialogInterface, UpdateDialog.UpdateDialogListener {

    /**
     * Fragment tags for the two pages.
     */
    private static final String COUNTRY_PAGE_TAG = "country_page";
    private static final String LANGUAGE_PAGE_TAG = "language_page";

    /**
     * Dialogs created and not yet dismissed; going home waits while this is above zero.
     */
    private int mDialogsShown = 0;
    /**
     * Set when the pages asked to go home while a dialog was open; cleared when that delayed move
     * runs.
     */
    private boolean mGoHomeWhenDialogsClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_container);
        if (savedInstanceState == null) {
            // Without a country list in the arguments the page loads it itself
            showFragment(new CountrySplashPage(), COUNTRY_PAGE_TAG, false, R.id.screenContainer);
        }
        // Checked first so a second registration of the same activity is not attempted.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered on destroy so the bus holds no reference to a finished activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    public void onEvent(LanguageChangedEvent event) {
        Utils.setLocaleLanguage(event.newLanguage, this);
    }

    public void onEvent(NewPushVoucherEvent event) {
        // An event without a voucher is ignored.
        if (event.voucher != null) {
            NewVoucherDialogFragment.showNewVoucherDialog(event.voucher, this, null);
        }
    }

    @Override
    public void showNextFragment() {
        // Back from the language page returns to the country page
        showFragment(LanguageSplashPage.getInstance(), LANGUAGE_PAGE_TAG, true, R.id.screenContainer);
    }

    @Override
    public void showOnboardingScreens() {
        // Example: an update dialog is open (count 1) when the language is chosen, so only the
        // flag is set and the home screen waits for the dismissal.
        if (mDialogsShown > 0) {
            mGoHomeWhenDialogsClosed = true;
        } else {
            // Finished after starting home, so back from home does not return to onboarding.
            startActivity(NavigationUtils.goToHomeActivity(this));
            finish();
        }
    }

    @Override
    public void onDialogCreated(FPDialogFragment dialog) {
        mDialogsShown++;
    }

    @Override
    public void onDialogDismissed(FPDialogFragment dialog) {
        // Floored at zero, so a dismissal without a counted creation cannot make the count
        // negative.
        mDialogsShown = Math.max(0, mDialogsShown - 1);
        // isFinishing stops a second home launch once the activity is already closing, e.g. after
        // a forced update.
        if (mDialogsShown == 0 && mGoHomeWhenDialogsClosed && !isFinishing()) {
            // Cleared before calling, so the call starts home instead of only setting the flag
            // again.
            mGoHomeWhenDialogsClosed = false;
            showOnboardingScreens();
        }
    }

    @Override
    public void updateDialogClosed(boolean closeApp) {
        // Closing a forced update closes the app
        if (closeApp) {
            // A plain close (false) leaves onboarding where it was.
            finish();
        }
    }
}
