/*
 * Looks up areas for an address within a city and area id with a GET. The base parser builds the
 * ServerAnswer<Area>, and the returned area list is then sorted in place. The three lookup
 * arguments are kept only so copy() can rebuild the same URL.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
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

public class GetAreaByPolygon extends JsonRequest<ServerAnswer<Area>> {
	private String mAddress;
	private City mCity;
	private int mAreaId;
	public GetAreaByPolygon(String address, City city, int areaId, Listeners.FPLoadingListener loadingListener, VolleyListener<ServerAnswer<Area>> listener) {
		super(Method.GET, APIUrls.getAreaByPolygon(address, city, areaId), null, listener, loadingListener, new TypeToken<ServerAnswer<Area>>() {}.getType());
		mAddress = address;
		mCity = city;
		mAreaId = areaId;
	}
	@Override
	protected Response<ServerAnswer<Area>> parseResponse(NetworkResponse response) {
		Response<ServerAnswer<Area>> parsedResponse = super.parseResponse(response);
		// Both checks are needed: a failed parse leaves result null, and an answer may carry no
		// data list. The sort changes the list held by the answer itself, so the listener receives
		// it already ordered by Area's natural order.
		if(parsedResponse.result != null && parsedResponse.result.getDataList() != null)
			Collections.sort(parsedResponse.result.getDataList());
		return parsedResponse;
	}
	@Override
	protected JsonRequest<ServerAnswer<Area>> copy() {
		return new GetAreaByPolygon(mAddress, mCity, mAreaId, mLoadingListener, mVolleyListener);
	}
	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_DOWNLOADING_AREAS_LOADING;
	}
}
