/*
 * Handles vouchers that come from outside the app. checkIntentForVoucher reads a code and optional
 * country from launch extras, skips codes already added or used, saves the rest through
 * VoucherSharedPrefsData and posts an event when the voucher fits the current country.
 * isValidDevice checks a voucher's device list against this device's id. getTextInClipboard reads
 * candidate codes from the clipboard.
 */
package com.taltavik.tastykhana.utils.vouchers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.callbacks.NewPushVoucherEvent;
import com.taltavik.tastykhana.data.models.PushVoucher;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.data.prefs.VoucherSharedPrefsData;
import com.taltavik.tastykhana.utils.DeviceUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Vouchers that reach the app from outside: a push or link that opens the home screen, the static
 * voucher file and the clipboard.
 */
public class VoucherUtils {

    /**
     * Launch extra with a voucher code; the country comes from extra "c", else the current one.
     */
    public static final String EXTRA_VOUCHER = "voucher";
    private static final String EXTRA_COUNTRY = "c";

    /**
     * True when the voucher is for every device (no ids) or this device is listed.
     */
    public static boolean isValidDevice(ArrayList<String> deviceIds) {
        // A null or empty list means the voucher is not tied to devices.
        if (deviceIds == null || deviceIds.isEmpty()) {
            return true;
        }
        String deviceId = DeviceUtils.getDeviceId(FoodpandaApplication.getAppContext());
        for (String id : deviceIds) {
            // Ids are compared ignoring case; this device's id must be non-null here.
            if (deviceId.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a voucher passed in the launch extras unless it was added or used before, and
     * announces it when it is for the current country.
     */
    public static void checkIntentForVoucher(Bundle extras) {
        // extras must not be null.
        String code = extras.getString(EXTRA_VOUCHER);
        if (!TextUtils.isEmpty(code)) {
            String countryCode = extras.getString(EXTRA_COUNTRY);
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = SharedPreferencesData.getCountryCode();
            }
            // A code counts as known for one country only, so the same code passed with another
            // country is treated as new.
            if (!VoucherSharedPrefsData.isVoucherAdded(code, countryCode)
                    && !VoucherSharedPrefsData.isVoucherUsed(code, countryCode)) {
                PushVoucher voucher = new PushVoucher();
                voucher.code = code;
                voucher.countryCode = countryCode;
                // A voucher for another country is still saved but posts no event. No event is
                // posted either when saving reports failure.
                if (VoucherSharedPrefsData.saveVoucher(voucher)
                        && TextUtils.equals(countryCode, SharedPreferencesData.getCountryCode())) {
                    EventBus.getDefault().post(new NewPushVoucherEvent(voucher));
                }
            }
        }
    }

    /**
     * The text on the clipboard, trimmed, to offer as a voucher code; null when there is none.
     */
    public static String getTextInClipboard() {
        ClipboardManager clipboard = (ClipboardManager) FoodpandaApplication.getAppContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is read, and only when it holds text.
        if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            if (item.getText() != null) {
                String text = item.getText().toString().trim();
                // Text that is empty or only whitespace gives null rather than "".
                return text.isEmpty() ? null : text;
            }
        }
        return null;
    }
}
