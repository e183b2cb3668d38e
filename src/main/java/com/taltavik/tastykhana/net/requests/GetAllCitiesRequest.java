/*
 * Fetches the list of cities with a body-less GET. The base JsonRequest parses the reply into
 * ArrayList<City> from the TypeToken type, since parseResponse is not overridden here. The class
 * has no state of its own, so copy() passes only the two listeners on, and the loading message is
 * the cities download string.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.City;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.util.ArrayList;

public class GetAllCitiesRequest extends JsonRequest<ArrayList<City>> {

	public GetAllCitiesRequest(Listeners.FPLoadingListener loadingListener, VolleyListener<ArrayList<City>> listener) {
		super(Method.GET, APIUrls.getCityListUrl(), null, listener, loadingListener, new TypeToken<ArrayList<City>>() {}.getType());
	}
	@Override
	protected JsonRequest<ArrayList<City>> copy() {
		return new GetAllCitiesRequest(mLoadingListener, mVolleyListener);
	}

	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_DOWNLOADING_CITIES_LOADING;
	}
	
}
