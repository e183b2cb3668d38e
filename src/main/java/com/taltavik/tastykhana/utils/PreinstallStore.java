/*
 * Reads the pre-installation key from the resources on first use and caches it in static fields,
 * turning an empty resource into null. Later calls return the cached value without touching the
 * resources, so the application context must exist when the first call is made.
 */
package com.taltavik.tastykhana.utils;

import android.text.TextUtils;

import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.R;

/**
 * Holds the key of a partner pre-installation. A pre-installed edition is built with its key in
 * the string resource preinstall_key; the store edition leaves it empty.
 */
public class PreinstallStore {

    private static String sPreinstallationKey;
    private static boolean sIsRead;

    /**
     * @return the pre-installation key, or null when the app was not pre-installed
     */
    public static String getPreinstalationKey() {
        if (!sIsRead) {
            String key = FoodpandaApplication.getAppContext().getString(R.string.preinstall_key);
            sPreinstallationKey = TextUtils.isEmpty(key) ? null : key;
            sIsRead = true;
        }
        return sPreinstallationKey;
    }
}
