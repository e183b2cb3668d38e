/*
 * Serves as Volley's ImageLoader cache. Bitmaps are stored under the key Volley passes in, in an
 * LruCache whose limit and entry sizes are both counted in bytes.
 */
package com.taltavik.tastykhana.custom.images;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of decoded images shared by every FPImageView, limited to an eighth of the memory
 * the app may use and measured in bytes; the least recently used bitmaps are dropped first.
 */
public class FPImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public FPImageCache() {
        // maxMemory divided by 8, in bytes. For example, a 256 MB heap limit gives a 32 MB cache.
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Row bytes times height is the bitmap's pixel memory, which matches the byte-based
        // maximum.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
