/*
 * Holds helpers for the restaurant screens that act on views directly rather than waiting. They
 * find toolbar menu items, check boxes and list rows, tap rows and log in. They also lay out and
 * draw a window so lists bind and animations run. Failures raise AssertionError showing what was
 * on screen, and of these helpers only logIn waits after its tap.
 */
package com.taltavik.tastykhana.testing;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import com.taltavik.tastykhana.R;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

/** Steps on the restaurant list and restaurant screens. */
public class RestaurantSteps {

    /** The toolbar's menu item with the id (the support toolbar keeps action views such as search). */
    public static MenuItem menuItem(Activity activity, int id) {
        return menuItem(activity.getWindow().getDecorView(), id);
    }

    private static MenuItem menuItem(View view, int id) {
        // Only a support Toolbar whose menu has the id matches. The search runs depth first with
        // outer toolbars first, and visibility is not checked.
        if (view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(id) != null) {
            return ((Toolbar) view).getMenu().findItem(id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MenuItem found = menuItem(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The check box or radio button showing the text, among the group's children. */
    public static CompoundButton box(View group, String text) {
        ViewGroup g = (ViewGroup) group;
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            // This is an exact whole-text match, unlike the contains matching used for rows, and
            // only direct children are checked.
            if (v instanceof CompoundButton && ((CompoundButton) v).getText().toString().equals(text)) return (CompoundButton) v;
        }
        throw new AssertionError("no " + text + " in " + AppTestRule.texts(g));
    }

    /** The list rows' items, joined with " | " (header rows show as null). */
    public static String items(ListView list) {
        StringBuilder out = new StringBuilder();
        // append(Object) writes a null item as "null", and every item, the last one included, is
        // followed by " | ". Two items A and B give "A | B | ".
        for (int i = 0; i < list.getCount(); i++) out.append(list.getItemAtPosition(i)).append(" | ");
        return out.toString();
    }

    /** A row view of the list's adapter for the first item showing the text. */
    public static View row(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by the item's toString. The returned view is built fresh, so rows
            // off the screen work too.
            if (String.valueOf(list.getItemAtPosition(i)).contains(text)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no " + text + " in " + items(list));
    }

    /** Logs in on the login page the account screen opens (extra "s" = "l"). */
    public static void logIn(Activity from, String email, String password) {
        // This is the login intent that the app itself builds, with the extra added. The activity
        // is launched straight from it rather than by tapping through the account screen.
        Intent intent = com.taltavik.tastykhana.utils.NavigationUtils.goToLoginOrRegister(from).putExtra("s", "l");
        Activity login = AppTestRule.launch(com.taltavik.tastykhana.activities.LoginActivity.class, intent);
        ((TextView) login.findViewById(R.id.editTextEmail)).setText(email);
        ((TextView) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        // The wait ends once the login screen finishes, so whether the login succeeded is left to
        // the caller to check.
        AppTestRule.idleUntil("the login", login::isFinishing);
    }

    /** Lays out a window's views at the size given, as a screen would (lists then bind and scroll). */
    public static void layOut(View root, int width, int height) {
        // EXACTLY makes the root take this size whatever its own layout params ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    /** Lets animations run: advances the clock and draws the screen frame by frame for the time given. */
    public static void animate(Activity activity, int millis) {
        View root = activity.getWindow().getDecorView();
        // The canvas and layout use a fixed 480×800, unlike HomeSteps.frames, so a window that
        // never had a size still gets one.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        // Time moves in steps of 20 ms. For millis 50 the steps start at 0, 20 and 40, three steps
        // making 60 ms.
        for (int t = 0; t < millis; t += 20) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Laying out at every step places any view whose size changed before it is drawn.
            layOut(root, 480, 800);
            root.draw(canvas);
        }
    }

    /** Taps the first row whose view shows the text (for items without a readable toString). */
    public static void tap(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched on their drawn text through a fresh view, so off-screen rows and
            // items without a readable toString both work.
            View view = list.getAdapter().getView(i, null, list);
            if (AppTestRule.texts(view).contains(text)) {
                // No idle follows the click, so the caller runs what the click posted.
                list.performItemClick(view, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
