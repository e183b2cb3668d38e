/*
 * Validates an Area against a vendor with a GET. Both values are encoded into the URL by APIUrls,
 * there is no body, and a Boolean is read from the reply. The vendor id and the area are kept for
 * copy().
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

public class ValidateAreaForVendorRequest extends JsonRequest<Boolean> {

	private int mVendorId;
	private Area mArea;

	/**
	 * This constructor takes the loading listener before the Volley listener, the opposite order
	 * to most requests here. copy() passes them in this same order.
	 */
	public ValidateAreaForVendorRequest(int vendorId, Area area, Listeners.FPLoadingListener listener, VolleyListener<Boolean> volleyListener) {
		super(Request.Method.GET, APIUrls.getValidateVendorArea(vendorId, area), null, volleyListener, listener, new TypeToken<Boolean>() {
		}.getType());
		this.mVendorId = vendorId;
		this.mArea = area;
	}

	@Override
	protected JsonRequest<Boolean> copy() {
		return new ValidateAreaForVendorRequest(this.mVendorId, this.mArea, this.mLoadingListener, this.mVolleyListener);
	}

	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_CHECKOUT_RESTAURANT_DELIVERING;
	}

}
