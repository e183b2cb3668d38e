/*
 * Volley GET request that calls the 3-D Secure endpoint for one order code, for a logged-in user,
 * and parses the reply into a PayResponse. The order code is used in the URL and also in a JSON
 * body built by getParams. Caching is off so every call reaches the server. The code is kept in a
 * field so copy() can rebuild an identical request.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.payment.PayResponse;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import org.json.JSONException;
import org.json.JSONObject;

public class Adyen3DSecure extends JsonRequest<PayResponse> {
	private String mOrderCode;

	public Adyen3DSecure(final String orderCode, final Listeners.FPLoadingListener loadingListener, final VolleyListener<PayResponse> listener){
		super(Request.Method.GET, APIUrls.get3DSecureUrl(orderCode), getParams(orderCode), listener, loadingListener, new TypeToken<PayResponse>(){}.getType());
        setShouldCache(false);
        mOrderCode = orderCode;
    }

    /**
     * Builds {"order_code": orderCode}. If put throws a JSONException it is swallowed and the
     * empty object's text is returned.
     */
    private static String getParams(final String orderCode){
        final JSONObject requestJson = new JSONObject();

        try {
            requestJson.put("order_code", orderCode);
        } catch (JSONException e) {

        }

        return requestJson.toString();
    }

    @Override
    protected JsonRequest<PayResponse> copy() {
        // Rebuilds from the stored order code and the base class's listeners; the URL and body are
        // recomputed from it.
        return new Adyen3DSecure(mOrderCode, mLoadingListener, mVolleyListener);
    }

    @Override
    protected boolean hasToBeLoggedIn() {
        return true;
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_VERIFY_CARD;
    }
}
