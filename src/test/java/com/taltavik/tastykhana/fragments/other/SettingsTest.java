/*
 * Drives the settings screen reached from the drawer. Changing the country rewrites the stored
 * configuration, shows that country's voucher dialog over address search, and rebuilds the drawer
 * menu. Changing the language translates the menu. Turning image downloads off hides vendor logos
 * in the restaurant list, and the switch stays off when settings are reopened. Each test starts
 * from homeWithRestaurants and goes through openSettings, because drawer navigation completes
 * asynchronously.
 */
package com.taltavik.tastykhana.fragments.other;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.HomeSteps.*;
import static org.junit.Assert.*;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.fragments.address.AddressSearchFragment;
import com.taltavik.tastykhana.fragments.vouchers.NewVoucherDialogFragment;
import com.taltavik.tastykhana.testing.AppTestRule;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public AppTestRule app = new AppTestRule();

    /**
     * Waits for both the SettingsFragment and its rendered text, so the buttons that callers look
     * up by id right after are already on screen.
     */
    private static void openSettings(FragmentActivity home) {
        tapDrawer(home, R.string.NEXTGEN_SETTINGS);
        idleUntil("the settings", () -> content(home) instanceof SettingsFragment && screen(home).contains("Download images"));
    }

    @Test
    public void aNewCountryOpensItsAddressPageWithItsVoucherAndALanguageRenamesTheMenu() {
        FragmentActivity home = homeWithRestaurants();
        openSettings(home);
        home.findViewById(R.id.buttonCountry).performClick();
        // The country picker fills from the server, so the test waits until Bangladesh is listed
        // before picking it.
        idleUntil("the countries", () -> shows(pickerList(home.getSupportFragmentManager()), "Bangladesh"));
        pick(pickerList(home.getSupportFragmentManager()), "Bangladesh");
        idleUntil("the new voucher", () -> find(home, NewVoucherDialogFragment.class) != null);
        assertTrue(dialogText(find(home, NewVoucherDialogFragment.class)).contains("DHAKA100"));
        assertTrue(content(home) instanceof AddressSearchFragment);
        // The stored configuration must switch to the new country code, not just the screen.
        assertEquals("bd", ConfigurationStore.getConfiguration().getCountry().getCode());
        // Clifton is in the earlier country's address, so its absence shows the old address was
        // dropped.
        assertFalse(screen(home), screen(home).contains("Clifton"));
        // No area in the new country yet: no restaurants row; the country's own voucher is counted
        // (the voucher file and the country's configuration load side by side: either may come first)
        idleUntil("the new country's menu", () -> drawer(home).contains("Deals"));
        assertEquals("Address\nDeals\nMore\nAccount\nSettings\nAvailable vouchers (1)\nJoin group order\nHelp\n", drawer(home));

        openSettings(home);
        home.findViewById(R.id.buttonPreferredLanguage).performClick();
        // The language picker is given a fixed 50 ms idle instead of a polled condition before a
        // row is picked.
        idleFor(50);
        pick(pickerList(home.getSupportFragmentManager()), "বাংলা");
        // The wait keys on the drawer's first row, which read Address before the switch and must
        // now be in Bangla.
        idleUntil("the menu in Bangla", () -> drawer(home).startsWith("ঠিকানা\n"));
        // The language code is checked in the stored configuration, not only in the drawer text.
        assertEquals("bn_BD", ConfigurationStore.getConfiguration().getLanguage().getLanCode());
    }

    @Test
    public void switchingImagesOffHidesTheRestaurantLogos() {
        FragmentActivity home = homeWithRestaurants();
        ListView vendors = pickerList(home.getSupportFragmentManager());
        // Row 1 is built through the adapter with a null convertView, so a fresh row view reflects
        // the current image setting.
        assertEquals(View.VISIBLE, vendors.getAdapter().getView(1, null, vendors).findViewById(R.id.vendorLogoLayout).getVisibility());
        openSettings(home);
        CompoundButton images = (CompoundButton) home.findViewById(R.id.downloadImages);
        assertTrue(images.isChecked());
        images.performClick();
        // Returning to the restaurant list rebuilds its rows, and the new rows apply the
        // switched-off setting.
        tapDrawer(home, R.string.NEXTGEN_RESTAURANTS);
        idleUntil("the restaurants", () -> screen(home).contains("Sea View Pizza"));
        ListView again = pickerList(home.getSupportFragmentManager());
        assertEquals(View.GONE, again.getAdapter().getView(1, null, again).findViewById(R.id.vendorLogoLayout).getVisibility());
        openSettings(home);
        // Reopening settings shows the switch unchecked, so the choice outlived the fragment that
        // changed it.
        assertFalse(((CompoundButton) home.findViewById(R.id.downloadImages)).isChecked());
    }
}
