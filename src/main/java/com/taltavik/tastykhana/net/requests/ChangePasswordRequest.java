/*
 * Volley PUT that sends caller-built JSON to the change-password endpoint for a logged-in user.
 * The reply is parsed into a TreeMap of string keys and values, sorted by key. Unlike most
 * requests in this package, it does not call setShouldCache, so caching stays at the base default.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.JsonRequestWithMap;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.util.TreeMap;

import org.json.JSONObject;

public class ChangePasswordRequest extends JsonRequestWithMap{

    /**
     * The object whose toString() became the body; copy() serializes it again.
     */
    private final JSONObject mParameters;

    public ChangePasswordRequest(final JSONObject parameters, final Listeners.FPLoadingListener loadingListener, final VolleyListener<TreeMap<String, String>> listener){
        // parameters must be non-null because toString() is called on it here.
        super(Request.Method.PUT, APIUrls.getChangePasswordUrl(), parameters.toString(), listener, loadingListener, new TypeToken<TreeMap<String, String>>(){}.getType());
        mParameters = parameters;

    }

    @Override
    protected JsonRequest<TreeMap<String, String>> copy() {
        // The rebuilt request reflects mParameters' current contents, not a snapshot taken at
        // construction.
        return new ChangePasswordRequest(mParameters, mLoadingListener, mVolleyListener);
    }

    @Override
    protected boolean hasToBeLoggedIn() {
        return true;
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_UPDATING_PASSWORD;
    }
}
