/*
 * Process-wide key/value store reached through one lazily created instance. Values are held as
 * plain objects, and retrieve returns a value while removing it, so each stored value can be read
 * back only once.
 */
package com.taltavik.tastykhana.net;

import java.util.HashMap;
import java.util.Map;

public class MemCache {
    private static MemCache sInstance = null;
    private Map<String, Object> mCache = new HashMap<String, Object>();

    public static MemCache getInstance() {
        if (sInstance == null) {
            sInstance = new MemCache();
        }
        return sInstance;
    }

    public void put(String key, Object data) {
        mCache.put(key, data);
    }

    public void remove(String key) {
        mCache.remove(key);
    }

    public void clear() {
        mCache.clear();
    }

    /**
     * Returns null when the key is absent or was already retrieved.
     */
    public Object retrieve(String key) {
        return mCache.remove(key);
    }

    public boolean containsKey(String key) {
        return mCache.containsKey(key);
    }
}
