/*
 * Finds the areas that match a postcode in a city with a GET and returns them as an
 * ArrayList<Area>. The base JsonRequest does the JSON parsing, and this class only rewraps its
 * result. City and postcode are kept only for copy().
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.City;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.util.ArrayList;

public class GetAreasByPostCode extends JsonRequest<ArrayList<Area>> {
	private String mPostCode;
	private City mCity;

	public GetAreasByPostCode(City city, String postCode, Listeners.FPLoadingListener loadingListener, VolleyListener<ArrayList<Area>> listener) {
		super(Method.GET, APIUrls.getAreaByPostCodeUrl(city, postCode), null, listener, loadingListener, new TypeToken<ArrayList<Area>>() {}.getType());
		mPostCode = postCode;
		mCity = city;
		
	}
	@Override
	protected Response<ArrayList<Area>> parseResponse(
			NetworkResponse response) {
		// Only parsedResponse.result is carried over. Whatever the base parse produced, the
		// returned Response is a success with cache headers parsed from this response, so a failed
		// base parse reaches the listener as a success with a null result.
		Response<ArrayList<Area>> parsedResponse = super.parseResponse(response);
		return Response.success(parsedResponse.result, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected JsonRequest<ArrayList<Area>> copy() {
		return new GetAreasByPostCode(mCity, mPostCode, mLoadingListener, mVolleyListener);
	}
	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_DOWNLOADING_AREAS_LOADING;
	}
}
