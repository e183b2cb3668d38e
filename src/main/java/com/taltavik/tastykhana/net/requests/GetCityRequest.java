/*
 * Loads the areas of a city with a GET and returns them as a ServerAnswer<Area> with the top-level
 * areas sorted, and the sub-areas of each area sorted too. The base JsonRequest does the JSON
 * parsing; parseResponse only reorders lists in place and rewraps the result. The city is kept for
 * copy().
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
import com.taltavik.tastykhana.data.models.ServerAnswer;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.util.Collections;

public class GetCityRequest extends JsonRequest<ServerAnswer<Area>> {
	private City mCity;

	public GetCityRequest(City city, Listeners.FPLoadingListener loadingListener, VolleyListener<ServerAnswer<Area>> listener) {
		super(Method.GET, APIUrls.getAreaByCityUrl(city), null, listener, loadingListener, new TypeToken<ServerAnswer<Area>>() {}.getType());
		mCity = city;
	}
	@Override
	protected Response<ServerAnswer<Area>> parseResponse(NetworkResponse response) {
		Response<ServerAnswer<Area>> parsedResponse = super.parseResponse(response);
		// A failed base parse has a null result and is returned unchanged, so its error still
		// reaches the listener.
		if(parsedResponse.result == null)
			return parsedResponse;
		if(parsedResponse.result.getDataList() != null) {
			Collections.sort(parsedResponse.result.getDataList());
			// Sub-areas are sorted per area after the outer sort, and an area whose sub-area list
			// is null is left as it is.
			for(Area area : parsedResponse.result.getDataList()) {
				if(area.getSubAreas()!= null)
					Collections.sort(area.getSubAreas()); 
			}
		}
		// Rewraps the same, now sorted, result as a success with cache headers parsed from this
		// response.
		return Response.success(parsedResponse.result, HttpHeaderParser.parseCacheHeaders(response));
	}
	@Override
	protected JsonRequest<ServerAnswer<Area>> copy() {
		return new GetCityRequest(mCity, mLoadingListener, mVolleyListener);
	}
	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_DOWNLOADING_AREAS_LOADING;
	}
}
