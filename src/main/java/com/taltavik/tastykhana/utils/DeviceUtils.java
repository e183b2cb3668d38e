/*
 * Collects device and app facts for identification, tracking and update checks. getDeviceId
 * computes an identifier once through getUuidForDevice and keeps it in default SharedPreferences.
 * getUuidForDevice tries the telephony device id, then a name-based UUID of ANDROID_ID, then the
 * ro.serialno system property, which processSerialNo pads with a random UUID. getTrackingInfo
 * fills a caller's map from ConfigurationStore customer data, telephony, screen size and package
 * info. getShouldForceUpdate picks an entry from a force-update map by app name, brand and
 * country.
 */
package com.taltavik.tastykhana.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.UUID;

/** Helper class for retrieving device information */
public class DeviceUtils {

    /**
     * Lazy caches for the MAC address and ANDROID_ID. Once set, this class never reads them again
     * from the system.
     */
    private static String sMacAddress;
    private static String sAndroidId;
    /**
     * Public so callers can assign them. Nothing in this class writes them, and getAdevertisingId
     * reads both.
     */
    public static String sAdvertisingId;
    public static boolean sIsTrackingLimited;
    private static final String SP_SERIAL_NO_KEY = "serial_no";
    private static final String SP_DEVICE_UUID = "device_unique_uuid";

    /** get device unique id */
    public static String getDeviceId(Context context) {
        // The id is computed once per install and later calls return the stored value. commit()
        // writes synchronously before returning.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = sp.getString(SP_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = getUuidForDevice(context);
            sp.edit().putString(SP_DEVICE_UUID, uuid).commit();
        }
        return uuid;
    }

    public static boolean isTabletDevice() {
        return FoodpandaApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
    }

    /** Get a unique uuid for each device from the telephony manager, the android id
     * or the device serial number */
    private static String getUuidForDevice(Context context) {
        // Stays empty if every source below fails, and getDeviceId then stores that empty string.
        String uuid = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getDeviceId() == null) {
            String androidId = android.provider.Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // some devices return false device Ids
            if ("9774d56d682e549c".equalsIgnoreCase(androidId) || androidId == null) {
                try {

                    // SystemProperties.get is static and reached by reflection, so the receiver
                    // passed to invoke is ignored. Any failure is caught and leaves uuid empty.
                    @SuppressWarnings("rawtypes")
                    Class c = Class.forName("android.os.SystemProperties");

                    @SuppressWarnings("unchecked")
                    Method get = c.getMethod("get", String.class);

                    uuid = (String) get.invoke(c, "ro.serialno");
                    uuid = processSerialNo(context, uuid);

                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            } else {
                try {
                    // nameUUIDFromBytes gives a name-based (type 3) UUID, so the same ANDROID_ID
                    // always maps to the same value.
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // some devices return false device Ids
            uuid = tm.getDeviceId();
            // A telephony id equal to this literal, ignoring case, is replaced through the
            // serial-number route.
            if (uuid != null && "foobar".equalsIgnoreCase(uuid)) {
                try {

                    @SuppressWarnings("rawtypes")
                    Class c = Class.forName("android.os.SystemProperties");

                    @SuppressWarnings("unchecked")
                    Method get = c.getMethod("get", String.class);

                    uuid = (String) get.invoke(c, "ro.serialno");
                    uuid = processSerialNo(context, uuid);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
        return uuid;
    }

    /**
     * The first call appends a random UUID to the serial and stores the result. Later calls return
     * the stored string and ignore serial. For example, serial "R58M" becomes "R58M" followed by a
     * 36-character UUID. A null serial makes the StringBuffer constructor throw, and the callers'
     * catch absorbs it.
     */
    private static String processSerialNo(Context context, String serial) {
        String toReturn;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.contains(SP_SERIAL_NO_KEY)) {
            toReturn = sp.getString(SP_SERIAL_NO_KEY, "");
        } else {
            StringBuffer serialNo = new StringBuffer(serial);
            serialNo.append(UUID.randomUUID().toString());
            sp.edit().putString(SP_SERIAL_NO_KEY, serialNo.toString()).commit();
            toReturn = serialNo.toString();
        }
        return toReturn;
    }

    public static String getAndroidId(Context context) {
        // Read once per process.
        if (sAndroidId == null) {
            sAndroidId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return sAndroidId;
    }

    public static String getMacAddress(Context context) {
        // Colons are stripped from the address. An unavailable address is cached as an empty
        // string, so it is not retried.
        if (sMacAddress == null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            if (wInfo != null && wInfo.getMacAddress() != null) {
                sMacAddress = wInfo.getMacAddress().replace(":", "");
            } else {
                sMacAddress = "";
            }
        }
        return sMacAddress;
    }

    public static String getAdevertisingId() {
        // Returns null whenever tracking is limited, whatever id is held.
        return (sIsTrackingLimited) ? null : sAdvertisingId;
    }

    public static HashMap<String, String> getTrackingInfo(HashMap<String, String> params,
                                                          String countryCode) {
        // Adds to and returns the caller's map. Any exception silently stops the filling, so keys
        // after the failing step are missing; for example, if getAppVersion throws, the
        // manufacturer, model and device keys are left out.
        try {
            // add user id and country to the params
            if (countryCode != null) {
                String userId = null;
                if (ConfigurationStore.getCustomerData() != null) {
                    userId = ConfigurationStore.getCustomerData().get("id");
                }
                if (userId != null) {
                    params.put("user_id", userId); // user id
                }
                params.put("shop_country", countryCode); // country
            }

            TelephonyManager mngr = (TelephonyManager) FoodpandaApplication.getAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (mngr != null && mngr.getDeviceId() != null) {
                params.put("imei", mngr.getDeviceId()); // imei number
            } else {
                params.put("imei", "Undefined");
            }
            params.put("display_size", "" + getScreenSizeInches()); // display
            // size
            params.put("app_version", getAppVersion()); // app version
            params.put("device_manufacturer", Build.MANUFACTURER); // manufacturer
            params.put("device_model", Build.MODEL); // device model
            if (isTabletDevice()) {
                params.put("device", "Tablet");
            } else {
                params.put("device", "Phone");
            }
        } catch (Exception e) {
        }
        return params;
    }

    public static String getAppVersion() throws Exception {
        Context mContext = FoodpandaApplication.getAppContext();
        // Returns null when there is no app context. A missing package throws
        // NameNotFoundException to the caller, and a null PackageInfo throws a generic Exception.
        String versionName = null;
        if (mContext != null) {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            if (pInfo != null) {
                versionName = pInfo.versionName;
            } else {
                throw new Exception("Accessing package information failed.");
            }
        }
        return versionName;
    }

    private static float getScreenSizeInches() {
        DisplayMetrics dm = FoodpandaApplication.getAppContext().getResources().getDisplayMetrics();
        // Pixels divided by dots per inch give inches per side, and int over float avoids
        // truncation. For example, 1080x1920 at 480 dpi gives 2.25 and 4.0 inches, a diagonal of
        // about 4.59, rounded to 4.6.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y); // Screen size

        return Math.round(screenInches * 10) / 10f; // rounds to one decimal
    }

    public static String getAppName() {
        // Gives "And_" plus the version name, for example "And_3.2", or an empty string if the
        // package is not found. getShouldForceUpdate builds its keys from this.
        String appName = "";
        try {
            PackageInfo packageInfo = FoodpandaApplication.getAppContext().getPackageManager()
                    .getPackageInfo(FoodpandaApplication.getAppContext().getPackageName(), 0);
            appName += "And_" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appName;
    }

    public static void buildAlertMessageNoGps(final Context context) {
        // The dialog cannot be dismissed by cancelling. Yes opens location settings, and a missing
        // settings activity is ignored. No cancels the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(
                TranslationUtils.getInstance().loadString(context, null, null, R.string.NEXTGEN_GPS_SWITCHED_OFF))
                .setCancelable(false)
                .setPositiveButton(TranslationUtils.getInstance().loadString(context, null, null, R.string.NEXTGEN_YES),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                try {
                                    context.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                                } catch (ActivityNotFoundException e) {
                                }
                            }
                        })
                .setNegativeButton(TranslationUtils.getInstance().loadString(context, null, null, R.string.NEXTGEN_NO),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /** Get the appropriate force update value based on current application */
    public static String getShouldForceUpdate(HashMap<String, String> forceUpdate) {
        // The lookup order is the exact app name, then app name plus the brand constant, then app
        // name plus country code. For example, with "And_3.2" and country "pk", the keys tried are
        // "And_3.2", "And_3.2_" plus APP_BRAND_FOODPANDA, then "And_3.2_pk". No match returns
        // null, and forceUpdate must be non-null.
        String appName = getAppName();
        String countryCode = SharedPreferencesData.getCountryCode();
        String shouldForceUpdateFpok = appName + "_" + Constants.APP_BRAND_FOODPANDA;
        String shouldForceUpdateFpokCode = "";
        if (countryCode != null) {
            shouldForceUpdateFpokCode = appName + "_" + countryCode;
        }

        if (forceUpdate.containsKey(appName)) {
            return forceUpdate.get(appName);

        } else if (forceUpdate.containsKey(shouldForceUpdateFpok)) {
            // return brand forceUpdate
            return forceUpdate.get(shouldForceUpdateFpok);
        } else if (countryCode != null && forceUpdate.containsKey(shouldForceUpdateFpokCode)) {
            // return forceUpdate by country
            return forceUpdate.get(shouldForceUpdateFpokCode);
        }
        return null;
    }

    /** Check if a package is installed */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // getPackageInfo throws when the package is absent, so the exception is the sign that it
        // is not installed.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
