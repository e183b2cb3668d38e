/*
 * Volley DELETE request that removes a stored card by its id for a logged-in user. It sends no
 * body and expects no parsed result (Void). Caching is disabled, and the card id is kept so copy()
 * can rebuild the same request.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

public class AdyenDeleteCardRequest extends JsonRequest<Void> {

    private long mCardId;

    public AdyenDeleteCardRequest(final long cardId, final Listeners.FPLoadingListener loadingListener, final VolleyListener<Void> listener){
        // The card id travels only in the URL; the body is null.
        super(Method.DELETE, APIUrls.getAdyenDeleteUrl(cardId), null, listener, loadingListener, new TypeToken<Void>(){}.getType());
        setShouldCache(false);
        mCardId = cardId;
    }

    @Override
    protected JsonRequest<Void> copy() {
        return new AdyenDeleteCardRequest(mCardId, mLoadingListener, mVolleyListener);
    }

    @Override
    protected boolean hasToBeLoggedIn() {
        return true;
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_DELETING_CARD;
    }
}
