/*
 * Logs in with a Facebook token by sending a POST whose JSON body holds the token and a fixed
 * platform value, and parses the reply into an FPLoginResponse using that class's own
 * deserializer. The token is kept so copy() can build an identical request. The other overrides
 * give fixed answers to the base request: hasToBeLoggedIn and requireOAuth both return true, and
 * the loading message is the log-in string.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.FPLoginResponse;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginRequest extends JsonRequest<FPLoginResponse> {
    private String mToken;

    public FacebookLoginRequest(String token, Listeners.FPLoadingListener loadingListener, VolleyListener<FPLoginResponse> listener) {
        super(Method.POST, APIUrls.getFacebookLogin(), getPostParams(token), listener, loadingListener, new TypeToken<FPLoginResponse>() {}.getType());

        // Kept only for copy(); the request body was already built from token in the super call
        // above.
        mToken = token;
        setDeserializer(FPLoginResponse.getDeserializer(), FPLoginResponse.class);
    }

    /**
     * Builds the body as a JSON string: with token "abc" it holds social_token "abc" and platform
     * "facebook", and with a null token only the platform key is written. Any JSONException from
     * put is swallowed, so the method always returns a string.
     */
    private static String getPostParams(String token) {
        JSONObject jsonObject = new JSONObject();
        if(token != null)
            try {
                jsonObject.put("social_token", token);
            } catch (JSONException e) {}
        try {
            jsonObject.put("platform", "facebook");
        } catch (JSONException e) {}
        return jsonObject.toString();
    }

    @Override
    protected JsonRequest<FPLoginResponse> copy() {
        return new FacebookLoginRequest(mToken, mLoadingListener, mVolleyListener);
    }
    @Override
    protected boolean hasToBeLoggedIn() {
        return true;
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_LOG_IN;
    }

    @Override
    protected boolean requireOAuth() {
        return true;
    }
}
