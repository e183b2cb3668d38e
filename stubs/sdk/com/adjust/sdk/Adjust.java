/* Stand-in for the Adjust 3.x SDK (ad attribution): keeps what it is told; nothing is sent anywhere. */
package com.adjust.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Adjust {
    private static final List<Map<String, String>> sEvents = new ArrayList<Map<String, String>>();
    private static OnFinishedListener sOnFinishedListener;

    public static void setOnFinishedListener(OnFinishedListener listener) {
        sOnFinishedListener = listener;
    }

    /** The install referrer gives the attribution. */
    static void attribute(String referrer) {
        if (sOnFinishedListener != null && referrer != null) {
            sOnFinishedListener.onFinishedTracking(new ResponseData(referrer));
        }
    }

    /**
     * Empty here, while the Adjust SDK starts and pauses its session tracking in onResume and
     * onPause.
     */
    public static void onResume(Activity activity) {
    }

    public static void onPause() {
    }

    public static synchronized void trackEvent(String eventToken, Map<String, String> parameters) {
        Map<String, String> event = parameters == null ? new HashMap<String, String>() : new HashMap<String, String>(parameters);
        event.put("event_token", eventToken);
        sEvents.add(event);
    }

    public static synchronized void trackRevenue(double amountInCents, String eventToken, Map<String, String> parameters) {
        trackEvent(eventToken, parameters);
        sEvents.get(sEvents.size() - 1).put("revenue_cents", String.valueOf(amountInCents));
    }

    public static synchronized List<Map<String, String>> getEvents() {
        return new ArrayList<Map<String, String>>(sEvents);
    }
}
