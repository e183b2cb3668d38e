/*
 * Starts a group order by POSTing the vendor name and id, a deeplink and a user name as JSON, and
 * expects the created GroupOrder in reply. buildParams is static because it must run inside the
 * super(...) call, before any field is set. The raw arguments are stored so that copy() can
 * rebuild the same body. OAuth is required.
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

public class PostGroupOrder extends JsonRequest<GroupOrder> {

	private String mUserName;
	private String mDeeplink;
	private String mVendorName;
	private int mVendorId;

	public PostGroupOrder(String vendorName, int vendorId, String deeplink, String userName,
			VolleyListener<GroupOrder> volleyListener, Listeners.FPLoadingListener loadingListener) {
		super(Method.POST, APIUrls.getGroupOrderUrl(), buildParams(vendorName, vendorId, deeplink, userName), volleyListener, loadingListener,
				new TypeToken<GroupOrder>() {}.getType());
		this.mDeeplink = deeplink;
		this.mUserName = userName;
		this.mVendorName = vendorName;
		this.mVendorId = vendorId;

	}

	/**
	 * Each key is set from one argument. The only change is that the vendor id is sent as a
	 * string, not a number.
	 */
	@SuppressWarnings("unchecked")
	private static String buildParams(String vendorName, int vendorId, String deeplink, String userName) {
		JSONObject params = new JSONObject();

		try {
			params.put("deeplink", deeplink);
			params.put("user_name", userName);
			// Concatenating with "" makes a vendorId of 42 go out as "42".
			params.put("vendor_id", "" + vendorId);
			params.put("vendor_name", vendorName);
		} catch (JSONException e) {}

		return params.toString();
	}


	@Override
	protected JsonRequest<GroupOrder> copy() {
		return new PostGroupOrder(this.mVendorName, this.mVendorId, this.mDeeplink, this.mUserName, this.mVolleyListener, this.mLoadingListener);
	}

	@Override
	protected boolean requireOAuth() {
		return true;
	}


	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_GROUP_ORDER_CREATING;
	}
}
