/*
 * Volley DELETE that removes one of the logged-in customer's addresses by id, sending no body and
 * expecting no parsed result. The id is kept in a field so copy() can build the same request
 * again.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

public class DeleteUserAddress extends JsonRequest<Void> {

	private int mAddressId;
	public DeleteUserAddress(int addressId, Listeners.FPLoadingListener loadingListener, VolleyListener<Void> listener) {
		// The address id travels only in the URL; the body is null.
		super(Method.DELETE, APIUrls.getCustomerAddressUrlWithId(addressId), null, listener, loadingListener, new TypeToken<Void>(){}.getType());
		mAddressId = addressId;
	}

	@Override
	protected JsonRequest<Void> copy() {
		return new DeleteUserAddress(mAddressId, mLoadingListener, mVolleyListener);
	}

	@Override
	protected boolean hasToBeLoggedIn() {
		return true;
	}

	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_DELETING_ADDRESS;
	}

}
