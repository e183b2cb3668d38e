/*
 * Walks the account flows in Robolectric tests: opening drawer items, tapping and reading list
 * rows, finding a shown dialog fragment, and logging in through the login screen. Static helpers
 * from AppTestRule do the waiting, the launching and the moves to the next screen, and the methods
 * here chain them. logInFromAccount hands the login result back to the home screen by hand,
 * because Robolectric does not do it.
 */
package com.taltavik.tastykhana.testing;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.ListView;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.SplashScreenActivity;
import com.taltavik.tastykhana.utils.ConfigurationStore;

/** Steps of the account, help, deals and reorder journeys: the drawer, dialogs, logging in. */
public final class UserSteps {
    /**
     * The class only holds static steps and is never instantiated.
     */
    private UserSteps() {
    }

    /** Opens the home screen's drawer item whose row shows the label. */
    public static void drawer(FragmentActivity home, String label) {
        ListView list = (ListView) home.findViewById(R.id.leftDrawer);
        for (int i = 0; i < list.getCount(); i++) {
            // This is a prefix match, so the label must begin the row's text, whereas tap and the
            // other finders use contains.
            if (texts(list.getAdapter().getView(i, null, list)).startsWith(label)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                // Runs the tasks that the click posted to the main looper without moving its
                // clock.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + label);
    }

    /** Taps the first row of the list whose view shows the text. */
    public static void tap(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // The error lists every row's text, to show what was there instead.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** The texts of a list's rows, one per line. */
    public static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        // Rows are built fresh from the adapter, so rows off the screen are included.
        for (int i = 0; i < list.getCount(); i++) out.append(texts(list.getAdapter().getView(i, null, list)));
        return out.toString();
    }

    /** Starts the app again from the launcher and opens the address book until it lists the street or the login is gone; its rows. */
    public static String addressBookAfterColdStart(String street) throws Exception {
        coldStart();
        // The screen that the splash screen moves on to is used as the home screen.
        FragmentActivity home = (FragmentActivity) next(launch(SplashScreenActivity.class, new Intent()));
        drawer(home, "Account");
        home.findViewById(R.id.buttonAddressBook).performClick();
        ListView addresses = (ListView) next(home).findViewById(R.id.listViewAddresses);
        // The wait ends either when the street shows or when the user is no longer logged in. The
        // rows are returned in both cases, and the caller decides.
        idleUntil("the addresses", () -> rows(addresses).contains(street) || !ConfigurationStore.isUserLoggedIn());
        return rows(addresses);
    }

    /** The dialog fragment shown at the top of the activity, searching child managers too. */
    public static DialogFragment dialog(FragmentActivity activity) {
        return dialog(activity.getSupportFragmentManager());
    }

    private static DialogFragment dialog(FragmentManager fm) {
        if (fm.getFragments() == null) return null;
        // The walk runs from the last fragment back, so the most recently added dialog wins.
        for (int i = fm.getFragments().size() - 1; i >= 0; i--) {
            Fragment f = fm.getFragments().get(i);
            if (f == null) continue;
            // Child managers are searched before the fragment itself, so a dialog shown by a
            // fragment wins over its host. HomeSteps.find uses the reverse order.
            DialogFragment inner = dialog(f.getChildFragmentManager());
            if (inner != null) return inner;
            // Only a dialog that is added and showing counts, so a dismissed one still held in the
            // manager is skipped.
            if (f instanceof DialogFragment && f.isAdded() && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) return (DialogFragment) f;
        }
        return null;
    }

    /** On a login screen: types the e-mail and password and taps Login. */
    public static void logIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        // Nothing waits after the tap; callers wait for the outcome themselves.
        login.findViewById(R.id.buttonLogin).performClick();
    }

    /** From the home screen: Account, Login, the seed customer's e-mail and password; back on the account page. */
    public static void logInFromAccount(FragmentActivity home, String email) {
        drawer(home, "Account");
        home.findViewById(R.id.buttonLogin).performClick();
        Activity login = next(home);
        // The password is fixed, and only the e-mail varies.
        logIn(login, email, "secret12");
        // Both conditions are needed, so a login screen that closes without logging in keeps the
        // wait going until it fails.
        idleUntil("the login", () -> login.isFinishing() && ConfigurationStore.isUserLoggedIn());
        // This is the same hand-off as CheckoutSteps.returnResult. Robolectric matches the login's
        // intent to find the request code and then calls home's onActivityResult.
        shadowOf(home).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // The profile counts as shown once its save-changes button exists.
        idleUntil("the profile", () -> home.findViewById(R.id.buttonSaveChanges) != null);
    }
}
