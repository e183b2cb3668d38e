/*
 * Builds the explicit intents that open the main screens, and separately starts the
 * closed-ordering dialog. Each goTo method only names its target activity; the caller adds the
 * extras and chooses how to start it. openClosedDialog works differently: it reads the stored
 * country configuration and the application context itself, so it can be called from code that has
 * no activity.
 */
package com.taltavik.tastykhana.utils;

import android.content.Context;
import android.content.Intent;

import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.activities.AddressBookActivity;
import com.taltavik.tastykhana.activities.FPClosedDialogActivity;
import com.taltavik.tastykhana.activities.HelpActivity;
import com.taltavik.tastykhana.activities.HomeActivity;
import com.taltavik.tastykhana.activities.LoginActivity;
import com.taltavik.tastykhana.activities.OnboardingActivity;
import com.taltavik.tastykhana.activities.PaymentActivity;
import com.taltavik.tastykhana.activities.ProductDetailsActivity;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.data.models.CountryLocalData;

/**
 * Intents for the app's screens. Callers add their extras and start them.
 */
public abstract class NavigationUtils {

    /**
     * Shows the closed dialog when the stored country configuration says ordering is closed. May
     * run on a network thread, so it starts from the application context in a new task.
     */
    public static void openClosedDialog() {
        // Nothing is shown while the configuration or its API section is missing; only an explicit
        // not-opened flag triggers the dialog.
        CountryLocalData config = ConfigurationStore.getConfiguration();
        Context context = FoodpandaApplication.getAppContext();
        if (context != null && config != null && config.getApiConfiguration() != null
                && !config.getApiConfiguration().isOpened()) {
            Intent i = new Intent(context, FPClosedDialogActivity.class);
            // NEW_TASK is required to start an activity from a non-activity context. SINGLE_TOP
            // and REORDER_TO_FRONT bring an existing dialog forward instead of stacking a new copy
            // on each call.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(i);
        }
    }

    public static Intent goToHomeActivity(Context context) {
        return new Intent(context, HomeActivity.class);
    }

    public static Intent goToOnBoarding(Context context) {
        return new Intent(context, OnboardingActivity.class);
    }

    /**
     * Extra "s": "l" login (default) or "r" register; "screen_tag" and "email" go to the page.
     */
    public static Intent goToLoginOrRegister(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    public static Intent goToAddressBook(Context context) {
        return new Intent(context, AddressBookActivity.class);
    }

    public static Intent goToRestaurantActivity(Context context) {
        return new Intent(context, RestaurantActivity.class);
    }

    public static Intent goToHelp(Context context) {
        return new Intent(context, HelpActivity.class);
    }

    public static Intent goToProductDetailsActivity(Context context) {
        return new Intent(context, ProductDetailsActivity.class);
    }

    public static Intent goToPaymentActivity(Context context) {
        return new Intent(context, PaymentActivity.class);
    }
}
