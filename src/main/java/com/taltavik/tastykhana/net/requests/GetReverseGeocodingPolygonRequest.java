/*
 * Describes a GET request that resolves a latitude and longitude to a single Area, parsed into a
 * ServerAnswer of Area. It uses the same loading message as the area lookup request and stores
 * final coordinates for copy.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.ServerAnswer;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

public class GetReverseGeocodingPolygonRequest extends JsonRequest<ServerAnswer<Area>> {

    private final double mLatitude;
    private final double mLongitude;

    public GetReverseGeocodingPolygonRequest(double latitude, double longitude, Listeners.FPLoadingListener loadingListener, VolleyListener<ServerAnswer<Area>> volleyListener) {
        // Passes false to the reverse geocoding URL builder where the area list request passes
        // true; the coordinates are handled the same way.
        super(Method.GET, APIUrls.getReverseGeocodingUrl(latitude, longitude, false), null, volleyListener, loadingListener, new TypeToken<ServerAnswer<Area>>() {
        }.getType());
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Override
    protected JsonRequest<ServerAnswer<Area>> copy() {
        return new GetReverseGeocodingPolygonRequest(mLatitude, mLongitude, mLoadingListener, mVolleyListener);
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_DOWNLOADING_AREA_DETAILS_LOADING;
    }
}
