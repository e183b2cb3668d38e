/*
 * Takes a link's query, turns each parameter into a typed extra, merges in the intent's own
 * extras, and starts either the restaurant screen or the splash screen with them. Keys decide the
 * type: "v" becomes a Vendor, "a"/"la"/"lo" together build one Area, some keys become ints,
 * booleans or a string list, and the rest stay strings. It finishes straight after starting the
 * next screen, so it never stays on the back stack.
 */
package com.taltavik.tastykhana.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.utils.NavigationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns a link (push "l" payload, group order link, browser link) into the extras the screens
 * read and starts the screen. Links with "s" = n, d, c, b or i, or a vendor without "s", open the
 * restaurant screen; every other link goes through the splash screen (extra "from", so the splash
 * is not dropped as a brought-to-front relaunch), which hands all extras on to the home screen.
 * A plain activity without a window, so it is not counted among the app's screens.
 */
public class DeepLinkActivity extends Activity {

    /**
     * Values of "s" that open the restaurant screen directly.
     */
    private static final List<String> RESTAURANT_SCREENS = Arrays.asList("n", "d", "c", "b", "i");
    /**
     * Parameters parsed as int; a value that is not a number drops the key.
     */
    private static final List<String> INT_KEYS = Arrays.asList("m", "k", "p", "pv", "o");
    private static final List<String> BOOLEAN_KEYS = Arrays.asList("op", "fd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The link's parameters go in first, so an extra of the same name sent with the intent
        // replaces them in the putAll below.
        Bundle extras = getLinkExtras(getIntent().getData());
        // Extras sent with the link, such as "group_order", are kept as they are.
        if (getIntent().getExtras() != null) {
            extras.putAll(getIntent().getExtras());
        }
        String screen = extras.getString("s");
        Intent intent;
        // Example: "?v=12" has no "s" and a vendor, so it opens the restaurant; "?s=d&v=12" also
        // does; "?s=h&v=12" goes to the splash.
        if (RESTAURANT_SCREENS.contains(screen) || (screen == null && extras.containsKey("v"))) {
            intent = NavigationUtils.goToRestaurantActivity(this);
        } else {
            intent = new Intent(this, SplashScreenActivity.class);
            extras.putString("from", "deeplink");
        }
        intent.putExtras(extras);
        startActivity(intent);
        // Finished at once, so back from the started screen does not return to this empty
        // activity.
        finish();
    }

    private Bundle getLinkExtras(Uri uri) {
        Bundle extras = new Bundle();
        // Opaque URIs (such as "mailto:x") have no query parameters to read, so they give no
        // extras.
        if (uri == null || !uri.isHierarchical()) {
            return extras;
        }
        // One Area collects "a", "la" and "lo" across the loop and is put under "a" only after all
        // keys are read.
        Area area = null;
        for (String key : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(key);
            try {
                if ("v".equals(key)) {
                    Vendor vendor = new Vendor();
                    // Example: "v=12" gives a Vendor with id 12; "v=abc" throws and no "v" extra
                    // is added.
                    vendor.setId(Integer.parseInt(value));
                    extras.putParcelable(key, vendor);
                } else if ("a".equals(key) || "la".equals(key) || "lo".equals(key)) {
                    // Created before parsing, so "la=1.5" alone, or a bad "a" value, still yields
                    // an Area with only what parsed.
                    if (area == null) {
                        area = new Area();
                    }
                    if ("a".equals(key)) {
                        area.setId(Integer.parseInt(value));
                    } else if ("la".equals(key)) {
                        area.setLatitude(Double.parseDouble(value));
                    } else {
                        area.setLongitude(Double.parseDouble(value));
                    }
                } else if (INT_KEYS.contains(key)) {
                    extras.putInt(key, Integer.parseInt(value));
                } else if (BOOLEAN_KEYS.contains(key)) {
                    // "true" in any case or "1" gives true; any other value, such as "yes", gives
                    // false.
                    extras.putBoolean(key, "true".equalsIgnoreCase(value) || "1".equals(value));
                } else if ("f".equals(key)) {
                    // Example: "f=a,b,c" becomes the list [a, b, c].
                    extras.putStringArrayList(key, new ArrayList<String>(Arrays.asList(value.split(","))));
                } else {
                    // Includes "s", which onCreate then reads as a string.
                    extras.putString(key, value);
                }
            } catch (NumberFormatException e) {
                // A malformed number (e.g. "null" from an untracked value) is left out
            }
        }
        if (area != null) {
            // Put after the loop, so it replaces any "a" extra; the intent's own extras, merged
            // later, still win.
            extras.putParcelable("a", area);
        }
        return extras;
    }
}
