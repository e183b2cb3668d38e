/*
 * Downloads the translation list, turns each entry into a string usable with Java formatting, and
 * delivers the result as a map from upper-cased key to text. parseResponse runs getValueParsed on
 * every value. That method converts placeholders, URL-decodes the value, and then calls
 * replaceFirstSpecialChar again and again until no numeric entity changes. The finished map is
 * saved under mLanguageCode in SharedPreferencesData before the success response is built, so the
 * stored and delivered strings match. start() refreshes mTimestamp, which callers read through
 * getStartTimestamp.
 */
package com.taltavik.tastykhana.net.requests;

import android.text.Html;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.TranslationItem;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.ApiResponse;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class GetTranslationsRequest extends JsonRequest<HashMap<String, String>> {

    private final String mLanguageCode;

    /**
     * Set at construction and overwritten on every start(), so it holds the time of the most
     * recent start.
     */
    private long mTimestamp = System.currentTimeMillis();


    public GetTranslationsRequest(String languageCode, Listeners.FPLoadingListener loadingListener, VolleyListener<HashMap<String, String>> listener) {
        // The URL takes no language argument; the language code is kept only for storing the
        // result. The type token makes getData produce an ArrayList of TranslationItem.
        super(Request.Method.GET, APIUrls.getTranslationsUrl(), null, listener, loadingListener, new TypeToken<ArrayList<TranslationItem>>(){}.getType());
        mLanguageCode = languageCode;

    }

    @Override
    protected JsonRequest<HashMap<String, String>> copy() {
        // The copy keeps the language and listeners but gets a fresh timestamp.
        return new GetTranslationsRequest(mLanguageCode, mLoadingListener, mVolleyListener);
    }

    /**
     * Replaces only the first "&#...;" sequence with the text Html.fromHtml renders for it. The
     * string is returned unchanged when it has no "&#" or no ";" after it.
     */
    private static String replaceFirstSpecialChar(String value) {
        int position = value.indexOf("&#");

        if (position >= 0) {
            int end = value.substring(position).indexOf(";");

            if (end > 0) {
                // end is relative to the substring; this turns it into an exclusive index in
                // value. For "ab&#1;c": position is 2 and the relative end is 3, so the absolute
                // end is 2+3+1 = 6 and "&#1;" is the part replaced.
                end += position + 1;
            }

            if (end > 0) {
                String valueToReplace = value.substring(position, end);

                value = value.substring(0, position) + Html.fromHtml(valueToReplace).toString() + value.substring(end);
            }
        }

        return value;
    }

    /**
     * Rewrites "%@" placeholders as numbered ones and "%%" as an escaped percent, all URL-encoded
     * so the decode step turns them into Java format syntax. "Hi %@ and %@" becomes "Hi %251%24s
     * and %252%24s", which decodes to "Hi %1$s and %2$s". Null or empty input is returned
     * unchanged.
     */
    public static String getValueParsed(String value) {

        if (!TextUtils.isEmpty(value)) {
            int position = value.indexOf("%@");
            int count = 1;

            while (position >= 0) {
                value = value.replaceFirst("%@", "%25" + count + "%24s");

                position = value.indexOf("%@");
                count++;
            }

            position = value.indexOf("%%");

            while (position >= 0) {
                value = value.replaceFirst("%%", "%25%25");

                position = value.indexOf("%%");
                count++;
            }

            // Decoding runs only when no literal "%s" is present. A failed decode is ignored and
            // the value stays undecoded. URLDecoder also turns "+" into a space.
            if (!value.contains("%s")) {
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (Exception e) {

                }
            }

            while (value.contains("&#")) {
                String parsedValue = replaceFirstSpecialChar(value);

                // Stops when nothing was replaced, such as an "&#" with no ";" after it, which
                // would otherwise loop forever.
                if (TextUtils.equals(value, parsedValue)) {
                    break;
                } else {
                    value = parsedValue;
                }
            }
        }

        return value;
    }

    @Override
    protected Response<HashMap<String, String>> parseResponse(NetworkResponse response) {
        Response<HashMap<String, String>> result;

        // Invalid responses become an ApiError and nothing is saved.
        if (!ApiResponse.isValid(response)) {
            result = Response.error(new ApiError(response));

        } else {
            try {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                ArrayList<TranslationItem> data = (ArrayList<TranslationItem>) getData(json);

                HashMap<String, String> dataAsMap = new HashMap<String, String>();

                if (data != null) {


                    for (TranslationItem item : data) {

                        // Upper-casing makes keys that differ only in case collapse into one
                        // entry.
                        String key = item.getKey().toUpperCase(new Locale("en_US"));
                        String value = getValueParsed(item.getValue());

                        // A key containing "VA1" is cut at that marker and always overwrites,
                        // while plain keys are added only if absent, so the variant wins in either
                        // order. "TITLEVA1" replaces "TITLE", and a later "TITLE" does not replace
                        // it.
                        if (key.contains("VA1")) {

                            key = key.substring(0, key.indexOf("VA1"));

                            dataAsMap.put(key, value);
                        } else if (!dataAsMap.containsKey(key)) {

                            dataAsMap.put(key, value);

                        }


                    }
                }

                // Saved even when the list was null, in which case an empty map is stored.
                SharedPreferencesData.setTranslatedStrings(mLanguageCode, dataAsMap);

                result = Response.success(dataAsMap, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
                result = Response.error(new ParseError(e));
            }
        }

        return result;
    }

    @Override
    public void start() {
        // Resetting here lets getStartTimestamp report the latest start rather than construction
        // time.
        mTimestamp = System.currentTimeMillis();
        super.start();
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public long getStartTimestamp() {
        return mTimestamp;
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_LOADING_LANGUAGES;
    }
}
