/*
 * Robolectric tests for the home activity's shell: the navigation drawer and its back stack, the
 * filter and menu drawers, how the launch extra "s" and deep links that lead home pick the first
 * screen, the voucher count in the drawer, and the rating prompt raised after thank-you screens
 * close. Each test builds its activity through the shared rule's helpers. It then checks what is
 * rendered, such as screen, drawer and dialog text and the content fragment's class, rather than
 * internal state. The private helpers wrap steps that several tests repeat: opening a drawer item
 * and waiting for its texts, launching home with a chosen extra, delivering the close event, and
 * registering a mail app.
 */
package com.taltavik.tastykhana.activities;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.HomeSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;
import com.taltavik.tastykhana.callbacks.ThankYouScreenClose;
import com.taltavik.tastykhana.fragments.pickers.ImageDialog;
import com.taltavik.tastykhana.fragments.user.AccountFragment;
import com.taltavik.tastykhana.fragments.user.DealsFragment;
import com.taltavik.tastykhana.fragments.user.reorder.ReorderFragment;
import org.robolectric.shadows.ShadowToast;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.fragments.address.AddressSearchFragment;
import com.taltavik.tastykhana.fragments.pickers.grouporder.CreateGroupOrderPageDialog;
import com.taltavik.tastykhana.fragments.restaurant.RestaurantsListFragment;
import com.taltavik.tastykhana.fragments.vouchers.VouchersAvailableFragment;
import com.taltavik.tastykhana.testing.AppTestRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeShellTest {
    @Rule public AppTestRule app = new AppTestRule();

    /**
     * Taps the drawer entry labelled with the string resource item, then waits until the rendered
     * screen holds every one of texts; the entry's own label names the wait. Called with no texts,
     * the condition is true at once.
     */
    private static void opens(FragmentActivity home, int item, String... texts) {
        tapDrawer(home, item);
        idleUntil(home.getString(item), () -> {
            String s = screen(home);
            // Returns false on the first missing text, so the order of texts does not matter; each
            // one is matched as a substring anywhere on screen.
            for (String t : texts) if (!s.contains(t)) return false;
            return true;
        });
    }

    @Test
    public void drawerItemsOpenTheirScreensAndBackLeadsHome() {
        FragmentActivity home = homeWithRestaurants();
        // The whole drawer in order, each entry ending in a newline. The voucher entry carries the
        // count, which is 1 for this data; the voucher test below moves it to 2 and back.
        assertEquals("Address\nRestaurants\nDeals\nMore\nAccount\nSettings\nAvailable vouchers (1)\nJoin group order\nHelp\n",
                drawer(home));
        opens(home, R.string.NEXTGEN_DEALS, "Tikka Tuesday every day");
        opens(home, R.string.NEXTGEN_ACCOUNT, "Log in or register");
        opens(home, R.string.NEXTGEN_SETTINGS, "Download images");
        opens(home, R.string.NEXTGEN_HELP, "Frequently asked questions");
        opens(home, R.string.NEXTGEN_ADDRESS, "Where should we deliver?", "Clifton Block 2");
        opens(home, R.string.NEXTGEN_RESTAURANTS, "Open restaurants (2)");

        // Vouchers and group-order joining open as dialogs rather than as content: after both are
        // dismissed, the content is still the restaurant list opened just before.
        tapDrawer(home, R.string.NEXTGEN_AVAILABLE_VOUCHERS_PARAM);
        VouchersAvailableFragment vouchers = find(home, VouchersAvailableFragment.class);
        assertTrue(dialogText(vouchers), dialogText(vouchers).contains("WELCOME50"));
        vouchers.dismiss();
        tapDrawer(home, R.string.NEXTGEN_JOIN_GROUP_ORDER_PARAM);
        CreateGroupOrderPageDialog join = find(home, CreateGroupOrderPageDialog.class);
        assertEquals(View.VISIBLE, join.getView().findViewById(R.id.editCodeBox).getVisibility());
        join.dismiss();
        assertTrue(content(home) instanceof RestaurantsListFragment);

        opens(home, R.string.NEXTGEN_DEALS, "Tikka Tuesday every day");
        // Back walks the content history: from deals to restaurants, then from restaurants to the
        // address search. Only from the address search does it finish the activity.
        home.onBackPressed();
        idleFor(100);
        assertTrue(content(home) instanceof RestaurantsListFragment);
        home.onBackPressed();
        idleFor(100);
        assertTrue(content(home) instanceof AddressSearchFragment);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void theFilterButtonAndTheHomeButtonOpenTheirDrawersAndBackClosesThem() {
        FragmentActivity home = homeWithRestaurants();
        DrawerLayout filters = (DrawerLayout) home.findViewById(R.id.drawerLayoutFilter);
        View frame = home.findViewById(R.id.filterDrawer);
        // The filter menu item both opens and closes the filter drawer; frames lets the drawer's
        // slide run before its state is read.
        shadowOf(home).clickMenuItem(R.id.action_filter);
        frames(home, 600);
        assertTrue(filters.isDrawerOpen(frame));
        assertTrue(screen(home), screen(home).contains("Pizza"));
        home.onBackPressed();
        frames(home, 600);
        // Closed is checked with isDrawerVisible, which stays true while any part of the drawer
        // shows, so a drawer stuck half way would fail here.
        assertFalse(filters.isDrawerVisible(frame));
        assertTrue(content(home) instanceof RestaurantsListFragment);
        shadowOf(home).clickMenuItem(R.id.action_filter);
        frames(home, 600);
        assertTrue(filters.isDrawerOpen(frame));
        shadowOf(home).clickMenuItem(R.id.action_filter);
        frames(home, 600);
        assertFalse(filters.isDrawerVisible(frame));

        DrawerLayout menu = (DrawerLayout) home.findViewById(R.id.drawerLayout);
        View list = home.findViewById(R.id.leftDrawer);
        // The toolbar's home button opens the left menu drawer, and back closes it without
        // changing the content.
        shadowOf(home).clickMenuItem(android.R.id.home);
        frames(home, 600);
        assertTrue(menu.isDrawerOpen(list));
        home.onBackPressed();
        frames(home, 600);
        assertFalse(menu.isDrawerVisible(list));
        assertTrue(content(home) instanceof RestaurantsListFragment);
    }

    /**
     * Launches a fresh HomeActivity whose intent carries "s" only when s is not null, so
     * home(null) checks a launch with no extra at all.
     */
    private static FragmentActivity home(String s) {
        Intent intent = new Intent();
        if (s != null) intent.putExtra("s", s);
        FragmentActivity home = launch(HomeActivity.class, intent);
        idleFor(100);
        return home;
    }

    @Test
    public void theLaunchExtraChoosesTheFirstScreen() {
        // Its activity is not used; the call is made for what it sets up before the launches
        // below.
        homeWithRestaurants();
        assertTrue(content(home(null)) instanceof AddressSearchFragment);
        assertTrue(content(home("u")) instanceof AccountFragment);
        assertTrue(content(home("e")) instanceof DealsFragment);
        assertTrue(content(home("s")) instanceof RestaurantsListFragment);
        // With "g" the address page is the content, and the group-order dialog is shown on top of
        // it.
        FragmentActivity group = home("g");
        assertTrue(content(group) instanceof AddressSearchFragment);
        assertNotNull(find(group, CreateGroupOrderPageDialog.class));
        // Reorder is hidden until the user logs in: its link shows the address page
        Intent reorderLink = new Intent(Intent.ACTION_VIEW, Uri.parse("tastykhana://open?s=k"));
        // The deep link starts one activity, which starts the next; the address page is the second
        // one on.
        FragmentActivity addressPage = (FragmentActivity) next(next(launch(DeepLinkActivity.class, reorderLink)));
        idleUntil("the address page", () -> screen(addressPage).contains("Where should we deliver?"));
        assertTrue(content(addressPage) instanceof AddressSearchFragment);

        // With "l" the address page stays as content and a LoginActivity is started with
        // screen_tag "homescreen". Logging in there adds Reorder to the first home's drawer and
        // lets "o" open the reorder screen.
        FragmentActivity login = home("l");
        assertTrue(content(login) instanceof AddressSearchFragment);
        Activity page = next(login);
        assertEquals(LoginActivity.class, page.getClass());
        assertEquals("homescreen", page.getIntent().getStringExtra("screen_tag"));
        ((TextView) page.findViewById(R.id.editTextEmail)).setText("ayesha@example.com");
        ((TextView) page.findViewById(R.id.editTextPassword)).setText("secret12");
        page.findViewById(R.id.buttonLogin).performClick();
        idleUntil("logged in", page::isFinishing);
        assertTrue(drawer(login), drawer(login).contains("Reorder"));
        FragmentActivity reorder = home("o");
        assertTrue(content(reorder) instanceof ReorderFragment);
        idleUntil("the past order", () -> screen(reorder).contains("Karachi Biryani House"));

        // The account screen now shows the logged-in email, and the logout menu item takes Reorder
        // out of the drawer again.
        opens(login, R.string.NEXTGEN_ACCOUNT, "ayesha@example.com");
        shadowOf(login).clickMenuItem(R.id.action_logout);
        idleUntil("logged out", () -> !drawer(login).contains("Reorder"));
    }

    @Test
    public void theVoucherCountFollowsAddedAndRemovedVouchers() {
        FragmentActivity home = homeWithRestaurants();
        tapDrawer(home, R.string.NEXTGEN_AVAILABLE_VOUCHERS_PARAM);
        VouchersAvailableFragment vouchers = find(home, VouchersAvailableFragment.class);
        ((TextView) vouchers.getView().findViewById(R.id.editTextVoucherCode)).setText("KHANA10");
        // Adding KHANA10 appends it after the existing WELCOME50 and raises the count to 2, both
        // in the dialog's header and in the drawer.
        vouchers.getView().findViewById(R.id.buttonAddVoucher).performClick();
        idleFor(50);
        assertTrue(dialogText(vouchers), dialogText(vouchers).startsWith("Available vouchers (2)\nWELCOME50\nKHANA10\n"));
        assertTrue(drawer(home), drawer(home).contains("Available vouchers (2)"));
        ListView list = (ListView) vouchers.getView().findViewById(R.id.listViewVouchers);
        // With no convertView the adapter builds a new row for position 0, which is WELCOME50. Its
        // remove button leaves KHANA10 and brings the count back to 1.
        list.getAdapter().getView(0, null, list).findViewById(R.id.buttonRemoveVoucher).performClick();
        idleFor(50);
        assertTrue(dialogText(vouchers), dialogText(vouchers).startsWith("Available vouchers (1)\nKHANA10\n"));
        assertTrue(drawer(home), drawer(home).contains("Available vouchers (1)"));
    }

    @Test
    public void theThirdClosedThankYouScreenAsksForARating() throws Exception {
        FragmentActivity home = homeWithRestaurants();
        thankYouClosed(home);
        thankYouClosed(home);
        idleFor(100);
        assertNull(find(home, ImageDialog.class));
        thankYouClosed(home);
        idleFor(100);
        ImageDialog enjoying = find(home, ImageDialog.class);
        assertTrue(dialogText(enjoying), dialogText(enjoying).contains("Are you enjoying the app?"));
        // Registers an app that answers mailto ACTION_SENDTO; it must be in place before the
        // feedback button's intent is started.
        mailApp(home);
        // The right button of the first prompt leads to the feedback prompt. That prompt's left
        // button starts the mail intent, whose body includes the country code pk, and afterwards
        // no ImageDialog is left.
        enjoying.getView().findViewById(R.id.rightButton).performClick();
        idleFor(100);
        ImageDialog feedback = find(home, ImageDialog.class);
        assertTrue(dialogText(feedback), dialogText(feedback).contains("Send feedback"));
        feedback.getView().findViewById(R.id.leftButton).performClick();
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Country: pk"));
        idleFor(100);
        assertNull(find(home, ImageDialog.class));

        // Feedback keeps the prompt for later orders; leaving a review ends it
        thankYouClosed(home);
        idleFor(100);
        // This time the left button of the first prompt leads to the review question instead of to
        // feedback.
        find(home, ImageDialog.class).getView().findViewById(R.id.leftButton).performClick();
        idleFor(100);
        ImageDialog review = find(home, ImageDialog.class);
        assertTrue(dialogText(review), dialogText(review).contains("Would you like to leave a review?"));
        review.getView().findViewById(R.id.leftButton).performClick();
        idleFor(100);
        // No store app is registered in this test, so the review button only shows this toast, and
        // the close after it raises no prompt.
        assertEquals("The app store is not installed.", ShadowToast.getTextOfLatestToast());
        thankYouClosed(home);
        idleFor(100);
        assertNull(find(home, ImageDialog.class));
    }

    /** The thank-you screen's close event as the bus hands it to this home screen (earlier tests' screens stay registered). */
    private static void thankYouClosed(FragmentActivity home) {
        ((HomeActivity) home).onEvent(new ThankYouScreenClose());
    }

    /**
     * Registers a component with the shadow package manager, with a filter for ACTION_SENDTO on
     * the mailto scheme. The DEFAULT category is needed because startActivity treats implicit
     * intents as carrying CATEGORY_DEFAULT, and a filter without it would not match. The activity
     * is added before its filter because the shadow accepts filters only for activities it already
     * knows, which is why the method declares an exception.
     */
    private static void mailApp(Activity activity) throws Exception {
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }
}
