/*
 * Sends a participant's product selection for a group order as a PUT and expects no payload back,
 * since the response type is Void. The URL is built from the group code and the user code, and the
 * body is the products JSON. The request needs OAuth, is never cached, and keeps its arguments so
 * copy() can rebuild it.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import org.json.JSONObject;

public class JoinGroupOrderRequest extends JsonRequest<Void> {

	private String mUserCode;
	private String mGroupCode;
	private JSONObject mProducts;

	public JoinGroupOrderRequest(String groupCode, String userCode, JSONObject products, Listeners.FPLoadingListener listener, VolleyListener<Void> volleyListener) {
		super(Method.PUT, APIUrls.getJoinGroupOrderUrl(groupCode, userCode), products.toString(), volleyListener, listener, new TypeToken<Void>() {}.getType());
		// Caching is switched off in the constructor rather than by callers, so every copy()
		// result is uncached too.
		setShouldCache(false);
		this.mUserCode = userCode;
		this.mGroupCode = groupCode;
		// The JSONObject itself is kept, not the string sent. copy() serializes it again, so
		// changes a caller makes to it later reach the copy but not this request.
		this.mProducts = products;

		withDateFormat("yyyy-MM-dd");
	}

	@Override
	protected JsonRequest<Void> copy() {
		return new JoinGroupOrderRequest(this.mGroupCode, this.mUserCode, this.mProducts, this.mLoadingListener, this.mVolleyListener);
	}

	@Override
	protected boolean requireOAuth() {
		return true;
	}
	
	
	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_GROUP_ORDER_PLACING_ORDER;
	}
}
