/*
 * Describes a GET request that turns a latitude and longitude into the matching areas, parsed into
 * a ServerAnswer of ReverseResponse. The coordinates are final and kept so copy can rebuild the
 * same request with the same listeners.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.ServerAnswer;
import com.taltavik.tastykhana.data.models.reverseGeocoding.ReverseResponse;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

public class GetReverseGeocodingAreasRequest extends JsonRequest<ServerAnswer<ReverseResponse>> {

    private final double mLatitude;
    private final double mLongitude;

    public GetReverseGeocodingAreasRequest(double latitude, double longitude, Listeners.FPLoadingListener loadingListener, VolleyListener<ServerAnswer<ReverseResponse>> volleyListener) {
        // The true flag selects this area lookup. The polygon request passes false to the same URL
        // builder for the same coordinates.
        super(Method.GET, APIUrls.getReverseGeocodingUrl(latitude, longitude, true), null, volleyListener, loadingListener, new TypeToken<ServerAnswer<ReverseResponse>>() {
        }.getType());
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Override
    protected JsonRequest<ServerAnswer<ReverseResponse>> copy() {
        return new GetReverseGeocodingAreasRequest(mLatitude, mLongitude, mLoadingListener, mVolleyListener);
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_DOWNLOADING_AREA_DETAILS_LOADING;
    }
}
