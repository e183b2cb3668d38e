/*
 * Sends debug-level messages to android.util.Log, using either the caller's tag or a fixed default
 * one.
 */
package com.taltavik.tastykhana.utils;

import android.util.Log;

/**
 * Logger of the app. Nothing is written unless {@link Constants#ENABLE_LOGS} is set.
 */
public class FPLog {

    private static final String DEFAULT_TAG = "FPLog";

    public static void d(String tag, String message) {
        if (Constants.ENABLE_LOGS) {
            // String.valueOf turns a null message into the text "null", so callers may pass null.
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void println(String message) {
        if (Constants.ENABLE_LOGS) {
            // Always logs under the fixed DEFAULT_TAG.
            Log.println(Log.DEBUG, DEFAULT_TAG, String.valueOf(message));
        }
    }
}
