/*
 * Fetches the help pages as an ArrayList<HelpPage> with a GET, and the base JsonRequest parses
 * them through the TypeToken type. The class has no state, so copy() passes only the listeners on,
 * and the loading resource is 0 rather than a string id.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.HelpPage;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.util.ArrayList;

public class GetCMSRequest extends JsonRequest<ArrayList<HelpPage>> {

	public GetCMSRequest(Listeners.FPLoadingListener loadingListener, VolleyListener<ArrayList<HelpPage>> listener) {
		super(Method.GET, APIUrls.getHelpPagesUrl(), null, listener, loadingListener, new TypeToken<ArrayList<HelpPage>>() {}.getType());
	}
	@Override
	protected JsonRequest<ArrayList<HelpPage>> copy() {
		return new GetCMSRequest(mLoadingListener, mVolleyListener);
	}

	@Override
	protected int getLoadingMessageResource() {
		return 0;
	}
}
