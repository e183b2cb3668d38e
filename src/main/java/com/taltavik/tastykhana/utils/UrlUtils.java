/*
 * Static helpers that turn values and maps into URL-encoded text and turn an URL's query back into
 * a map of names and values. Both directions use Constants.ENCODING. When the charset is
 * unsupported or the text is malformed, they give back the input unchanged instead of throwing.
 */
package com.taltavik.tastykhana.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * URL encoding helpers for request paths, form bodies and query strings.
 */
public class UrlUtils {

    /**
     * URL-encodes a value in UTF-8, e.g. "a b@c" gives "a+b%40c".
     */
    public static String encodeString(String value) {
        try {
            return URLEncoder.encode(value, Constants.ENCODING);
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw, unencoded value if Constants.ENCODING is not a supported
            // charset.
            return value;
        }
    }

    /**
     * Builds "key=value&key=value" with every key and value encoded; a null value gives an empty
     * one.
     */
    public static String encodeParameters(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Puts '&' only between pairs, so an empty or null map gives "" and one entry
                // gives "key=value" with no leading separator.
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(encodeString(entry.getKey())).append('=');
                // A null value still writes "key=", e.g. {a=null} gives "a=".
                if (entry.getValue() != null) {
                    builder.append(encodeString(entry.getValue()));
                }
            }
        }
        return builder.toString();
    }

    /**
     * Reads the query of an URL into a map of decoded names and values, e.g.
     * "http://x/y?vendorId=12&a=b%20c" gives {vendorId=12, a=b c}. An URL without a query gives an
     * empty map, a null URL gives null.
     */
    public static HashMap<String, String> getQueryMap(String url) {
        if (url == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        int start = url.indexOf('?');
        if (start >= 0) {
            String query = url.substring(start + 1);
            // Drops any "#fragment" so it does not end up in the last value, e.g. "?a=1#top" gives
            // {a=1}.
            int fragment = query.indexOf('#');
            if (fragment >= 0) {
                query = query.substring(0, fragment);
            }
            for (String pair : query.split("&")) {
                // Skips empty pairs, e.g. from "a=1&&b=2" or a trailing '&'.
                if (pair.length() > 0) {
                    int equals = pair.indexOf('=');
                    // A pair without '=' becomes a name with an empty value, e.g. "flag" gives
                    // {flag=}; only the first '=' splits, so "a=b=c" gives {a=b=c}.
                    String name = equals >= 0 ? pair.substring(0, equals) : pair;
                    String value = equals >= 0 ? pair.substring(equals + 1) : "";
                    // A repeated name keeps its last value, since put overwrites.
                    map.put(decodeString(name), decodeString(value));
                }
            }
        }
        return map;
    }

    private static String decodeString(String value) {
        try {
            return URLDecoder.decode(value, Constants.ENCODING);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
