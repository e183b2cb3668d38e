/*
 * Walks the registration screen from the account page through client-side validation, the terms
 * page, the mobile country-code picker, a server-side field error and a successful sign-up. Every
 * step is checked on the visible texts of the screen, the requests the stub server recorded and
 * the login flag in ConfigurationStore. It relies on the server rejecting an e-mail it already
 * holds and storing new customers. It also relies on home reloading the profile once it receives
 * the register screen's result.
 */
package com.taltavik.tastykhana.fragments.user;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.HelpActivity;
import com.taltavik.tastykhana.testing.AppTestRule;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Rule public AppTestRule app = new AppTestRule();

    /**
     * Fields are found by their view tag inside the userDataFields container rather than by id.
     */
    private static void field(Activity a, String name, String text) {
        ((EditText) a.findViewById(R.id.userDataFields).findViewWithTag(name)).setText(text);
    }

    @Test
    public void registerShowsFormAndServerErrorsThenLogsIn() {
        FragmentActivity home = homeWithRestaurants();
        drawer(home, "Account");
        home.findViewById(R.id.buttonRegister).performClick();
        Activity register = next(home);
        assertEquals("r", register.getIntent().getStringExtra("s"));

        // An empty submit must show every client-side error at once; idleFor gives a fixed time
        // because no server answer is awaited.
        register.findViewById(R.id.buttonRegister).performClick();
        idleFor(50);
        String errors = screen(register);
        assertTrue(errors, errors.contains("This field is required."));
        assertTrue(errors, errors.contains("The password needs at least 4 characters."));
        assertTrue(errors, errors.contains("Please accept the terms and conditions"));

        TextView terms = (TextView) register.findViewById(R.id.buttonTermsAndConditions);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        Activity help = next(register);
        assertEquals(HelpActivity.class, help.getClass());
        WebView page = (WebView) help.findViewById(R.id.webViewHelp);
        // The help page loads the fetched HTML through loadDataWithBaseURL, so the test waits
        // until the WebView's shadow has recorded such a call.
        idleUntil("the fetched terms", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.startsWith("<h1>Terms and conditions</h1>"));

        EditText code = (EditText) register.findViewById(R.id.mobileCountryCode);
        // The code starts at +92; picking Bangladesh in the dialog replaces it with +880, which
        // the stored customer must carry later.
        assertEquals("+92", code.getText().toString());
        code.performClick();
        AlertDialog codes = ShadowAlertDialog.getLatestAlertDialog();
        tap(codes.getListView(), "Bangladesh");
        assertEquals("+880", code.getText().toString());

        field(register, "first_name", "Sana");
        field(register, "last_name", "Iqbal");
        field(register, "email", "ayesha@example.com");
        field(register, "mobile_number", "3111234567");
        ((EditText) register.findViewById(R.id.editTextPassword)).setText("secret34");
        ((EditText) register.findViewById(R.id.editTextConfirmPassword)).setText("secret43");
        // The click ticks the terms checkbox, so only the password mismatch remains as an error on
        // this attempt.
        register.findViewById(R.id.checkBoxTermsAndConditions).performClick();
        register.findViewById(R.id.buttonRegister).performClick();
        idleFor(50);
        assertTrue(screen(register).contains("The passwords do not match."));
        // Mismatched passwords must stop the request before it is sent: the server records no POST
        // /customers.
        assertEquals(0, app.server.calls("POST", "/customers").size());

        ((EditText) register.findViewById(R.id.editTextConfirmPassword)).setText("secret34");
        register.findViewById(R.id.buttonRegister).performClick();
        // The server already holds this e-mail, so it answers with a field error that the form
        // shows, and no login happens.
        idleUntil("the server's field error", () -> screen(register).contains("An account with this e-mail already exists"));
        assertFalse(ConfigurationStore.isUserLoggedIn());

        field(register, "email", "sana@example.com");
        register.findViewById(R.id.buttonRegister).performClick();
        // A successful sign-up finishes the register screen with RESULT_OK and logs the user in.
        idleUntil("the registration", () -> register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(ConfigurationStore.isUserLoggedIn());
        // The last entry of the server's pk customer list is the one just created, so it shows
        // exactly what the app sent.
        JsonObject sana = app.server.customers("pk").get(app.server.customers("pk").size() - 1);
        assertEquals("sana@example.com", sana.get("email").getAsString());
        assertEquals("+880", sana.get("mobile_country_code").getAsString());
        assertEquals("secret34", sana.get("password").getAsString());
        // The result is handed to home by hand through its shadow, as the system would on return;
        // home then shows the profile and the change-password button.
        shadowOf(home).receiveResult(register.getIntent(), Activity.RESULT_OK, null);
        idleUntil("the profile", () -> screen(home).contains("sana@example.com"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.buttonChangePassword).getVisibility());
    }
}
