/*
 * Places an order by POSTing caller-built JSON to the guest order endpoint and expects a
 * CheckoutResponse. It overrides hasToBeLoggedIn instead of requireOAuth. The parameters object is
 * kept so copy() can send it again.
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

public class PostGuestOrderRequest extends JsonRequest<CheckoutResponse> {

	private JSONObject mParameters;

	public PostGuestOrderRequest(JSONObject parameters, VolleyListener<CheckoutResponse> volleyListener, Listeners.FPLoadingListener listener) {
		// The body is serialized once here. copy() serializes the stored object again.
		super(Method.POST, APIUrls.getPostGuestOrderUtl(), parameters.toString(), volleyListener, listener, new TypeToken<CheckoutResponse>() {
		}.getType());
		this.mParameters = parameters;
	}

	@Override
	protected JsonRequest<CheckoutResponse> copy() {
		return new PostGuestOrderRequest(mParameters, mVolleyListener, mLoadingListener);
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
