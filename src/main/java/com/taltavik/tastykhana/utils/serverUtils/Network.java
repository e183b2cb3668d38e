/*
 * Keeps one static Volley request queue and the customer OAuth data for the app. init creates the
 * queue once, but on every call it reloads the OAuth data stored for the current country code and
 * initializes FPImageView. getQueue runs init with the application context when no queue exists.
 * setOAuthData updates memory and the per-country store together, and stopPendingRequests cancels
 * and stops the queue.
 */
package com.taltavik.tastykhana.utils.serverUtils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.custom.images.FPImageView;
import com.taltavik.tastykhana.data.models.OAuthData;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.net.filters.MatchAllFilter;
import com.taltavik.tastykhana.utils.ConfigurationStore;

public class Network {

    private static RequestQueue mQueue;
    private static OAuthData mOauth;

    public static void init(Context context) {
        if (mQueue == null)
            mQueue = Volley.newRequestQueue(context);
        if (mOauth == null)
            mOauth = new OAuthData();
        mOauth = ConfigurationStore.getCustomerAuth(SharedPreferencesData.getCountryCode());

        FPImageView.init(context);
    }

    public static RequestQueue getQueue() {
        if (mQueue == null)
            init(FoodpandaApplication.getAppContext());

        return mQueue;
    }

    public static OAuthData getOAuthData() {
        return mOauth;
    }

    public static void setOAuthData(OAuthData oAuth) {
        mOauth = oAuth;
        ConfigurationStore.saveCustomerAuth(SharedPreferencesData.getCountryCode(), mOauth);
    }

    public static void stopPendingRequests() {
        if (mQueue != null) {
            // The field is cleared before cancelling, so a later getQueue call builds a fresh
            // queue instead of returning the stopped one.
            RequestQueue queue = mQueue;
            mQueue = null;
            queue.cancelAll(new MatchAllFilter());
            queue.stop();
        }

        FPImageView.clear();
    }

}
