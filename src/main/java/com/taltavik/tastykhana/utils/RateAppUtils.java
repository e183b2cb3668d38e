/*
 * Gathers the prompts and outgoing intents around rating and feedback. showDialogIfNeeded checks
 * the stored order count and the rating flag, then showDialog adds the first step of the rating
 * dialog, and showAppInShop opens the store listing. suggestRestaurantEmail builds a support mail
 * from translated texts, appends getEmailBody's diagnostic footer, and sends it through sendEmail,
 * which reports whether a mail app took it.
 */
package com.taltavik.tastykhana.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.fragments.pickers.ImageDialog;

/**
 * Rate-the-app prompt, store page and the e-mails the app sends (feedback and restaurant
 * suggestions).
 */
public class RateAppUtils {

    /**
     * The prompt is offered from this many completed orders on.
     */
    private static final int ORDERS_BEFORE_RATING = 3;
    /**
     * Tag of the rating dialog fragment in the activity's fragment manager.
     */
    private static final String RATE_DIALOG_TAG = "rate_app_dialog";

    /**
     * Called once per closed thank-you screen, so each call counts one more order. True when
     * enough orders were made and the user has not rated the app yet.
     */
    public static boolean showDialogIfNeeded(Activity activity) {
        int orders = ConfigurationStore.getNoumbersOfOrders();
        // With 3 completed orders and no rating yet the result is true; at 2 orders it is false,
        // whatever the flag says.
        return orders >= ORDERS_BEFORE_RATING && ConfigurationStore.canShowRateAppDialog();
    }

    /**
     * Shows the first rating step; the dialog leads on to the review or feedback steps itself.
     * The transaction allows state loss because the event arrives while the activity may be in
     * the background.
     */
    public static void showDialog(Activity activity) {
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(ImageDialog.getInstance(ImageDialog.INITIAL_STEP), RATE_DIALOG_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Opens the store page of the package, in the store app when there is one, else on the web.
     */
    public static void showAppInShop(String packageName, Activity activity) {
        // The store app link is tried first, and the same id in a web link is the fallback.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * Mails a restaurant suggestion to the support address; the phone may be empty.
     */
    public static void suggestRestaurantEmail(Activity activity, String name, String street, String phone) {
        // The address, subject and body all go through the translations, so they follow the server
        // texts of the current language.
        TranslationUtils translations = TranslationUtils.getInstance();
        String to = translations.loadString(activity, null, null, R.string.NEXTGEN_SUPPORT_EMAIL);
        String title = translations.loadString(activity, null, null, R.string.NEXTGEN_SUGGEST_RESTAURANT_TITLE);
        // The body resource is a format that takes the name, street and phone in that order; a
        // null phone becomes empty so it does not print as "null".
        String body = translations.loadString(activity, null, null, R.string.NEXTGEN_SUGGEST_RESTAURANT_BODY,
                name, street, phone == null ? "" : phone) + getEmailBody(activity);
        if (!sendEmail(activity, title, body, to)) {
            // Shown only when no mail app could take the message.
            Utils.showToast(activity, R.string.NEXTGEN_FEEDBACK_ERROR);
        }
    }

    /**
     * Body of a feedback mail: room for the user's text, then the app, device and country details
     * support needs.
     */
    public static String getEmailBody(Activity activity) {
        String version;
        try {
            // Any failure to read the version leaves it blank instead of stopping the mail.
            version = DeviceUtils.getAppVersion();
        } catch (Exception e) {
            version = "";
        }
        String language = "";
        // The language stays empty until a country configuration with a language is stored.
        if (ConfigurationStore.getConfiguration() != null
                && ConfigurationStore.getConfiguration().getLanguage() != null) {
            language = ConfigurationStore.getConfiguration().getLanguage().getLanCode();
        }
        // The footer starts with blank lines so the user's own text goes above the dashed line.
        return "\n\n----------\n"
                + "App: " + activity.getPackageName() + " " + version + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Country: " + SharedPreferencesData.getCountryCode() + "\n"
                + "Language: " + language + "\n";
    }

    /**
     * Opens a mail app with the message filled in. False when no app can send mail.
     */
    public static boolean sendEmail(Activity activity, String title, String body, String to) {
        // SENDTO with a mailto URI narrows the handlers to mail apps; a null address gives a bare
        // mailto.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : to)));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Checked first so that the usual case with no mail app returns false without an
        // exception; the catch covers a failure when the activity is actually started.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }
}
