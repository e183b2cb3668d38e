package com.taltavik.tastykhana.activities;

import android.os.Bundle;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.fragments.splashscreen.CountrySplashPage;
import com.taltavik.tastykhana.fragments.splashscreen.LanguageSplashPage;
import com.taltavik.tastykhana.utils.NavigationUtils;

/**
 * First run: the country page, then the language page when the country has no stored language,
 * then the home screen, whose address page is the first onboarding screen.
 */
public class OnboardingActivity extends FoodPandaActivity implements
        CountrySplashPage.CountrySplashPageInterface, LanguageSplashPage.LanguageSplashPageInterface {

    private static final String COUNTRY_PAGE_TAG = "country_page";
    private static final String LANGUAGE_PAGE_TAG = "language_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_container);
        if (savedInstanceState == null) {
            // Without a country list in the arguments the page loads it itself
            showFragment(new CountrySplashPage(), COUNTRY_PAGE_TAG, false, R.id.screenContainer);
        }
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    public void showNextFragment() {
        // Back from the language page returns to the country page
        showFragment(LanguageSplashPage.getInstance(), LANGUAGE_PAGE_TAG, true, R.id.screenContainer);
    }

    @Override
    public void showOnboardingScreens() {
        startActivity(NavigationUtils.goToHomeActivity(this));
        finish();
    }
}
