/*
 * Starts password recovery for an email with a GET whose URL carries the encoded address, and
 * reduces the outcome to a Boolean. No response body is read. parseResponse yields true for any
 * response that ApiResponse.isValid accepts and wraps anything else in an ApiError, so a listener
 * sees either true or an error, never false. The loading resource is 0 rather than a string id.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.ApiResponse;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.UrlUtils;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

public class ForgotPassword extends JsonRequest<Boolean>{

	private String mEmail;
	
	public ForgotPassword(String email, Listeners.FPLoadingListener loadingListener, VolleyListener<Boolean> listener) {
		super(Method.GET, APIUrls.getForgotPasswordUrl(UrlUtils.encodeString(email)), null, listener, loadingListener, new TypeToken<Boolean>() {}.getType());
		// The raw email is stored, not the encoded one, so copy() passes it through
		// UrlUtils.encodeString again in the new constructor call.
		mEmail = email;
	}
	@Override
    protected Response<Boolean> parseResponse(NetworkResponse response) {
        if (ApiResponse.isValid(response)) {
        	return Response.success(true,
                    HttpHeaderParser.parseCacheHeaders(response));
        } else { 
        	return Response.error(new ApiError(response));
        }
    }

	@Override
	protected JsonRequest<Boolean> copy() {
		return new ForgotPassword(mEmail, mLoadingListener, mVolleyListener);
	}

	@Override
	protected boolean requireOAuth() {
		return true;
	}

	@Override
	protected int getLoadingMessageResource() {
		return 0;
	}
}
