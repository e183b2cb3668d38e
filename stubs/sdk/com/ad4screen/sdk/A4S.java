/* Stand-in for the Ad4Screen (A4S) SDK (push and ad attribution): keeps the device info it is told; tracked events are dropped, nothing is sent anywhere. */
package com.ad4screen.sdk;

import android.content.Context;
import android.os.Bundle;

import com.ad4screen.sdk.analytics.Cart;
import com.ad4screen.sdk.analytics.Purchase;

public class A4S {
    private static A4S sInstance;
    private final Bundle mDeviceInfo = new Bundle();

    public static synchronized A4S get(Context context) {
        if (sInstance == null) {
            sInstance = new A4S();
        }
        return sInstance;
    }

    public synchronized void updateDeviceInfo(Bundle info) {
        mDeviceInfo.putAll(info);
    }

    public synchronized void trackEvent(long eventId, String data) {
    }

    public synchronized void trackPurchase(Purchase purchase) {
    }

    public synchronized void trackAddToCart(Cart cart) {
    }

    public synchronized Bundle getDeviceInfo() {
        return new Bundle(mDeviceInfo);
    }
}
