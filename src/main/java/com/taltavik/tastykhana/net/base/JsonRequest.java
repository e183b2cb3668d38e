/*
 * Base for the app's Volley JSON requests. start queues the request unless OAuth is required and
 * no token is held, in which case GetRequestToken holds it until a token arrives. Every URL gets
 * the configured language id, and headers get a bearer token and API key. Bodies that pass
 * ApiResponse.isValid are unwrapped from data or data.items with Gson into mType. Others become
 * ApiError, whose delivery shows toasts and may retry once through a clone after an auth failure.
 * A counter pairs each showLoading with a hideLoading on delivery or cancel.
 */
package com.taltavik.tastykhana.net.base;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.net.requests.GetRequestToken;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.FPLog;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.serverUtils.Network;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class JsonRequest<T> extends com.android.volley.toolbox.JsonRequest<T> {
    public static final String TAG = "FoodpandaRequest";

    private Request.Priority mPriority = Request.Priority.NORMAL;
    /**
     * Only carried into clones by setAllParams; nothing shown here reads it otherwise.
     */
    private int mTokenRetryCount = 0;
    /**
     * Number of showLoading calls not yet matched by hideLoading; hideLoading never takes it below
     * zero.
     */
    private int mShowLoadingCount = 0;

    protected final Listeners.FPLoadingListener mLoadingListener;

    protected VolleyListener<T> mVolleyListener;

    /**
     * Passed as the first argument to every loading listener call; set through withLoadingForced.
     */
    protected boolean mShowLoadingForced = false;

    /**
     * Cleared on the clone made by retryTokenCall, so an auth failure is retried at most once.
     */
    private boolean mCanRetryOnAuthFail = true;

    //TODO: Remove the dependence on gson so that this can work with someone else too
    protected JsonDeserializer<?> mDeserializer;
    /**
     * Type the custom deserializer is registered for in getData; set together with mDeserializer.
     */
    protected Class<?> mDeserializerClass;

    /**
     * Gson date pattern; null makes getData use HH:mm.
     */
    protected String mDateFormat;

    /**
     * Target type Gson builds from the unwrapped data.
     */
    protected Type mType;

    public JsonRequest(int method, String url, String requestBody, VolleyListener<T> listener, Listeners.FPLoadingListener loadingListener, Type type) {
        // The one listener serves as both the success and the error listener.
        super(method, url, requestBody, listener, listener);
        mLoadingListener = loadingListener;
        mVolleyListener = listener;

        // GET uses 3 retries with multiplier 1, so the timeout doubles each attempt: 12, 24, 48
        // and 96 seconds. POST, PUT and DELETE get one 60-second attempt, so a timed-out write is
        // not sent again. Other methods keep Volley's default policy.
        if (method == Method.GET) {
            setRetryPolicy(new DefaultRetryPolicy(12000, 3, 1f));
        } else if (method == Method.POST ){
			setRetryPolicy(new DefaultRetryPolicy(60000, 0 , 1f));
		} else if (method == Method.PUT ){
            setRetryPolicy(new DefaultRetryPolicy(60000, 0 , 1f));
        } else if (method == Method.DELETE ){
            setRetryPolicy(new DefaultRetryPolicy(60000, 0 , 1f));
        }

        mType = type;
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }

    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    /**
     * Queues when OAuth is not required or a token exists. Otherwise it clears the stored OAuth
     * data and hands the request to GetRequestToken, without showing loading.
     */
    public void start() {
        boolean noOAuthToken = Network.getOAuthData() == null
                || Network.getOAuthData().getToken() == null;
		if(!requireOAuth() || !noOAuthToken) {
			showLoading();
			FPLog.d(TAG, getUrl());
			// getHeaders is called here only for logging; an AuthFailureError does not stop the
			// request from being queued.
			try {
				FPLog.d(TAG, getHeaders().toString());
			} catch (AuthFailureError e) {
			}
			Network.getQueue().add(this);
		} else {
			Network.setOAuthData(null);
			GetRequestToken.addRequestForToken(this);
		}
    }

    /**
     * If loading was already shown unforced, each outstanding show is replayed as forced and the
     * unforced one hidden, leaving the counter unchanged. E.g. a count of 2 makes two
     * showLoading(true) and two hideLoading(false) calls. Calling it again does nothing.
     */
    public JsonRequest<T> withLoadingForced() {
        if(!mShowLoadingForced) {
            if(mShowLoadingCount > 0) {
                for (int i = 0; i < mShowLoadingCount; i++) {
                    mLoadingListener.showLoading(true, getLoadingMessageResource());
                    mLoadingListener.hideLoading(false, getLoadingMessageResource());
                }
            }
            mShowLoadingForced = true;
        }
        return this;
    }

    /**
     * Resource id of the message handed to the loading listener.
     */
    protected abstract int getLoadingMessageResource();

    public JsonRequest<T> withDateFormat(String format) {
        mDateFormat = format;
        return this;
    }

    /**
     * The language parameter is rebuilt from super.getUrl on every call and never stored, so
     * repeated calls do not stack it.
     */
    @Override
    public String getUrl() {
        return withSpecificLanguage(super.getUrl());
    }

    /**
     * E.g. with language id 2, /menu becomes /menu?language_id=2 and /menu?x=1 becomes
     * /menu?x=1&language_id=2. Without a configuration or language the URL is returned unchanged.
     */
    private String withSpecificLanguage(String url){
        CountryLocalData data = ConfigurationStore.getConfiguration();
        if(data != null && data.getLanguage() != null){
            if (url.contains("?")) {
                url = url + "&" + String.format("language_id=%s", data.getLanguage().getId());
            } else {
                url = url + "?" + String.format("language_id=%s", data.getLanguage().getId());
            }
        }
        return url;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();
        // Volley's base implementation returns an immutable empty map, so a fresh HashMap replaces
        // it before any put.
        if(headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }
		// requireOAuth requests always get the bearer header; hasToBeLoggedIn requests get it only
		// while OAuth data is present.
		if(requireOAuth() ||
                (hasToBeLoggedIn() && Network.getOAuthData() != null) ) {
			headers.put("Authorization", "Bearer " + Network.getOAuthData().getToken());
        }

        headers.put("X-FP-API-KEY", "android");
        return headers;
    }

	public JsonRequest<T> withTag(Object tag) {
		setTag(tag);
		return this;
	}

    /**
     * Each call must be matched by one hideLoading, which deliverResponse, deliverError and cancel
     * provide.
     */
    public void showLoading() {
		if(mLoadingListener != null) {
			mLoadingListener.showLoading(mShowLoadingForced, getLoadingMessageResource());
            mShowLoadingCount++;
		}
    }

    public void hideLoading() {
        if(mLoadingListener != null && mShowLoadingCount>0) {
            mShowLoadingCount--;
            mLoadingListener.hideLoading(mShowLoadingForced, getLoadingMessageResource());
        }
    }

    /**
     * Error responses whose body fails ApiResponse.isValid are rewrapped as ApiError so
     * handleNetworkError can read their fields. Errors without a response, or with a body judged
     * valid, pass through unchanged.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if(volleyError != null && volleyError.networkResponse != null &&
                !ApiResponse.isValid(volleyError.networkResponse)) {
            return new ApiError(volleyError.networkResponse);
        }

        return volleyError;
    }

    /**
     * The listener gets the error only when handleNetworkError did not start a retry; loading is
     * hidden either way.
     */
    @Override
    public void deliverError(VolleyError error) {
        if(handleNetworkError(error)) {
            super.deliverError(error);
        }
        hideLoading();
    }

    /**
     * Without a listener the result is dropped, but the loading count still goes down.
     */
    @Override
    protected void deliverResponse(T response) {
		if(mVolleyListener != null) {
			super.deliverResponse(response);
		}
        hideLoading();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        return parseResponse(response);
    }

    /**
     * Even an HTTP 2xx response becomes an ApiError when its body lacks a 200/201 status_code and
     * a true status.
     */
    protected Response<T> parseResponse(NetworkResponse response) {
        if (!ApiResponse.isValid(response)) {
            return Response.error(new ApiError(response));
        } else {
            try {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                T data = getData(jsonString);
                return Response.success(data,
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }
        }
    }

    /**
     * Unwraps the payload: data.items when present and parsable as mType, else the whole data
     * object, or a primitive data value. Array data, missing data or any failure while
     * deserializing yields null, which parseResponse still delivers as a success. X is inferred at
     * the call site without a type check.
     */
    protected <X> X getData(String jsonString){
        GsonBuilder builder=new GsonBuilder();
        // The custom deserializer applies only to mDeserializerClass.
        if(mDeserializer != null){
            builder.registerTypeAdapter(mDeserializerClass, mDeserializer);
        }
        Gson gson;
        if(mDateFormat == null) {
            gson = builder
                    .setDateFormat("HH:mm")
                    .create();
        } else {
            gson = builder
                    .setDateFormat(mDateFormat)
                    .create();
        }

        X data = null;
        JsonParser parser = new JsonParser();
        JsonElement json = parser.parse(jsonString);
        JsonObject obj = json.getAsJsonObject();
        try {
            if (obj.has("data")) {
                JsonElement element = obj.get("data");
                if (element instanceof JsonObject) {
                    JsonObject jsonObject = element.getAsJsonObject();
                    if (jsonObject.has("items")) {
                        // If items does not fit mType, e.g. mType describes an object that wraps
                        // the list, the whole data object is tried instead.
                        try {
                            data = gson.fromJson(jsonObject.get("items").toString(), mType);
                        } catch (JsonSyntaxException e) {
                            data = gson.fromJson(element.toString(), mType);
                        }
                    } else {
                        data = gson.fromJson(element.toString(), mType);
                    }
                } else if (element instanceof JsonPrimitive) {
                    data = gson.fromJson(element.toString(), mType);
                }
            }
        } catch(OutOfMemoryError | Exception e){
            data = null;
        }

        return data;
    }

    /**
     * For bodies where data is itself an array; getAsJsonArray throws when it is not.
     * parseResponse does not call it, and neither the date format nor the custom deserializer is
     * applied.
     */
    protected T getArrayData(String jsonString){
        GsonBuilder builder=new GsonBuilder();
        Gson gson = builder
                .create();

        JsonParser parser = new JsonParser();
        JsonElement json =  parser.parse(jsonString);
        JsonObject obj = json.getAsJsonObject();
        T data = null;

        if(obj.has("data")){
            JsonArray jsonData = obj.get("data").getAsJsonArray();

            data = gson.fromJson(jsonData, mType);
        }

        return data;
    }

    /**
     * Always marks the user logged out. For requests that need no login and were not yet retried,
     * it starts a retry-disabled clone and returns false, so the error is not delivered. Otherwise
     * it shows the server message, or a generic error toast for an ApiError without one, and
     * returns true.
     */
    protected boolean retryTokenCall(VolleyError volleyError) {
		boolean callOnSuper = true;
        ConfigurationStore.userLoggedOut();
		if(!hasToBeLoggedIn() && mCanRetryOnAuthFail) {
            callOnSuper = false;
            // The clone has mCanRetryOnAuthFail false, so a second auth failure on it is delivered
            // instead of retried again.
            JsonRequest<T> clone = clone();
            clone.mCanRetryOnAuthFail = false;
            clone.start();
		}

        Context context = FoodpandaApplication.getAppContext();
        if(callOnSuper && context != null) {
            if(volleyError instanceof ApiError) {
                ApiError errorWithMessage = (ApiError)volleyError;
                if(errorWithMessage.getMessage() != null && errorWithMessage.getMessage().length() != 0) {
                    Utils.showTranslatedToast(context, errorWithMessage.getMessage());
                } else {
                    Utils.showToast(context, R.string.NEXTGEN_UNKNOWN_ERROR_APPEARED);
                }
            }
        }

		return callOnSuper;
    }

    /**
     * Shows toasts for common network errors and retries the request on authentication failures.
     *
     * @param volleyError
     * @return true if the normal error delivery has to happen
     */
    protected boolean handleNetworkError(VolleyError volleyError) {
        boolean normalVolleyError = true;

        Context context = FoodpandaApplication.getAppContext();
        if(context != null) {
            if(volleyError != null) {
                // No response means no HTTP answer arrived, e.g. no connectivity or a Volley
                // timeout.
                if (volleyError.networkResponse == null) {
                    Utils.showToast(context, R.string.NEXTGEN_NO_INTERNET_CONNECTION);
                } else {
                    if (volleyError.networkResponse.statusCode == 408) {
                        Utils.showToast(context, R.string.NEXTGEN_STRING_TIMEOUT);
                    } else if (volleyError.networkResponse.statusCode == 500 || volleyError.networkResponse.statusCode == 502) {
                        Utils.showToast(context, R.string.NEXTGEN_UNKNOWN_ERROR_APPEARED);
                    } else if(volleyError.networkResponse.statusCode == 401) {
                        normalVolleyError = retryTokenCall(volleyError);
                    } else if(volleyError instanceof ApiError) {
                        ApiError errorWithMessage = (ApiError)volleyError;
                        if(errorWithMessage.getExceptionType() != null &&
                                ("InsufficientAuthenticationException".equalsIgnoreCase(errorWithMessage.getExceptionType()) ||
                                        "ApiOAuthFailedException".equalsIgnoreCase(errorWithMessage.getExceptionType()) ||
                                        "AccessDeniedHttpException".equalsIgnoreCase(errorWithMessage.getExceptionType()))) {
                            normalVolleyError = retryTokenCall(volleyError);
                        }
                        if(normalVolleyError) {
                            // A field-level error list takes precedence over the single message.
                            if(errorWithMessage.getErrorList() == null) {
                                if (errorWithMessage.getMessage() != null && errorWithMessage.getMessage().length() != 0) {
                                    Utils.showTranslatedToast(context, errorWithMessage.getMessage());
                                } else {
                                    Utils.showToast(context, R.string.NEXTGEN_UNKNOWN_ERROR_APPEARED);
                                }
                            } else {
                                Utils.showTranslatedToast(context, errorWithMessage.getErrorListString());
                            }
                        }
                    } else {
                        Utils.showToast(context, R.string.NEXTGEN_UNKNOWN_ERROR_APPEARED);
                    }
                }
            }
        }

        return normalVolleyError;
    }

    /**
     * copy builds the subclass instance and setAllParams carries settings across. The loading
     * count starts at zero on the clone, so its own start shows loading anew.
     */
    @Override
    public JsonRequest<T> clone() {
        return setAllParams(copy());
    }

    protected JsonRequest<T> setAllParams(JsonRequest<T> request) {
        request.setRetryPolicy(getRetryPolicy());
        request.mTokenRetryCount = mTokenRetryCount;
        request.mDateFormat = mDateFormat;
        request.mShowLoadingForced = mShowLoadingForced;
        request.mCanRetryOnAuthFail = mCanRetryOnAuthFail;
        request.mPriority = mPriority;

        return request;
    }

    public JsonDeserializer<?> getDeserializer() {
        return mDeserializer;
    }

    public void setDeserializer(JsonDeserializer<?> deserializer, Class<?> objectClass) {
        this.mDeserializer = deserializer;
        this.mDeserializerClass = objectClass;
    }

    /**
     * Hides loading so a cancelled request does not leave its show counted.
     */
    @Override
    public void cancel() {
        super.cancel();
        hideLoading();
    }

    /**
     * Subclasses return true to get the bearer header whenever OAuth data exists and to skip the
     * one-time retry after an auth failure.
     */
    protected boolean hasToBeLoggedIn() {
        return false;
    }

    /**
     * Subclasses return true to make start wait for a token and to always send the bearer header.
     */
    protected boolean requireOAuth() {
        return false;
    }

    /**
     * Must return a new, unstarted instance of the subclass; clone then copies the remaining
     * settings onto it.
     */
    protected abstract JsonRequest<T> copy();
}
