package com.taltavik.tastykhana.fragments.user;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import com.google.gson.JsonObject;
import com.taltavik.tastykhana.R;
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
    @Rule public AppTestRule app = new AppTestRule();

    private JsonObject customer(String email) {
        for (JsonObject c : app.server.customers("pk")) if (email.equals(c.get("email").getAsString())) return c;
        return null;
    }

    @Test
    public void explore() {
        FragmentActivity home = homeWithRestaurants();
        drawer(home, "Account");
        home.findViewById(R.id.buttonLogin).performClick();
        Activity login = next(home);
        logIn(login, "ayesha@example.com", "wrong12");
        idleFor(1500);
        System.out.println("WRONG\n" + screen(login) + " toast=" + ShadowToast.getTextOfLatestToast() + " dlg=" + dialog((FragmentActivity) login) + " alert=" + ShadowAlertDialog.getLatestDialog());
        login.findViewById(R.id.textViewForgotPassword).performClick();
        idleFor(300);
        DialogFragment forgot = dialog((FragmentActivity) login);
        System.out.println("FORGOT " + forgot + "\n" + (forgot == null ? "" : texts(forgot.getDialog().getWindow().getDecorView())));
        ((EditText) forgot.getDialog().findViewById(R.id.editTextEmail)).setText("ayesha@example.com");
        forgot.getDialog().findViewById(R.id.buttonOk).performClick();
        idleFor(1500);
        System.out.println("MAILS " + app.server.mails("pk") + " toast=" + ShadowToast.getTextOfLatestToast() + " dlg=" + dialog((FragmentActivity) login));
        logIn(login, "ayesha@example.com", "secret12");
        idleUntil("the login", () -> login.isFinishing() && ConfigurationStore.isUserLoggedIn());
        System.out.println("RESULT " + shadowOf(login).getResultCode());
        shadowOf(home).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idleUntil("the profile", () -> home.findViewById(R.id.buttonSaveChanges) != null);
        ((EditText) home.findViewById(R.id.userDataFields).findViewWithTag("last_name")).setText("Khan");
        home.findViewById(R.id.buttonSaveChanges).performClick();
        idleFor(1500);
        System.out.println("SAVED " + customer("ayesha@example.com") + " toast=" + ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.buttonChangePassword).performClick();
        idleFor(300);
        DialogFragment pw = dialog(home);
        System.out.println("PW " + pw);
        ((EditText) pw.getDialog().findViewById(R.id.editTextOldPassword)).setText("secret12");
        ((EditText) pw.getDialog().findViewById(R.id.editTextPassword)).setText("newpass1");
        ((EditText) pw.getDialog().findViewById(R.id.editTextConfirmPassword)).setText("newpass1");
        pw.getDialog().findViewById(R.id.buttonOk).performClick();
        idleFor(1500);
        System.out.println("PWSAVED " + customer("ayesha@example.com") + " dlg=" + dialog(home));
        home.findViewById(R.id.buttonAddressBook).performClick();
        Activity book = next(home);
        ListView list = (ListView) book.findViewById(R.id.listViewAddresses);
        idleFor(1500);
        System.out.println("BOOK " + list.getCount() + "\n" + screen(book));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("ALERT " + shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(1500);
        System.out.println("DELETED " + list.getCount() + "\n" + screen(book) + app.server.calls("DELETE", "addresses"));
        shadowOf(home).clickMenuItem(R.id.action_logout);
        idleFor(500);
        System.out.println("LOGGEDOUT " + ConfigurationStore.isUserLoggedIn() + "\n" + screen(home));
    }
}
