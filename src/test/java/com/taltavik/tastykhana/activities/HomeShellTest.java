package com.taltavik.tastykhana.activities;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.HomeSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

    private static void shows(FragmentActivity home, int item, String... texts) {
        tapDrawer(home, item);
        idleUntil(home.getString(item), () -> {
            String s = screen(home);
            for (String t : texts) if (!s.contains(t)) return false;
            return true;
        });
    }

    @Test
    public void drawerItemsOpenTheirScreensAndBackLeadsHome() {
        FragmentActivity home = homeWithRestaurants();
        assertEquals("Address\nRestaurants\nDeals\nMore\nAccount\nSettings\nAvailable vouchers (1)\nJoin group order\nHelp\n",
                drawer(home));
        shows(home, R.string.NEXTGEN_DEALS, "Tikka Tuesday every day");
        shows(home, R.string.NEXTGEN_ACCOUNT, "Log in or register");
        shows(home, R.string.NEXTGEN_SETTINGS, "Download images");
        shows(home, R.string.NEXTGEN_HELP, "Frequently asked questions");
        shows(home, R.string.NEXTGEN_ADDRESS, "Where should we deliver?", "Clifton Block 2");
        shows(home, R.string.NEXTGEN_RESTAURANTS, "Open restaurants (2)");

        tapDrawer(home, R.string.NEXTGEN_AVAILABLE_VOUCHERS_PARAM);
        VouchersAvailableFragment vouchers = find(home, VouchersAvailableFragment.class);
        assertTrue(dialogText(vouchers), dialogText(vouchers).contains("WELCOME50"));
        vouchers.dismiss();
        tapDrawer(home, R.string.NEXTGEN_JOIN_GROUP_ORDER_PARAM);
        CreateGroupOrderPageDialog join = find(home, CreateGroupOrderPageDialog.class);
        assertEquals(View.VISIBLE, join.getView().findViewById(R.id.editCodeBox).getVisibility());
        join.dismiss();
        assertTrue(content(home) instanceof RestaurantsListFragment);

        shows(home, R.string.NEXTGEN_DEALS, "Tikka Tuesday every day");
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
    public void theFilterButtonOpensAndClosesTheFilterDrawer() {
        FragmentActivity home = homeWithRestaurants();
        DrawerLayout filters = (DrawerLayout) home.findViewById(R.id.drawerLayoutFilter);
        View frame = home.findViewById(R.id.filterDrawer);
        shadowOf(home).clickMenuItem(R.id.action_filter);
        frames(home, 600);
        assertTrue(filters.isDrawerOpen(frame));
        assertTrue(screen(home), screen(home).contains("Pizza"));
        home.onBackPressed();
        frames(home, 600);
        assertFalse(filters.isDrawerVisible(frame));
        assertTrue(content(home) instanceof RestaurantsListFragment);
        shadowOf(home).clickMenuItem(R.id.action_filter);
        frames(home, 600);
        assertTrue(filters.isDrawerOpen(frame));
        shadowOf(home).clickMenuItem(R.id.action_filter);
        frames(home, 600);
        assertFalse(filters.isDrawerVisible(frame));
    }
}
