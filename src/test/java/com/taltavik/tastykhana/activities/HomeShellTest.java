package com.taltavik.tastykhana.activities;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.HomeSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.fragments.address.AddressSearchFragment;
import com.taltavik.tastykhana.fragments.pickers.grouporder.CreateGroupOrderPageDialog;
import com.taltavik.tastykhana.fragments.vouchers.VouchersAvailableFragment;
import com.taltavik.tastykhana.testing.AppTestRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeShellTest {
    @Rule public AppTestRule app = new AppTestRule();

    @Test
    public void drawerItemsOpenTheirScreens() {
        FragmentActivity home = homeWithRestaurants();
        System.out.println("DRAWER " + drawer(home));
        int[] items = {R.string.NEXTGEN_DEALS, R.string.NEXTGEN_ACCOUNT, R.string.NEXTGEN_SETTINGS, R.string.NEXTGEN_HELP,
                R.string.NEXTGEN_ADDRESS, R.string.NEXTGEN_RESTAURANTS};
        for (int item : items) {
            tapDrawer(home, item);
            idleFor(300);
            System.out.println("ITEM " + home.getString(item) + " -> " + content(home) + "\n" + screen(home));
        }
        tapDrawer(home, R.string.NEXTGEN_AVAILABLE_VOUCHERS_PARAM);
        idleFor(300);
        System.out.println("VOUCHERS " + find(home, VouchersAvailableFragment.class));
        tapDrawer(home, R.string.NEXTGEN_JOIN_GROUP_ORDER_PARAM);
        idleFor(300);
        System.out.println("GROUP " + find(home, CreateGroupOrderPageDialog.class));
    }
}
