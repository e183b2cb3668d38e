/*
 * Updates the customer with a PUT to the same URL that PostCustomerRequest POSTs to, and reads a
 * sorted string map back. It requires both OAuth and a logged-in user, and it keeps the parameters
 * for copy().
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

public class PutCustomerRequest extends JsonRequestWithMap {

	private JSONObject mParameters;

	public PutCustomerRequest(JSONObject parameters, VolleyListener<TreeMap<String, String>> volleyListener, Listeners.FPLoadingListener listener) {
		// The body is serialized once here. A rebuilt copy serializes the stored object again.
		super(Method.PUT, APIUrls.getCustomerUrl(), parameters.toString(), volleyListener, listener, new TypeToken<TreeMap<String, String>>() {}.getType());
		mParameters = parameters;
	}

	@Override
	protected JsonRequest<TreeMap<String, String>> copy() {
		return new PutCustomerRequest(mParameters, mVolleyListener, mLoadingListener);
	}

	@Override
	protected boolean requireOAuth() {
		return true;
	}

	@Override
	protected boolean hasToBeLoggedIn() {
		return true;
	}

	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_SAVING_USER_INFORMATION;
	}
}
