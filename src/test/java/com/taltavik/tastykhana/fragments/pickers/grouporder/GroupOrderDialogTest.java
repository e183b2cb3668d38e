/*
 * Tests the group order dialog under Robolectric: creating a group from a restaurant, sharing it,
 * and joining it by code or by link, also in another country and across a rebuilt screen. Each
 * test drives CreateGroupOrderPageDialog through its steps, which it reaches with the step helper.
 * It checks both the dialog text and the group orders that app.server recorded. Two tests hold the
 * server's lock while recreating an activity, so the answer arrives only after the screen is
 * rebuilt.
 */
package com.taltavik.tastykhana.fragments.pickers.grouporder;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.HomeSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.DeepLinkActivity;
import com.taltavik.tastykhana.activities.HomeActivity;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.activities.SplashScreenActivity;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.testing.AppTestRule;
import com.taltavik.tastykhana.testing.CheckoutSteps;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupOrderDialogTest {
    @Rule public AppTestRule app = new AppTestRule();

    /**
     * Polls until a CreateGroupOrderPageDialog is found whose view text contains the given step
     * text. The one-element array lets the lambda keep the dialog it found.
     */
    private static CreateGroupOrderPageDialog step(FragmentActivity activity, String text) {
        CreateGroupOrderPageDialog[] dialog = new CreateGroupOrderPageDialog[1];
        idleUntil(text, () -> (dialog[0] = find(activity, CreateGroupOrderPageDialog.class)) != null
                && dialog[0].getView() != null && dialogText(dialog[0]).contains(text));
        return dialog[0];
    }

    /** Sea View Pizza's screen from the home screen, its group order button: the step that asks for a name. */
    private static CreateGroupOrderPageDialog inviteStep() {
        FragmentActivity home = homeWithRestaurants();
        pick(pickerList(home.getSupportFragmentManager()), "Sea View Pizza");
        FragmentActivity restaurant = (FragmentActivity) next(home);
        idleUntil("the menu", () -> screen(restaurant).contains("Pizzas"));
        // The group button opens the dialog at its intro step, and skipping that step leads to the
        // name step.
        restaurant.findViewById(R.id.action_group_order).performClick();
        step(restaurant, "Order together").getView().findViewById(R.id.skip).performClick();
        return step(restaurant, "Invite friends");
    }

    @Test
    public void aGroupOrderIsCreatedSharedAndJoinedFromItsLink() throws Exception {
        CreateGroupOrderPageDialog create = inviteStep();
        FragmentActivity restaurant = create.getActivity();
        create.getView().findViewById(R.id.skip).performClick();
        // An empty name is refused in the app: the toast appears and no group exists on the
        // server.
        assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.server.groupOrders("pk").isEmpty());
        ((TextView) create.getView().findViewById(R.id.editNameBox)).setText("Ayesha");
        create.getView().findViewById(R.id.skip).performClick();
        idleUntil("the group", () -> app.server.groupOrders("pk").size() == 1);
        JsonObject group = app.server.groupOrders("pk").get(0);
        String code = group.get("group_code").getAsString();
        // The group name is built from the entered name and the restaurant name.
        assertEquals("Ayesha's group at Sea View Pizza", group.get("group_name").getAsString());
        assertEquals("tastykhana://?v=102&a=111&c=pk&s=c", group.get("deeplink").getAsString());
        // The result step is recognised by showing the new group's code.
        CreateGroupOrderPageDialog result = step(restaurant, code);
        result.getView().findViewById(R.id.sendInvitationButton).performClick();
        // Sharing starts an ACTION_SEND intent whose text ends with the country and group code
        // path.
        Intent share = shadowOf(restaurant).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/pk/group/" + code));

        // A friend opens the shared code: the app goes home and asks to join
        coldStart();
        // The link is passed to the splash screen as the extras s=g, c=pk and go=code, and it must
        // lead to HomeActivity.
        Intent link = new Intent().putExtra("s", "g").putExtra("c", "pk").putExtra("go", code);
        FragmentActivity friend = (FragmentActivity) next(launch(SplashScreenActivity.class, link));
        assertEquals(HomeActivity.class, friend.getClass());
        CreateGroupOrderPageDialog join = step(friend, "Join");
        // The join step is filled in with the code from the link, but it still needs a name.
        assertEquals(code, ((TextView) join.getView().findViewById(R.id.editCodeBox)).getText().toString());
        join.getView().findViewById(R.id.skip).performClick();
        assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
        ((TextView) join.getView().findViewById(R.id.editNameBox)).setText("Bilal");
        join.getView().findViewById(R.id.skip).performClick();
        // Joining goes through DeepLinkActivity to the group's RestaurantActivity, after which the
        // group has two participants.
        Activity deepLink = next(friend);
        assertEquals(DeepLinkActivity.class, deepLink.getClass());
        Activity menu = next(deepLink);
        assertEquals(RestaurantActivity.class, menu.getClass());
        idleUntil("the group's restaurant", () -> screen(menu).contains("Sea View Pizza"));
        assertEquals(2, app.server.groupOrders("pk").get(0).getAsJsonArray("participants").size());
    }

    @Test
    public void aLinkToAGroupOfAnotherCountryJoinsItInThatCountry() throws Exception {
        homeWithRestaurants();
        // A group is created in country bd before the cold start.
        String code = CheckoutSteps.friendStartsGroup(app.server, "bd", 41, 201, "Rumana").get("group_code").getAsString();
        coldStart();
        // Here the link is a VIEW URI that carries the same s, c and go keys as query parameters.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tastykhana://open?s=g&c=bd&go=" + code));
        FragmentActivity home = (FragmentActivity) next(next(launch(DeepLinkActivity.class, link)));
        CreateGroupOrderPageDialog join = step(home, "Join");
        assertEquals(code, ((TextView) join.getView().findViewById(R.id.editCodeBox)).getText().toString());
        ((TextView) join.getView().findViewById(R.id.editNameBox)).setText("Bilal");
        join.getView().findViewById(R.id.skip).performClick();
        Activity menu = next(next(home));
        idleUntil("the group's restaurant", () -> screen(menu).contains("Kacchi Ghar Banani"));
        assertEquals(2, app.server.groupOrders("bd").get(0).getAsJsonArray("participants").size());
        // Joining switched the stored configuration to the group's country, bd.
        assertEquals("bd", ConfigurationStore.getConfiguration().getCountry().getCode());
    }

    @Test
    public void aScreenTurnedWhileTheGroupIsCreatedKeepsTheGroup() {
        CreateGroupOrderPageDialog create = inviteStep();
        FragmentActivity restaurant = create.getActivity();
        ((TextView) create.getView().findViewById(R.id.editNameBox)).setText("Ayesha");
        synchronized (app.server) { // the server answers once the screen is made again
            create.getView().findViewById(R.id.skip).performClick();
            recreate(restaurant);
        }
        // The answer reaches the rebuilt screen, and the group ends up in the ShoppingCart
        // singleton with the server's group code.
        idleUntil("the group in the cart", () -> ShoppingCart.getInstance().getGroupOrder() != null);
        assertEquals(app.server.groupOrders("pk").get(0).get("group_code").getAsString(),
                ShoppingCart.getInstance().getGroupOrder().getGroupCode());
    }

    @Test
    public void aScreenTurnedWhileJoiningKeepsRunning() throws Exception {
        FragmentActivity home = homeWithRestaurants();
        String code = CheckoutSteps.friendStartsGroup(app.server, 102, "Rumana").get("group_code").getAsString();
        tapDrawer(home, R.string.NEXTGEN_JOIN_GROUP_ORDER_PARAM);
        CreateGroupOrderPageDialog join = step(home, "Join");
        ((TextView) join.getView().findViewById(R.id.editNameBox)).setText("Bilal");
        ((TextView) join.getView().findViewById(R.id.editCodeBox)).setText(code);
        FragmentActivity turned;
        synchronized (app.server) { // the server answers once the screen is made again
            join.getView().findViewById(R.id.skip).performClick();
            turned = recreate(home);
        }
        // The join counts as done once participants reaches two. The extra second of idling gives
        // any late callback time to finish the screen, which must not happen.
        idleUntil("the join", () -> app.server.groupOrders("pk").get(0).getAsJsonArray("participants").size() == 2);
        idleFor(1000);
        assertFalse(turned.isFinishing());
    }

    @Test
    public void anUnknownCodeAsksForAnotherCode() {
        FragmentActivity home = homeWithRestaurants();
        tapDrawer(home, R.string.NEXTGEN_JOIN_GROUP_ORDER_PARAM);
        CreateGroupOrderPageDialog join = step(home, "Join");
        // The name is checked first and the code second, each with its own toast, before any
        // request is made.
        join.getView().findViewById(R.id.skip).performClick();
        assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
        ((TextView) join.getView().findViewById(R.id.editNameBox)).setText("Bilal");
        join.getView().findViewById(R.id.skip).performClick();
        assertEquals("Please enter the group order code.", ShadowToast.getTextOfLatestToast());
        ((TextView) join.getView().findViewById(R.id.editCodeBox)).setText("NOPE99");
        join.getView().findViewById(R.id.skip).performClick();
        TextView code = (TextView) join.getView().findViewById(R.id.editCodeBox);
        // An unknown code empties the code field and keeps the dialog open at its first prompt.
        // Exactly one POST is recorded under NOPE99.
        idleUntil("the code cleared", () -> code.getText().length() == 0);
        assertTrue(dialogText(join), dialogText(join).contains("Enter your name and the group order code to join."));
        assertFalse(join.isRemoving());
        assertEquals(1, app.server.calls("POST", "NOPE99").size());
    }
}
