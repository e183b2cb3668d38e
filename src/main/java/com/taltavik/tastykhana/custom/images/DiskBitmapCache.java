/*
 * Stores and reads Bitmaps in a Volley disk cache keyed by URL, turning each bitmap into PNG bytes
 * on write and decoding those bytes on read. Each entry gets absolute expiry times, computed as
 * the current clock plus a hard and a soft lifetime, with defaults of seven days and one hour.
 */
package com.taltavik.tastykhana.custom.images;

import android.graphics.Bitmap;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class DiskBitmapCache extends DiskBasedCache {
    /**
     * 7*24*60*60*1000 is evaluated in int arithmetic as 604,800,000, which still fits in an int
     * before it is widened to long.
     */
    private static long DEFAULT_TTL = 7 * 24 * 60 * 60 * 1000;// 7 days
    private static long DEFAULT_SOFT_SSL = 60 * 60 * 1000;// 1 hour

    public DiskBitmapCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
    }

    public DiskBitmapCache(File cacheDir) {
        super(cacheDir);
    }

    /**
     * Returns null when there is no entry for the URL, when the entry has no data, or when
     * decoding throws.
     */
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        Cache.Entry entry = get(url);
        if (entry != null) {
            try {
                if (entry.data != null) {
                    bitmap = BitmapFactoryInstrumentation.decodeByteArray(entry.data, 0, entry.data.length);
                }
            } catch (Exception e) {
                /*
                 * If something wrong with image file then don't do anything
                 */
            }
        }
        return bitmap;
    }

    public void putBitmap(String url, Bitmap bitmap, long ttl, long softTtl) {
        if (bitmap != null) {
            Cache.Entry entry = new Cache.Entry();
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument does not change the stored bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);
            entry.data = blob.toByteArray();
            try {
                blob.close();
            } catch (IOException e) {
            }
            // Both fields hold absolute times, not durations; for example, now plus 3,600,000 ms
            // makes the entry soft-expired one hour after the write.
            entry.ttl = System.currentTimeMillis() + ttl;
            entry.softTtl = System.currentTimeMillis() + softTtl;
            this.put(url, entry);
        }
    }

    public void putBitmap(String url, Bitmap bitmap) {
        this.putBitmap(url, bitmap, DEFAULT_TTL, DEFAULT_SOFT_SSL);
    }

}
