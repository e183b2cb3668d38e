/*
 * Builds a Volley request to a Google Maps web service endpoint, with the path chosen from the
 * TYPE_ constants. Base parameters are merged into the caller's map, appended to the URL for GET,
 * and also returned from getParams. The body is parsed with Gson into mClass and passed to
 * GoogleResponseListener. Errors go to the Volley error listener and evict the cached entry.
 * start(), deliverResponse, deliverError and cancel share mShowLoadingCount, so each shown loading
 * indicator is hidden at most once.
 */
package com.taltavik.tastykhana.net.requests;

import android.support.v4.util.ArrayMap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.utils.FPLog;
import com.taltavik.tastykhana.utils.UrlUtils;
import com.taltavik.tastykhana.utils.serverUtils.Network;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

/**
 * Custom base google request.
 *
 * @param <T> Response Type
 */
public class GoogleRequest<T> extends Request<T> {

    /**
     * Path segments placed into API_BASE; TYPE_DETAILS yields a path ending in
     * "/place/details/json".
     */
    public static final String TYPE_GEOCODE = "/geocode";
    public static final String TYPE_AUTOCOMPLETE = "/place/autocomplete";
    public static final String TYPE_DETAILS = "/place/details";

    private static final String API_BASE = "https://maps.googleapis.com/maps/api%s/json";

    /**
     * Status values exposed for callers; this class does not compare against them.
     */
    public static final String RESPONSE_STATUS_OK = "OK";
    public static final String RESPONSE_STATUS_NO_RESULTS = "ZERO_RESULTS";

    private static final String COUNTRY_COMPONENT_FORMAT = "country:%s";
    /**
     * Makes every request send "sensor" as "true".
     */
    private static final boolean USE_SENSOR = true;
    private GoogleResponseListener<T> mResponseListener;

    private Map<String, String> mParams;
    private Listeners.FPLoadingListener mLoadingListener;
    private final Class<T> mClass;

    protected boolean mShowLoadingForced = false;

    /**
     * Counts shows not yet matched by a hide. If start() is followed by cancel() and then
     * deliverError(), only the first hide reaches the listener, because the count is already 0.
     */
    private int mShowLoadingCount = 0;


    /**
     * Constructor.
     *
     * @param tClass            The response class for deserialisation
     * @param type              The api url passed as follow "google place api url"
     * @param responseListener  The request response listener
     * @param errorListener     The request error listener
     * @param loadingListener   The request loading listener
     */
    public GoogleRequest(Class<T> tClass, String type, String apiKey, GoogleResponseListener<T> responseListener, Response.ErrorListener errorListener, Listeners.FPLoadingListener loadingListener, Map<String, String> params) {

        this(Method.GET, tClass, type, apiKey, responseListener, errorListener, loadingListener, params);
    }

    /**
     * Creates a new request.
     *
     * @param method            The HTTP method to use
     * @param tClass            The response class for deserialisation
     * @param type              The api url passed as follow "google place api url"
     * @param responseListener  The request response listener
     * @param errorListener     The request error listener
     * @param loadingListener   The request loading listener
     */
    public GoogleRequest(int method, Class<T> tClass, String type, String apiKey, GoogleResponseListener<T> responseListener, Response.ErrorListener errorListener, Listeners.FPLoadingListener loadingListener, Map<String, String> params) {
        // The URL must be built inside the super call. When params is non-null, getBaseParams
        // writes into that map, so both calls here return the same instance; a null params gives
        // two equal maps.
        super(method, getUrl(method, getRequestUrl(type), getBaseParams(apiKey, type, params)), errorListener);

        // Log only the base url so the api key never ends up in the logs
        FPLog.d("GOOGLE_TAG", getRequestUrl(type));

        mClass = tClass;

        mParams = getBaseParams(apiKey, type, params);

        mResponseListener = responseListener;

        mLoadingListener = loadingListener;
    }


    private static String getRequestUrl(String type) {
        // A null type yields a null URL.
        return type != null ? String.format(API_BASE, type) : null;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    /**
     * The key is the URL plus the parameters without session_token, so requests differing only in
     * that token share a key. The token is removed from mParams itself and put back afterwards.
     */
    @Override
    public String getCacheKey() {

        String key = getUrl();

        if (getParams() != null) {
            String session = mParams.get("session_token");

            mParams.remove("session_token");

            key += "?" + mParams.toString();

            if (session != null) {
                mParams.put("session_token", session);
            }
        }

        return key;
    }

    /**
     * Every type gets sensor and the default locale's language. All types but geocode also get key
     * and a "country:<code>" filter from SharedPreferencesData, and autocomplete adds
     * types=geocode. Existing entries with these names are overwritten.
     */
    private static Map<String, String> getBaseParams(String apiKey, String type, Map<String, String> params) {

        if (params == null) {
            params = new ArrayMap<>();
        }

        if (!TYPE_GEOCODE.equals(type)) {

            if (TYPE_AUTOCOMPLETE.equals(type)) {
                params.put("types", "geocode");
            }

            params.put("key", apiKey);

            String component = String.format(COUNTRY_COMPONENT_FORMAT, SharedPreferencesData.getCountryCode());
            params.put("components", component);
        }

        params.put("sensor", String.valueOf(USE_SENSOR));

        params.put("language", Locale.getDefault().getLanguage());

        return params;
    }

    /**
     * Only GET appends the encoded query. Other methods get the bare URL and send parameters
     * through getParams.
     */
    public static String getUrl(int method, String urlProvided, Map<String, String> params) {

        String url = urlProvided;

        if (method == Method.GET) {
            url += "?" + UrlUtils.encodeParameters(params);
        }

        return url;
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);

        // Evicts any cache entry under this request's key after an error.
        Network.getQueue().getCache().remove(getCacheKey());

        hideLoading();
    }


    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        Response<T> result;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            Gson gson = new Gson();

            T data = null;
            // A body that is not valid for mClass still succeeds with null data, so listeners must
            // accept null.
            try {
                data = gson.fromJson(json, mClass);
            } catch (JsonParseException parseException) {// parse exception on response error, continue
             }

            result = Response.success(data, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = Response.error(new ParseError(e));
        }

        return result;
    }

    @Override
    protected void deliverResponse(T response) {
        if (mResponseListener != null) {
            mResponseListener.onSuccess(response);
        }

        // Loading is hidden after the listener runs.
        hideLoading();
    }

    public void showLoading() {
        if (mLoadingListener != null) {
            // The same message is used for every endpoint type.
            mLoadingListener.showLoading(mShowLoadingForced, R.string.NEXTGEN_DOWNLOADING_AREA_DETAILS_LOADING);
            mShowLoadingCount++;
        }
    }

    public void hideLoading() {
        if (mLoadingListener != null && mShowLoadingCount > 0) {
            mShowLoadingCount--;
            mLoadingListener.hideLoading(mShowLoadingForced, R.string.NEXTGEN_DOWNLOADING_AREA_DETAILS_LOADING);
        }
    }

    /**
     * Starts the current request
     */
    public void start() {
        // Each start() adds one to the show count before the request is queued.
        showLoading();

        // Strip the query so the api key is not logged
        String url = getUrl();
        int queryStart = url != null ? url.indexOf('?') : -1;
        FPLog.d("FoodpandaRequest", queryStart >= 0 ? url.substring(0, queryStart) : url);
        try {
            // Headers are logged as well; a failure to get them is ignored.
            FPLog.d("FoodpandaRequest", getHeaders().toString());
        } catch (AuthFailureError e) {
        }
        Network.getQueue().add(this);
    }

    /**
     * Read by showLoading, so call this before start().
     */
    public GoogleRequest<T> withForceLoading() {
        mShowLoadingForced = true;
        return this;
    }

    @Override
    public void cancel() {
        super.cancel();

        // Cancelling hides loading, and the counter keeps any later hide from reaching the
        // listener again.
        hideLoading();
    }

    /**
     * Receives the parsed body, which is null when parsing failed.
     */
    public interface GoogleResponseListener<T> {
        void onSuccess(T response);
    }
}
