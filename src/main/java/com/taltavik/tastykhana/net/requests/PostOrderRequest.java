/*
 * Places an order by POSTing caller-built JSON to the order endpoint and reads the reply as a
 * CheckoutResponse. Like the guest variant, it sets hasToBeLoggedIn and leaves requireOAuth alone,
 * and it keeps the parameters for copy().
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.CheckoutResponse;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import org.json.JSONObject;

public class PostOrderRequest extends JsonRequest<CheckoutResponse> {

	private JSONObject mParameters;

	public PostOrderRequest(JSONObject parameters, VolleyListener<CheckoutResponse> volleyListener, Listeners.FPLoadingListener loadingListener) {
		// The body is serialized at construction. copy() serializes the stored JSONObject again.
		super(Method.POST, APIUrls.getOrderUrl(), parameters.toString(), volleyListener, loadingListener, new TypeToken<CheckoutResponse>() {
		}.getType());
		this.mParameters = parameters;
	}

	@Override
	protected JsonRequest<CheckoutResponse> copy() {
		return new PostOrderRequest(mParameters, mVolleyListener, mLoadingListener);
	}

	@Override
	protected boolean hasToBeLoggedIn() {
		return true;
	}

	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_CREATING_ORDER;
	}

}
