package com.taltavik.tastykhana.utils;

/**
 * Build constants of a white-label edition of the app.
 */
public class WhitelabelConstants {

    /**
     * Codes of the countries this edition offers, matched ignoring case. Empty means every country
     * of the server list; a single entry also hides the country choice in the settings.
     */
    public static final String[] ALLOWED_COUNTRIES = new String[0];
}
