/*
 * Describes a GET request for the deal list of one area, parsed into a list of Deal objects. The
 * area and listener are kept so copy can build a fresh request with the same URL and callbacks.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.vendors.Deal;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.util.ArrayList;

public class GetDealsRequest extends JsonRequest<ArrayList<Deal>> {

    private Area mArea;
    /**
     * Holds the same listener that is passed to the superclass; copy reads this field rather than
     * the inherited one.
     */
    private VolleyListener<ArrayList<Deal>> mListener;

    public GetDealsRequest(Area area, Listeners.FPLoadingListener loadingListener, VolleyListener<ArrayList<Deal>> volleyListener) {
        super(Method.GET, APIUrls.getDealsListUrl(area), null, volleyListener, loadingListener, new TypeToken<ArrayList<Deal>>() {
        }.getType());
        mArea = area;
        mListener = volleyListener;
    }

    @Override
    protected JsonRequest<ArrayList<Deal>> copy() {
        return new GetDealsRequest(mArea, mLoadingListener, mListener);
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_DOWNLOADING_DEALS;
    }

}
