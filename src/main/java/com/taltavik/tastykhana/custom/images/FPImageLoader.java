/*
 * Subclasses Volley's ImageLoader without changes, passing the request queue and memory cache
 * straight to it.
 */
package com.taltavik.tastykhana.custom.images;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public class FPImageLoader extends ImageLoader {

    public FPImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

}
