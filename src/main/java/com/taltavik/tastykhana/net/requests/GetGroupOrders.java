/*
 * Describes a GET request for the carts of a group order, parsed into one wrapper object. The
 * group order is picked by a group code and a user code. The request needs an OAuth token, turns
 * off response caching, and keeps both codes so copy can rebuild it.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.checkout.GroupOrderShoppingCartWrapper;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

public class GetGroupOrders extends JsonRequest<GroupOrderShoppingCartWrapper> {
    private String mGroupCode;
    private String mUserCode;

    public GetGroupOrders(String groupCode, String userCode, Listeners.FPLoadingListener loadingListener, VolleyListener<GroupOrderShoppingCartWrapper> volleyListener) {
        super(Method.GET, APIUrls.getGroupOrdersUrl(groupCode, userCode), null, volleyListener, loadingListener, new TypeToken<GroupOrderShoppingCartWrapper>() {
        }.getType());
        // With caching off, each call reads the current state of the group order from the server
        // instead of a stored reply.
        setShouldCache(false);
        mGroupCode = groupCode;
        mUserCode = userCode;
    }

    @Override
    protected JsonRequest<GroupOrderShoppingCartWrapper> copy() {
        return new GetGroupOrders(mGroupCode, mUserCode, mLoadingListener, mVolleyListener);
    }

    /**
     * Marks the request as needing an OAuth token before it is sent.
     */
    @Override
    protected boolean requireOAuth() {
        return true;
    }


    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_GROUP_ORDER_GET_ORDERS;
    }
}
