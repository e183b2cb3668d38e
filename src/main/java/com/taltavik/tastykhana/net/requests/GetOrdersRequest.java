/*
 * Describes a logged-in GET request for one page of past orders in an area, parsed into a
 * ServerAnswer of Reorder3 items. Offset and limit select the page: offset 20 with limit 10 asks
 * for the ten orders after the first twenty. All three values are kept for copy.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.Reorder3;
import com.taltavik.tastykhana.data.models.ServerAnswer;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

public class GetOrdersRequest extends JsonRequest<ServerAnswer<Reorder3>> {

    private int mOffset;
    private int mLimit;
    private Area mArea;

    public GetOrdersRequest(int offset, int limit, Area area, Listeners.FPLoadingListener loadingListener, VolleyListener<ServerAnswer<Reorder3>> volleyListener) {
        super(Method.GET, APIUrls.getReorderUrl(area, offset, limit), null, volleyListener, loadingListener, new TypeToken<ServerAnswer<Reorder3>>() {
        }.getType());
        mArea = area;
        mLimit = limit;
        mOffset = offset;
        // Dates in this reply carry only year, month and day, so this pattern is set for the
        // parser in place of the default.
        withDateFormat("yyyy-MM-dd");
    }

    @Override
    protected JsonRequest<ServerAnswer<Reorder3>> copy() {
        return new GetOrdersRequest(mOffset, mLimit, mArea, mLoadingListener, mVolleyListener);
    }

    @Override
    protected boolean hasToBeLoggedIn() {
        return true;
    }


    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_DOWNLOADING_ORDERS;
    }

}
