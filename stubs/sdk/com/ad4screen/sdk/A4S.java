/* Stand-in for the Ad4Screen (A4S) SDK (push and ad attribution): keeps what it is told; nothing is sent anywhere. */
package com.ad4screen.sdk;

import android.content.Context;
import android.os.Bundle;

import com.ad4screen.sdk.analytics.Cart;
import com.ad4screen.sdk.analytics.Purchase;

import java.util.ArrayList;
import java.util.List;

public class A4S {
    private static A4S sInstance;
    private final Bundle mDeviceInfo = new Bundle();
    private final List<String> mEvents = new ArrayList<String>();
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();
    private final List<Cart> mCarts = new ArrayList<Cart>();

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
        mEvents.add(eventId + ":" + data);
    }

    public synchronized void trackPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    public synchronized void trackAddToCart(Cart cart) {
        mCarts.add(cart);
    }

    public synchronized Bundle getDeviceInfo() {
        return new Bundle(mDeviceInfo);
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<String>(mEvents);
    }

    public synchronized List<Purchase> getPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }

    public synchronized List<Cart> getCarts() {
        return new ArrayList<Cart>(mCarts);
    }
}
