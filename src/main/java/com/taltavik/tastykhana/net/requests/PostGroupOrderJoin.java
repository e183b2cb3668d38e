/*
 * Adds a participant to an existing group order. The group code goes into the URL, the user name
 * becomes a one-key JSON body, and the updated GroupOrder is expected back. OAuth is required, and
 * both arguments are kept for copy().
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.GroupOrder;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import org.json.JSONException;
import org.json.JSONObject;

public class PostGroupOrderJoin extends JsonRequest<GroupOrder> {

	private String mGroupCode;
	private String mUserName;

	public PostGroupOrderJoin(String groupCode, String userName, VolleyListener<GroupOrder> volleyListener, Listeners.FPLoadingListener loadingListener) {
		super(Method.POST, APIUrls.getAddParticipantUrl(groupCode), buildParams(userName), volleyListener, loadingListener, new TypeToken<GroupOrder>() {
		}.getType());
		this.mGroupCode = groupCode;
		this.mUserName = userName;
	}

	/**
	 * This is static so it can be called inside super(...) before fields exist. For the user name
	 * "guest" it returns {"user_name":"guest"}.
	 */
	@SuppressWarnings("unchecked")
	private static String buildParams(String userName) {
		JSONObject params = new JSONObject();

		try {
			params.put("user_name", userName);
		} catch (JSONException e) {}

		return params.toString();
	}

	@Override
	protected JsonRequest<GroupOrder> copy() {
		return new PostGroupOrderJoin(this.mGroupCode, this.mUserName, this.mVolleyListener, this.mLoadingListener);
	}

	@Override
	protected boolean requireOAuth() {
		return true;
	}


	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_GROUP_ORDER_JOINING;
	}
}
