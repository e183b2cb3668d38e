/*
 * Sets up the process once at start: it keeps the application context in a static field for code
 * that has no context of its own. It then loads the stored configuration for the saved country,
 * registers the Adjust callback that reports the install attribution to GTMUtils, loads GTMUtils,
 * and checks the tracking session. getAppContext returns null until onCreate has run.
 */
package com.taltavik.tastykhana;

import android.app.Application;
import android.content.Context;

import com.ad4screen.sdk.A4S;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnFinishedListener;
import com.adjust.sdk.ResponseData;
import com.taltavik.tastykhana.analytics.AdjustTrackingManager;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.utils.ConfigurationStore;

/**
 * The application: gives the app context to the static helpers and sets up, once per process,
 * the stored configuration of the chosen country and the tracking.
 */
public class FoodpandaApplication extends Application {

    /**
     * Written once in onCreate and never cleared; it holds the application context, not an
     * activity, so it does not keep a screen alive.
     */
    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the setup calls below, so any of them that read getAppContext get the context
        // rather than null.
        sAppContext = getApplicationContext();
        // The configuration, login and selection stored for the chosen country
        ConfigurationStore.init(SharedPreferencesData.getCountryCode());
        // The install is reported once, with the attribution Adjust found for it
        Adjust.setOnFinishedListener(new OnFinishedListener() {
            @Override
            public void onFinishedTracking(ResponseData responseData) {
                GTMUtils.appinstall(responseData.getNetwork(), responseData.getAdgroup(),
                        responseData.getCampaign(), responseData.getCreative());
            }
        });
        // Loaded on the main thread, whose looper GTMUtils' handler needs
        GTMUtils.load(this);
        AdjustTrackingManager.checkSession();
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    /**
     * Builds nothing itself; it asks A4S for its instance on the stored context, so it needs
     * onCreate to have run first.
     */
    public static A4S getA4S() {
        return A4S.get(sAppContext);
    }
}
