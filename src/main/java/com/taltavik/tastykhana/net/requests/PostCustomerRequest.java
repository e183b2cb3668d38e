/*
 * Creates a customer by POSTing caller-built JSON to the customer endpoint. The reply is read as a
 * TreeMap of strings, so its keys come back sorted. OAuth is required, and the parameters are kept
 * so copy() can rebuild the same request.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.JsonRequestWithMap;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.util.TreeMap;

import org.json.JSONObject;

public class PostCustomerRequest extends JsonRequestWithMap {

	private JSONObject mParameters;

	public PostCustomerRequest(JSONObject parameters, VolleyListener<TreeMap<String, String>> volleyListener, Listeners.FPLoadingListener listener) {
		// The body string is fixed here. copy() calls toString() again on the stored object, so
		// the two can differ if the caller has changed it since.
		super(Method.POST, APIUrls.getCustomerUrl(), parameters.toString(), volleyListener, listener, new TypeToken<TreeMap<String, String>>() {}.getType());
		mParameters = parameters;
	}

	@Override
	protected JsonRequest<TreeMap<String, String>> copy() {
		return new PostCustomerRequest(mParameters, mVolleyListener, mLoadingListener);
	}

	@Override
	protected boolean requireOAuth() {
		return true;
	}

	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_SAVING_USER_INFORMATION;
	}
}
