/*
 * Volley PUT that updates one stored address for a logged-in user. The id selects the address
 * through the URL, the JSON params become the body, and the updated Address is parsed from the
 * reply. Both values are kept so copy() can rebuild the request.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Address;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import org.json.JSONObject;

public class EditUserAddress extends JsonRequest<Address> {

	private JSONObject mParams;
	private int mAddressId;
	public EditUserAddress(int addressId, JSONObject params, Listeners.FPLoadingListener loadingListener, VolleyListener<Address> listener) {
		// Uses the same id-based URL as DeleteUserAddress, but with PUT and a body; params must be
		// non-null.
		super(Method.PUT, APIUrls.getCustomerAddressUrlWithId(addressId), params.toString(), listener, loadingListener, new TypeToken<Address>(){}.getType());
		mParams = params;
		mAddressId = addressId;
	}

	@Override
	protected JsonRequest<Address> copy() {
		// Arguments are passed with the id first, then params, matching the constructor.
		return new EditUserAddress(mAddressId, mParams, mLoadingListener, mVolleyListener);
	}

	@Override
	protected boolean hasToBeLoggedIn() {
		return true;
	}

	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_UPDATING_ADDRESS;
	}

}
