package com.taltavik.tastykhana.utils;

import android.content.Context;

/** Util class used to build image urls adapted to various screen sizes */
public abstract class ImageUtils {
    /**
     * baseUrl is treated as a format string taking width then height; if formatting fails the URL
     * is returned unchanged.
     */
    public static String getOptimizedUrl(String baseUrl, Context context, int maxWidth, int maxHeight) {
        if (baseUrl == null) {
            return "";
        }

        String optimizedUrl = baseUrl;
        try {
            optimizedUrl = String.format(baseUrl, maxWidth, maxHeight);
        } catch (Exception e) {
            // do nothing
        }
        return optimizedUrl;
    }
}
