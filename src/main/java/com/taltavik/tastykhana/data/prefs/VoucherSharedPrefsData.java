/*
 * Keeps two JSON lists per country in SharedPreferencesData: the pushed vouchers and the codes
 * already used. Every operation reads the whole list, changes it in memory and writes the whole
 * list back. A null country argument falls back to the stored current country. Removals post an
 * event on the default EventBus so that screens showing vouchers can refresh.
 */
package com.taltavik.tastykhana.data.prefs;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.callbacks.PushVoucherDeletedEvent;
import com.taltavik.tastykhana.data.models.PushVoucher;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The pushed vouchers kept per country, and the voucher codes already used in orders per country.
 * A voucher leaves the list when it is used or its end date has passed, which is announced with
 * a {@link PushVoucherDeletedEvent}.
 */
public class VoucherSharedPrefsData {

    /**
     * Both keys get a country code in place of %s, giving separate lists per country.
     */
    private static final String VOUCHERS = "push_vouchers_%s";
    private static final String USED_VOUCHERS = "used_vouchers_%s";

    /**
     * Stores a voucher under its own country.
     *
     * @return true if it was stored now, false if that country already holds the code
     */
    public static boolean saveVoucher(PushVoucher voucher) {
        // Codes are kept unique within a country, so saving a code that is already there changes
        // nothing and reports false.
        if (isVoucherAdded(voucher.code, voucher.countryCode)) {
            return false;
        }
        // The list comes back as a fresh mutable list, or an empty one when nothing is stored, so
        // the add always works.
        ArrayList<PushVoucher> vouchers = getVouchers(voucher.countryCode);
        vouchers.add(voucher);
        saveVouchers(voucher.countryCode, vouchers);
        return true;
    }

    public static boolean isVoucherAdded(String code, String countryCode) {
        // Returns true for any stored voucher with the code, whether or not it has been used.
        return indexOf(getVouchers(countryCode), code) >= 0;
    }

    public static boolean isVoucherUsed(String code, String countryCode) {
        return getUsedCodes(countryCode).contains(code);
    }

    /**
     * @param countryCode the country, null for the current one
     * @return the codes of the stored vouchers of the country
     */
    public static String[] getVoucherCodes(String countryCode) {
        // An empty array is returned when the country has no stored vouchers.
        ArrayList<PushVoucher> vouchers = getVouchers(getCountry(countryCode));
        String[] codes = new String[vouchers.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = vouchers.get(i).code;
        }
        return codes;
    }

    /**
     * Removes the vouchers whose end date ("yyyy-MM-dd") is before today.
     *
     * @param countryCode the country, null for the current one
     */
    public static void updateExpiredVouchers(String countryCode) {
        String country = getCountry(countryCode);
        // yyyy-MM-dd texts compare character by character in the same order as the dates.
        // Locale.US keeps the digits ASCII so they compare against the stored end dates.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        ArrayList<PushVoucher> vouchers = getVouchers(country);
        ArrayList<PushVoucher> expired = new ArrayList<PushVoucher>();
        for (PushVoucher voucher : vouchers) {
            // A voucher without an end date never expires. An end date equal to today compares as
            // 0, so the voucher is kept through its last day.
            if (!TextUtils.isEmpty(voucher.endDate) && today.compareTo(voucher.endDate) > 0) {
                expired.add(voucher);
            }
        }
        // Nothing is written and no event is posted when no voucher has expired.
        if (expired.size() > 0) {
            vouchers.removeAll(expired);
            saveVouchers(country, vouchers);
            EventBus.getDefault().post(new PushVoucherDeletedEvent());
        }
    }

    /**
     * Marks a code as used in the current country, so it is never offered again, and drops the
     * stored voucher with that code.
     */
    public static void setVoucherUsed(String code) {
        // Always works on the current country, unlike the methods that take a country argument.
        String country = getCountry(null);
        ArrayList<String> used = getUsedCodes(country);
        // The used-code list never holds a code twice, and it is written only when a new code is
        // added.
        if (!used.contains(code)) {
            used.add(code);
            SharedPreferencesData.saveString(String.format(USED_VOUCHERS, country), new Gson().toJson(used));
        }
        ArrayList<PushVoucher> vouchers = getVouchers(country);
        // indexOf stops at the first match. saveVoucher keeps codes unique per country, so at most
        // one voucher is removed.
        int index = indexOf(vouchers, code);
        if (index >= 0) {
            // The event is posted only when a stored voucher was removed. Marking a code as used
            // alone posts nothing.
            vouchers.remove(index);
            saveVouchers(country, vouchers);
            EventBus.getDefault().post(new PushVoucherDeletedEvent());
        }
    }

    private static String getCountry(String countryCode) {
        // Only null triggers the fallback. An empty country code is used as it stands.
        return countryCode != null ? countryCode : SharedPreferencesData.getCountryCode();
    }

    private static int indexOf(ArrayList<PushVoucher> vouchers, String code) {
        for (int i = 0; i < vouchers.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null code can match a voucher
            // stored without a code.
            if (TextUtils.equals(vouchers.get(i).code, code)) {
                return i;
            }
        }
        // Returns -1 when no voucher has the code, which is what the >= 0 checks above test for.
        return -1;
    }

    private static ArrayList<PushVoucher> getVouchers(String countryCode) {
        String json = SharedPreferencesData.getString(String.format(VOUCHERS, countryCode));
        ArrayList<PushVoucher> vouchers = null;
        if (json != null) {
            vouchers = new Gson().fromJson(json, new TypeToken<ArrayList<PushVoucher>>() {
            }.getType());
        }
        // Covers both a missing key and stored JSON "null", so callers always get a list they can
        // change.
        return vouchers != null ? vouchers : new ArrayList<PushVoucher>();
    }

    private static void saveVouchers(String countryCode, ArrayList<PushVoucher> vouchers) {
        SharedPreferencesData.saveString(String.format(VOUCHERS, countryCode), new Gson().toJson(vouchers));
    }

    private static ArrayList<String> getUsedCodes(String countryCode) {
        String json = SharedPreferencesData.getString(String.format(USED_VOUCHERS, countryCode));
        ArrayList<String> codes = null;
        if (json != null) {
            codes = new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {
            }.getType());
        }
        // Same fallback as getVouchers: an empty mutable list when nothing or null is stored.
        return codes != null ? codes : new ArrayList<String>();
    }
}
