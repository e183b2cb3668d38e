/*
 * Fetches the extended details of one area by its details id with a GET. Parsing is left to the
 * base JsonRequest, which builds an Area from the TypeToken type. The id is stored only so copy()
 * can rebuild the same URL, and the loading message is the area details string.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

public class GetAreaByPolygonDetails extends JsonRequest<Area> {
	private String mExtendedDetailsId;
	public GetAreaByPolygonDetails(String extendedDetailsId, Listeners.FPLoadingListener loadingListener, VolleyListener<Area> listener) {
		super(Method.GET, APIUrls.getAreaByPolygonDetails(extendedDetailsId), null, listener, loadingListener, new TypeToken<Area>() {}.getType());
		mExtendedDetailsId = extendedDetailsId;
	}
	@Override
	protected JsonRequest<Area> copy() {
		return new GetAreaByPolygonDetails(mExtendedDetailsId, mLoadingListener, mVolleyListener);
	}
	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_DOWNLOADING_AREA_DETAILS_LOADING;
	}
}
