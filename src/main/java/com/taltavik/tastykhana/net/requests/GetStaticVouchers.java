/*
 * Downloads a static JSON list of push vouchers from a fixed URL, filters it, stores what is new
 * and announces it. parseResponse keeps only vouchers that match this device, have not been added
 * or used, and belong to the current country, and it clears their device lists. deliverResponse
 * passes the list to the superclass, saves each voucher, and posts an event for the first saved
 * voucher of the current country. Expired vouchers are updated after every delivery, even an empty
 * one.
 */
package com.taltavik.tastykhana.net.requests;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.callbacks.NewPushVoucherEvent;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.PushVoucher;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.data.prefs.VoucherSharedPrefsData;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.ApiResponse;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.utils.vouchers.VoucherUtils;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class GetStaticVouchers extends JsonRequest<ArrayList<PushVoucher>> {

    /**
     * A fixed address outside the API URL helpers, so this request carries no area or login
     * parameters.
     */
    private static final String URL = "https://api.vouchers.example/uploads/voucher.json";

    public GetStaticVouchers(Listeners.FPLoadingListener loadingListener) {
        // No VolleyListener is passed; results are handled in deliverResponse and sent out through
        // EventBus.
        super(Method.GET, URL, null, null, loadingListener,
                new TypeToken<ArrayList<PushVoucher>>() {
                }.getType());
    }

    @Override
    protected void deliverResponse(ArrayList<PushVoucher> response) {
        // The superclass handles the list first; saving and the event follow.
        super.deliverResponse(response);
        if (response != null && response.size() > 0) {
            ArrayList<PushVoucher> vouchersCurrentCountry = new ArrayList<PushVoucher>();
            String currentCountry = SharedPreferencesData.getCountryCode();
            for (PushVoucher voucher : response) {
                // Only vouchers that saveVoucher reports as stored count, so a voucher it refuses
                // never triggers an event.
                boolean isSaved = VoucherSharedPrefsData.saveVoucher(voucher);
                if (isSaved) {
                    // The country is checked again here against the stored country code as it
                    // stands at delivery time.
                    if (TextUtils.equals(currentCountry, voucher.countryCode)) {
                        vouchersCurrentCountry.add(voucher);
                    }
                }
            }

            // Only the first matching voucher is posted, so three new vouchers produce one
            // NewPushVoucherEvent.
            if (vouchersCurrentCountry.size() > 0) {
                EventBus.getDefault().post(new NewPushVoucherEvent(vouchersCurrentCountry.get(0)));
            }

        }

        // Runs even when the list was null or empty.
        VoucherSharedPrefsData.updateExpiredVouchers(null);

    }

    @Override
    protected Response<ArrayList<PushVoucher>> parseResponse(NetworkResponse response) {
        if (!ApiResponse.isValid(response)) {
            return Response.error(new ApiError(response));
        } else {
            try {
                String jsonString =
                        new String(response.data, "utf-8");
                // getArrayData comes from the superclass. A null result skips filtering and is
                // delivered as a successful null.
                ArrayList<PushVoucher> data = getArrayData(jsonString);
                if (data != null) {
                    // Keep only new, unused vouchers meant for this device and the current country
                    ArrayList<PushVoucher> removeItems = new ArrayList<>();
                    for (PushVoucher voucher : data) {
                        if (VoucherUtils.isValidDevice(voucher.getDeviceIds()) && !VoucherSharedPrefsData.isVoucherAdded(voucher.code, voucher.countryCode)
                                && !VoucherSharedPrefsData.isVoucherUsed(voucher.code, voucher.countryCode)
                                && TextUtils.equals(voucher.countryCode, SharedPreferencesData.getCountryCode())) {
                            // Device ids are dropped once the device check has passed, so the kept
                            // voucher no longer carries them.
                            voucher.setDeviceIds(null);
                        } else {
                            // Rejected vouchers are collected and removed after the loop, because
                            // removing them inside the for-each loop would throw
                            // ConcurrentModificationException.
                            removeItems.add(voucher);
                        }
                    }
                    data.removeAll(removeItems);
                }
                return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }
        }
    }

    @Override
    protected JsonRequest<ArrayList<PushVoucher>> copy() {
        return new GetStaticVouchers(mLoadingListener);
    }

    @Override
    protected int getLoadingMessageResource() {
        return 0;
    }

}
