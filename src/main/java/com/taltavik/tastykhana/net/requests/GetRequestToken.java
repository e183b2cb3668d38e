/*
 * Fetches an app-level OAuth token with a form-encoded client-credentials POST, and collects other
 * requests that need the token while the call is in flight. Callers go through addRequestForToken,
 * which reuses one shared instance, queues the waiting request and starts the token call only
 * once. On success the token is stored in Network and each waiting request is cloned and
 * restarted. On error each waiting request receives the error. The shared instance is cleared at
 * delivery, so the next caller gets a new token request.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.data.models.OAuthData;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.FPLog;
import com.taltavik.tastykhana.utils.UrlUtils;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;
import com.taltavik.tastykhana.utils.serverUtils.Network;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class GetRequestToken extends JsonRequest<OAuthData> {

    /**
     * Shared pending token request. getInstance replaces it once it has delivered or been
     * canceled, and the delivery methods clear it.
     */
    private static GetRequestToken mInstance;
    /**
     * Guards start so the request is added to the queue at most once, however many waiting
     * requests call start.
     */
    private boolean mStarted;
    /**
     * Requests parked until the token arrives; the list is created on the first
     * addRequestForToken.
     */
    private ArrayList<JsonRequest<?>> mRequests;

    private GetRequestToken() {
        super(Method.POST, APIUrls.getTokenUrl(), buildParams(), null, null, new TypeToken<OAuthData>() {
        }.getType());
        setShouldCache(false);
    }

    /**
     * The random ten-character state is drawn once per instance, because buildParams runs only
     * from the constructor.
     */
    private static String buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_secret", "YOUR_CLIENT_SECRET");
        params.put("client_id", "android");
        params.put("grant_type", "client_credentials");
        params.put("scope", "API_CONSUMER API_GROUP_ORDERS");
        params.put("state", Utils.randomString(10));
        return UrlUtils.encodeParameters(params);
    }

    @Override
    protected Response<OAuthData> parseResponse(NetworkResponse response) {
        // Any status other than 200 becomes an ApiError carrying the response.
        if (response != null && response.statusCode != 200) {
            return Response.error(new ApiError(response));
        }
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            // Dates in the token JSON are read as hour and minute only.
            Gson gson = new GsonBuilder().setDateFormat("HH:mm").create();
            OAuthData data = gson.fromJson(jsonString, mType);

            return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected JsonRequest<OAuthData> copy() {
        return null;
    }

    @Override
    public Priority getPriority() {
        return Priority.IMMEDIATE;
    }

    /**
     * A new instance is made when none exists, or when the previous one already delivered or was
     * canceled, so a finished request is never reused.
     */
    public static GetRequestToken getInstance() {
        if (mInstance == null || mInstance.hasHadResponseDelivered() || mInstance.isCanceled()) {
            mInstance = new GetRequestToken();
        }
        return mInstance;
    }

    /**
     * The waiting request shows its loading state now; it is hidden again when the token call
     * delivers its result or error.
     */
    public static void addRequestForToken(JsonRequest<?> request) {
        GetRequestToken requestToken = getInstance();
        if (requestToken.mRequests == null) {
            requestToken.mRequests = new ArrayList<JsonRequest<?>>();
        }
        request.showLoading();
        requestToken.mRequests.add(request);
        requestToken.setShouldCache(false);
        requestToken.start();
    }

    @Override
    protected void deliverResponse(OAuthData response) {
        if (response != null) {
            Network.setOAuthData(response);
        }
        // Cleared before the queued requests restart, so any of them that needs a token again
        // starts a new token request instead of joining this finished one.
        mInstance = null;
        // Re-run every request that was waiting for the token
        if (mRequests != null) {
            for (JsonRequest<?> request : mRequests) {
                // The waiting request is cloned rather than restarted itself, and the original's
                // loading state is hidden once the clone has started.
                JsonRequest<?> newRequest = request.clone();
                newRequest.start();
                request.hideLoading();
            }
            mRequests.clear();
        }
    }

    @Override
    public void deliverError(VolleyError volleyError) {
        // Only an error that carries an HTTP response logs the user out. Errors with no response,
        // such as a failed connection, leave the login state as it is.
        if (volleyError.networkResponse != null) {
            ConfigurationStore.userLoggedOut();
        }
        mInstance = null;
        for (JsonRequest<?> request : mRequests) {
            request.deliverError(volleyError);
            request.hideLoading();
        }
        mRequests.clear();
    }


    @Override
    public void hideLoading() {
        if (mRequests != null) {
            for (JsonRequest<?> request : mRequests) {
                request.hideLoading();
            }
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    @Override
    protected String getParamsEncoding() {
        return "utf-8";
    }

    @Override
    public void start() {
        // Header logging swallows AuthFailureError, so debug output cannot stop the request from
        // being queued.
        if (!mStarted) {
            mStarted = true;
            FPLog.d("ApiRequest", getUrl());
            try {
                FPLog.d("ApiRequest", getHeaders().toString());
            } catch (AuthFailureError ex) {// Ignore this on debug purposes only
            }
            Network.getQueue().add(this);
        }
    }

    @Override
    protected int getLoadingMessageResource() {
        // Returns 0 instead of a string resource. Loading is shown through the queued requests,
        // whose showLoading is called in addRequestForToken.
        return 0;
    }
}
