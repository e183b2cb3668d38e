/*
 * Fetches the customer's saved addresses for a vendor with a GET whose URL is built from the
 * vendor id. Each Address is parsed with Address.ADDRESS_DESERIALIZER, which is registered on the
 * base request. hasToBeLoggedIn returns true, and the vendor id is kept only for copy().
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Address;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.util.ArrayList;

public class GetCustomerAddressesRequest extends JsonRequest<ArrayList<Address>> {
	private int mVendorId;
	public GetCustomerAddressesRequest(int vendorId, Listeners.FPLoadingListener loadingListener, VolleyListener<ArrayList<Address>> listener) {
		super(Method.GET, APIUrls.getCustomerAddressesUrl3(vendorId), null, listener, loadingListener, new TypeToken<ArrayList<Address>>() {}.getType());
		mVendorId = vendorId;
		// The deserializer is registered in the constructor, so the request built by copy() gets
		// the same deserializer by running the constructor again.
		setDeserializer(Address.ADDRESS_DESERIALIZER, Address.class);
	}
	@Override
	protected boolean hasToBeLoggedIn() {
		return true;
	}
	@Override
	protected JsonRequest<ArrayList<Address>> copy() {
		return new GetCustomerAddressesRequest(mVendorId, mLoadingListener, mVolleyListener);
	}

	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_LOADING_ADDRESSES;
	}
}
