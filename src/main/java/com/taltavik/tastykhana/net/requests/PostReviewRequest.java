/*
 * Submits a vendor review by POSTing a JSON body built from the user, vendor, title, comment and
 * rating. A Void reply means the caller learns only whether it succeeded. Login is required
 * through hasToBeLoggedIn.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import org.json.JSONException;
import org.json.JSONObject;

public class PostReviewRequest extends JsonRequest<Void> {

	/**
	 * These fields hold the values this request was built with.
	 */
	private String mComment;
	private String mTitle;
	private String mUserName;
	private int mRating;
	private String mUserId;
	private int mVendorId;

	public PostReviewRequest(VolleyListener<Void> volleyListener, Listeners.FPLoadingListener loadingListener, String userName, String userId, int vendorId,
			String title, String comment, int rating) {
		// copy() passes the stored fields back by position. userName, userId, title and comment
		// are all Strings, so swapping any of them here or there would still compile but send the
		// wrong values.
		super(Method.POST, APIUrls.getReviewsUrl(), buildParams(userName, userId, vendorId, title, comment, rating), volleyListener, loadingListener, new TypeToken<Void>() {
		}.getType());

		this.mVendorId = vendorId;
		this.mComment = comment;
		this.mRating = rating;
		this.mTitle = title;
		this.mUserName = userName;
		this.mUserId = userId;
	}

	/**
	 * The user fields go out under the keys customer_name and customer_id. The numbers are sent as
	 * strings, so vendorId 7 and rating 4 become "7" and "4".
	 */
	@SuppressWarnings("unchecked")
	private static String buildParams(String userName, String userId, int vendorId, String title, String comment, int rating) {
		JSONObject params = new JSONObject();
		try {
			params.put("vendor_id", Integer.toString(vendorId));
			params.put("comment", comment);
			params.put("rating", Integer.toString(rating));
			params.put("title", title);
			params.put("customer_name", userName);
			params.put("customer_id", userId);
		} catch (JSONException e) {

		}
		return params.toString();
	}


	@Override
	protected JsonRequest<Void> copy() {
		// Rebuilds the request from this instance's fields.
		return new PostReviewRequest(this.mVolleyListener, this.mLoadingListener, mUserName, mUserId, mVendorId, mTitle, mComment, mRating);
	}

	@Override
	protected boolean hasToBeLoggedIn() {
		return true;
	}

	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_CREATE_REVIEW_LOADING;
	}

}
