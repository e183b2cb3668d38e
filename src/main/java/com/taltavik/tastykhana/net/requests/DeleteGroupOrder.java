package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

public class DeleteGroupOrder extends JsonRequest<Void>{

    private String mUserCode;
    private String mGroupCode;

    /**
     * This request is used
     * to delete a user from a group order.
     *
     * @param groupCode The code of the group order.
     * @param userCode  The code of the user to delete
     */
    public DeleteGroupOrder(String groupCode, String userCode, VolleyListener<Void> listener, Listeners.FPLoadingListener loadingListener) {
        // DELETE with no body; the group and user codes are only carried in the URL.
        super(Method.DELETE, APIUrls.getDeleteParticipant(groupCode, userCode), null, listener, loadingListener, new TypeToken<Void>() {}.getType());
        // Both codes are kept so copy() rebuilds the same participant URL.
        mUserCode = userCode;
        mGroupCode = groupCode;
    }

    @Override
    protected JsonRequest<Void> copy() {
        return new DeleteGroupOrder(mGroupCode, mUserCode, mVolleyListener, mLoadingListener);
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_GROUP_ORDER_LEAVING;
    }

    @Override
    protected boolean requireOAuth() {
        return true;
    }
}
