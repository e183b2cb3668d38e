/*
 * Volley POST that creates an address for the logged-in customer from caller-built JSON and parses
 * the created Address from the reply. The params object is stored so copy() can send the same body
 * again.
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

public class CreateUserAddress extends JsonRequest<Address> {

	JSONObject mParams;
	public CreateUserAddress(JSONObject params, Listeners.FPLoadingListener loadingListener, VolleyListener<Address> listener) {
		// The address URL helper always gets 0 here, since no id is passed in. params must be
		// non-null because toString() runs here.
		super(Method.POST, APIUrls.getCustomerAddressesUrl3(0), params.toString(), listener, loadingListener, new TypeToken<Address>(){}.getType());
		mParams = params;
	}

	@Override
	protected JsonRequest<Address> copy() {
		return new CreateUserAddress(mParams, mLoadingListener, mVolleyListener);
	}

	@Override
	protected boolean hasToBeLoggedIn() {
		return true;
	}

	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_CREATING_NEW_ADDRESS;
	}

}
