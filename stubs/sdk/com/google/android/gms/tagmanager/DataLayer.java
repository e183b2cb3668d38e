/* Stand-in for the Google Play services SDK (not served by any registry): analytics stand-in; nothing is sent. */
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps every event pushed to it, in order. */
public class DataLayer {
    private final List<Map<String, Object>> mEvents = new ArrayList<Map<String, Object>>();

    public synchronized void pushEvent(String event, Map<String, Object> update) {
        Map<String, Object> entry = new HashMap<String, Object>(update);
        entry.put("event", event);
        mEvents.add(entry);
    }

    public synchronized List<Map<String, Object>> getEvents() {
        return new ArrayList<Map<String, Object>>(mEvents);
    }

    public static Map<String, Object> mapOf(Object... objects) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i + 1 < objects.length; i += 2) {
            map.put(String.valueOf(objects[i]), objects[i + 1]);
        }
        return map;
    }

    public static List<Object> listOf(Object... objects) {
        return new ArrayList<Object>(Arrays.asList(objects));
    }
}
