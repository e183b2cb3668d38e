/*
 * Caches fonts read from the app's assets so that each asset path gives the same Typeface object.
 * getInstance creates the one shared factory on first use. getFont checks the map first, and only
 * on a miss with both a context and a path loads the asset and stores it. Failures are not cached,
 * so every later call with that path tries the asset again.
 */
package com.taltavik.tastykhana.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads fonts from the assets once and hands out the same Typeface for each asset path, e.g.
 * "fonts/Roboto-Regular.ttf".
 */
public class TypefaceFactory {

    private static TypefaceFactory sInstance;

    private final HashMap<String, Typeface> mFonts = new HashMap<String, Typeface>();

    public static synchronized TypefaceFactory getInstance() {
        if (sInstance == null) {
            sInstance = new TypefaceFactory();
        }
        return sInstance;
    }

    /**
     * @return the font of the given asset path, or null when the asset can not be read as a font
     */
    public synchronized Typeface getFont(Context context, String assetPath) {
        // A null path is a valid HashMap key here, so a null path or null context can only return
        // a font that is already cached.
        Typeface typeface = mFonts.get(assetPath);
        if (typeface == null && context != null && assetPath != null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                // Only successful loads are stored; a broken path stays out of the map and keeps
                // returning null.
                mFonts.put(assetPath, typeface);
            } catch (RuntimeException e) {
                // Missing or broken font file: the caller keeps its current typeface.
                FPLog.println("font not found " + assetPath);
            }
        }
        return typeface;
    }
}
