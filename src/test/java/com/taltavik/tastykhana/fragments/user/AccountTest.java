/*
 * Robolectric tests drive the account screens of the app and check both what the screens show and
 * what the server held by the test rule recorded. Each test starts on a home screen with
 * restaurants and works through login, profile, password, address book, Facebook login or logout
 * by clicking views and waiting on toasts, dialogs or list counts. Two things are shared between
 * the screens and the assertions: the server's customer records and calls, and the login flag in
 * ConfigurationStore. Some steps edit a server record mid-test and then expect the app to answer
 * differently.
 */
package com.taltavik.tastykhana.fragments.user;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.google.gson.JsonObject;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.AddressBookActivity;
import com.taltavik.tastykhana.activities.LoginActivity;
import com.taltavik.tastykhana.data.models.Address;
import com.taltavik.tastykhana.testing.AppTestRule;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * app.server is the server whose customer records, mails and recorded calls the assertions
     * read; the static helpers from AppTestRule and UserSteps act on the app under this rule.
     */
    @Rule public AppTestRule app = new AppTestRule();

    /**
     * Scans the customer list the server keeps under "pk" and returns the first record whose email
     * equals the argument, skipping records with no email; if none matches it returns null, and
     * callers chain get on the result.
     */
    private JsonObject customer(String email) {
        for (JsonObject c : app.server.customers("pk")) {
            if (c.has("email") && email.equals(c.get("email").getAsString())) return c;
        }
        return null;
    }

    /**
     * Needs the dialog to be showing, since the field is looked up through getDialog() and cast
     * straight to EditText.
     */
    private static void typeIn(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.getDialog().findViewById(id)).setText(text);
    }

    @Test
    public void logInEditProfileChangePasswordAddressBookAndLogOut() {
        FragmentActivity home = homeWithRestaurants();
        drawer(home, "Account");
        assertTrue(screen(home), screen(home).contains("Log in\nRegister"));
        // The configuration carries no Facebook app id here, so the Facebook button stays hidden;
        // the second test adds one and expects it visible.
        assertEquals("no Facebook id in the configuration", View.GONE, home.findViewById(R.id.loginFacebook).getVisibility());

        home.findViewById(R.id.buttonLogin).performClick();
        Activity login = next(home);
        assertEquals(LoginActivity.class, login.getClass());
        // A wrong password must leave the login screen open and the user logged out, with only the
        // error toast to show for it.
        logIn(login, "ayesha@example.com", "wrong12");
        idleUntil("the login error", () -> "Invalid e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ConfigurationStore.isUserLoggedIn());
        assertFalse(login.isFinishing());

        logIn(login, "ayesha@example.com", "secret12");
        idleUntil("the login", () -> login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Feeds the login's RESULT_OK back to home as an activity result would be, and the account
        // panel then switches to the profile.
        shadowOf(home).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        idleUntil("the profile", () -> screen(home).contains("ayesha@example.com"));
        assertTrue(screen(home), screen(home).contains("Ayesha\nMalik"));

        View form = home.findViewById(R.id.userDataFields);
        ((EditText) form.findViewWithTag("last_name")).setText("Khan");
        home.findViewById(R.id.buttonSaveChanges).performClick();
        idleUntil("the saved profile", () -> "Changes saved".equals(ShadowToast.getTextOfLatestToast()));
        // The edited last name is checked on the server record, not only on screen.
        assertEquals("Khan", customer("ayesha@example.com").get("last_name").getAsString());

        home.findViewById(R.id.buttonChangePassword).performClick();
        idleUntil("the password dialog", () -> dialog(home) instanceof ChangePasswordDialogFragment);
        DialogFragment change = dialog(home);
        // The old password is wrong, so the server refuses: the same dialog stays open and the
        // stored password is still secret12.
        typeIn(change, R.id.editTextOldPassword, "secret99");
        typeIn(change, R.id.editTextPassword, "newpass1");
        typeIn(change, R.id.editTextConfirmPassword, "newpass1");
        change.getDialog().findViewById(R.id.buttonOk).performClick();
        idleUntil("the server's refusal", () -> "The current password is not correct".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(change, dialog(home));
        assertEquals("secret12", customer("ayesha@example.com").get("password").getAsString());
        // The old password is now right but the confirmation differs; the dialog's own text shows
        // the mismatch and no server change is awaited, so a fixed short idle is used.
        typeIn(change, R.id.editTextOldPassword, "secret12");
        typeIn(change, R.id.editTextConfirmPassword, "newpass2");
        change.getDialog().findViewById(R.id.buttonOk).performClick();
        idleFor(50);
        assertTrue(texts(change.getDialog().getWindow().getDecorView()).contains("The passwords do not match."));
        // The new password field still holds newpass1 from the first try, so only the confirmation
        // is retyped; this time the dialog closes and the server stores newpass1.
        typeIn(change, R.id.editTextConfirmPassword, "newpass1");
        change.getDialog().findViewById(R.id.buttonOk).performClick();
        idleUntil("the dialog to close", () -> dialog(home) == null);
        assertEquals("newpass1", customer("ayesha@example.com").get("password").getAsString());

        home.findViewById(R.id.buttonAddressBook).performClick();
        Activity book = next(home);
        ListView addresses = (ListView) book.findViewById(R.id.listViewAddresses);
        idleUntil("the addresses", () -> addresses.getCount() == 1);
        assertTrue(rows(addresses).contains("House 12, Street 4, Clifton Block 2, Karachi"));
        // Calls the long-click listener directly on row 0 with no view, which raises the delete
        // question.
        addresses.getOnItemLongClickListener().onItemLongClick(addresses, null, 0, 0);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete House 12, Street 4, Clifton Block 2, Karachi?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the address deleted", () -> addresses.getCount() == 0);
        assertTrue(screen(book).contains("No addresses"));
        // Exactly one DELETE for address 1 must reach the server.
        assertEquals(1, app.server.calls("DELETE", "/customers/addresses/1").size());

        // Logout goes through the options menu; the register button appearing marks the logged-out
        // panel.
        shadowOf(home).clickMenuItem(R.id.action_logout);
        idleUntil("the logged-out panel", () -> home.findViewById(R.id.buttonRegister) != null);
        assertFalse(ConfigurationStore.isUserLoggedIn());
        assertTrue(screen(home), screen(home).contains("Log in\nRegister"));
    }

    @Test
    public void forgotPasswordMailsTheResetAndFacebookLogsInWhenConfiguredAndVerified() {
        // Set before the home screen is built, so the configuration the app gets carries a
        // Facebook app id and the Facebook button is shown.
        app.server.configuration("pk").addProperty("facebook_app_id", "1234567890");
        FragmentActivity home = homeWithRestaurants();
        drawer(home, "Account");
        home.findViewById(R.id.buttonLogin).performClick();
        FragmentActivity login = (FragmentActivity) next(home);
        login.findViewById(R.id.textViewForgotPassword).performClick();
        idleUntil("the forgot password dialog", () -> dialog(login) instanceof ForgotPasswordDialogFragment);
        typeIn(dialog(login), R.id.editTextEmail, "ayesha@example.com");
        dialog(login).getDialog().findViewById(R.id.buttonOk).performClick();
        // Exactly one mail is expected, addressed to the entered e-mail.
        idleUntil("the reset mail", () -> app.server.mails("pk").size() == 1);
        assertEquals("ayesha@example.com", app.server.mails("pk").get(0).get("to").getAsString());
        idleUntil("the dialog to close", () -> dialog(login) == null);
        // Closes the login screen by hand to get back to home for the Facebook part.
        login.finish();

        assertEquals(View.VISIBLE, home.findViewById(R.id.loginFacebook).getVisibility());
        JsonObject ayesha = customer("ayesha@example.com");
        // While Ayesha's record carries this other address, the Facebook login must be refused
        // with the unverified-account message, not the raw exception name, and nobody is logged
        // in.
        ayesha.addProperty("email", "omar.farooq@example.com");
        home.findViewById(R.id.loginFacebook).performClick();
        idleUntil("the unverified account", () -> "Please validate your Facebook account.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowToast.showedToast("ApiSocialUnverifiedAccountException"));
        assertFalse(ConfigurationStore.isUserLoggedIn());
        // With the email restored the same click logs in, and the profile shows the Facebook
        // account's address.
        ayesha.addProperty("email", "ayesha@example.com");
        home.findViewById(R.id.loginFacebook).performClick();
        idleUntil("the Facebook login", () -> screen(home).contains("omar.farooq@example.com"));
        assertTrue(ConfigurationStore.isUserLoggedIn());
        // The stub token is what the app must send as social_token in the first social-login call.
        assertEquals("stub-facebook-token",
                app.server.calls("POST", "/social-login").get(0).getAsJsonObject("body").get("social_token").getAsString());
        // Per the assertion message, a Facebook login has no password, so the change-password
        // button stays hidden.
        assertEquals("no password to change", View.GONE, home.findViewById(R.id.buttonChangePassword).getVisibility());
    }

    @Test
    public void addressBookFromCheckoutReturnsTheChosenAddress() {
        FragmentActivity home = homeWithRestaurants();
        logInFromAccount(home, "ayesha@example.com");
        // The last two arguments are the restaurant name and vendor id 102, which must show up as
        // vendor_id=102 in the address query.
        Intent intent = new Intent(home, AddressBookActivity.class)
                .putExtras(AddressBookListFragment.getArguments(null, null, "Sea View Pizza", 102));
        Activity book = launch(AddressBookActivity.class, intent);
        ListView addresses = (ListView) book.findViewById(R.id.listViewAddresses);
        idleUntil("the addresses", () -> rows(addresses).contains("House 12"));
        // From checkout, tapping a row returns it instead of editing it: the activity finishes
        // with RESULT_OK and selected_address id 1.
        tap(addresses, "House 12");
        assertTrue(book.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());
        Address chosen = shadowOf(book).getResultIntent().getParcelableExtra("selected_address");
        assertEquals(1, chosen.getId());
        assertTrue(app.server.calls("GET", "/customers/addresses").get(0).get("query").getAsString().contains("vendor_id=102"));
    }

    /** A saved address carries a nested value, and the chosen one is in Lahore, where the restaurant does not deliver. */
    @Test
    public void addressBookFromCheckoutChecksAChosenAddressWithoutDelivery() {
        FragmentActivity home = homeWithRestaurants();
        logInFromAccount(home, "ayesha@example.com");
        JsonObject house = customer("ayesha@example.com").getAsJsonArray("addresses").get(0).getAsJsonObject();
        // Added before the copy so both saved addresses carry the nested value.
        house.add("geo", new JsonObject());
        // deepCopy gives the flat its own tree, so changing its id, city, area and first line
        // leaves the house record as it was.
        JsonObject flat = house.deepCopy();
        flat.addProperty("id", 2);
        flat.addProperty("city_id", 2);
        flat.addProperty("area_id", 211);
        flat.addProperty("address_line1", "Flat 3, Main Boulevard");
        customer("ayesha@example.com").getAsJsonArray("addresses").add(flat);
        // The preselected address is id 2, marked as having no delivery.
        Address chosen = new Address();
        chosen.setId(2);
        chosen.setDeliveryAvailable(false);
        Intent intent = new Intent(home, AddressBookActivity.class)
                .putExtras(AddressBookListFragment.getArguments(null, chosen, "Sea View Pizza", 102));
        ListView addresses = (ListView) launch(AddressBookActivity.class, intent).findViewById(R.id.listViewAddresses);
        idleUntil("the addresses", () -> rows(addresses).contains("Flat 3"));
        assertTrue(rows(addresses), rows(addresses).indexOf("House 12") < rows(addresses).indexOf("Flat 3"));
        // The checked row must still be the passed address, id 2, although it has no delivery, and
        // it keeps its place after House 12.
        assertEquals(2, ((Address) addresses.getItemAtPosition(addresses.getCheckedItemPosition())).getId());
    }

    @Test
    public void addressBookEditsASavedAddressInTheAddressForm() {
        FragmentActivity home = homeWithRestaurants();
        logInFromAccount(home, "ayesha@example.com");
        home.findViewById(R.id.buttonAddressBook).performClick();
        Activity book = next(home);
        ListView addresses = (ListView) book.findViewById(R.id.listViewAddresses);
        idleUntil("the addresses", () -> rows(addresses).contains("House 12"));
        // Opened from the account panel, a tap opens the saved address in the form, prefilled with
        // its street and delivery instructions.
        tap(addresses, "House 12");
        View form = book.findViewById(R.id.additionalAddressForm);
        EditText street = (EditText) form.findViewWithTag("address_line1");
        assertEquals("House 12, Street 4", street.getText().toString());
        assertEquals("Ring twice", ((EditText) form.findViewWithTag("delivery_instructions")).getText().toString());

        // An empty first line must be refused with the required-field error before anything is
        // sent.
        street.setText("");
        book.findViewById(R.id.buttonSaveChanges).performClick();
        idleFor(50);
        assertTrue(screen(book), screen(book).contains("This field is required."));
        street.setText("House 14, Street 9");
        book.findViewById(R.id.buttonSaveChanges).performClick();
        idleUntil("the changed address", () -> rows(addresses).contains("House 14, Street 9, Clifton Block 2, Karachi"));
        assertEquals(View.VISIBLE, addresses.getVisibility());
        // The valid edit makes exactly one PUT for address 1 and brings the list back, visible,
        // with the new text.
        assertEquals(1, app.server.calls("PUT", "/customers/addresses/1").size());
    }

    @Test
    public void aNewEmailKeepsItsNewTokenAfterTheNextStart() throws Exception {
        FragmentActivity first = homeWithRestaurants();
        logInFromAccount(first, "ayesha@example.com");
        ((EditText) first.findViewById(R.id.userDataFields).findViewWithTag("email")).setText("ayesha.malik@example.com");
        first.findViewById(R.id.buttonSaveChanges).performClick();
        // The email change is saved first; the helper then opens the address book after a cold
        // start, expects House 12 there, and the user must still count as logged in.
        idleUntil("the saved profile", () -> "Changes saved".equals(ShadowToast.getTextOfLatestToast()));

        addressBookAfterColdStart("House 12");
        assertTrue(ConfigurationStore.isUserLoggedIn());
    }
}
