/*
 * Volley POST that sends caller-built JSON to the create-guest endpoint and parses the reply into
 * a GuestUser. It requires OAuth but does not override hasToBeLoggedIn. The params are kept so
 * copy() can rebuild the request, and the order-creation loading message is shown.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.checkout.GuestUser;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import org.json.JSONObject;

public class CreateGuestAccount extends JsonRequest<GuestUser> {

    /**
     * Package-private rather than private; it is the body source that copy() reuses.
     */
    JSONObject mParams;

    public CreateGuestAccount(JSONObject params, Listeners.FPLoadingListener loadingListener, VolleyListener<GuestUser> listener){
        // params must be non-null; its toString() is the body.
        super(Method.POST, APIUrls.getCreateGuestUrl(), params.toString(), listener, loadingListener, new TypeToken<GuestUser>(){}.getType());
        mParams = params;
    }

    @Override
    protected JsonRequest<GuestUser> copy() {
        return new CreateGuestAccount(mParams, mLoadingListener, mVolleyListener);
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_CREATING_ORDER;
    }

    @Override
    protected boolean requireOAuth() {
        return true;
    }
}
