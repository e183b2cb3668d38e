/*
 * Fetches the vendor list for an area. By default the parsed list is not delivered here but passed
 * to GetVendorsMetaData with the same listeners, so callers receive the list with metadata merged.
 * hasMetadata(false) delivers the list directly.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.VendorsResponse;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

public class GetVendorsRequest extends JsonRequest<VendorsResponse> {

    private Area mArea;

    /**
     * Defaults to true, so metadata is fetched unless hasMetadata(false) is called.
     */
    private boolean mWithMetadata = true;


    public GetVendorsRequest(Area area, Listeners.FPLoadingListener loadingListener, VolleyListener<VendorsResponse> listener) {
        super(Request.Method.GET, APIUrls.getVendorsListUrl(area), null, listener, loadingListener, new TypeToken<VendorsResponse>(){}.getType());
        mArea = area;

    }

    @Override
    protected void deliverResponse(VendorsResponse response) {
        if (mWithMetadata) {
            JsonRequest requestMeta = new GetVendorsMetaData(mArea, response, mLoadingListener, mVolleyListener);
            // Carries the forced-loading flag over so the second stage shows loading the same way.
            if(mShowLoadingForced)
                requestMeta.withLoadingForced();

            requestMeta.start();

            // This request's own loading is hidden only after the metadata request has started.
            hideLoading();

        } else {
            super.deliverResponse(response);
        }
    }

    @Override
    protected JsonRequest<VendorsResponse> copy() {
        return new GetVendorsRequest(mArea, mLoadingListener, mVolleyListener)
                .hasMetadata(mWithMetadata);
    }

    /**
     * Must be called before start to take effect; returns this for chaining.
     */
    public JsonRequest<VendorsResponse> hasMetadata(boolean hasMetaData) {
        mWithMetadata = hasMetaData;
        return this;
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_SEARCHING_RESTAURANTS;
    }

}
