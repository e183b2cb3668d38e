/*
 * Volley POST that sends the cart's products as JSON to the calculate-cart endpoint and parses the
 * answer into a ShoppingCartResponse3. Caching is off, OAuth is required, and a year-month-day
 * date pattern is set for the response.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCartResponse3;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import org.json.JSONObject;

public class CartCalculateRequest extends JsonRequest<ShoppingCartResponse3> {

    private JSONObject mProducts;

    public CartCalculateRequest(final JSONObject products, final Listeners.FPLoadingListener loadingListener, final VolleyListener<ShoppingCartResponse3> listener){
        // products must be non-null; its toString() is the body and runs before the super call
        // completes.
        super(Request.Method.POST, APIUrls.getCalculateCartUrl(), products.toString(), listener, loadingListener, new TypeToken<ShoppingCartResponse3>(){}.getType());
        setShouldCache(false);
        mProducts = products;
        // Passes a date pattern with no time part to the base class, for date handling on this
        // request.
        withDateFormat("yyyy-MM-dd");
    }

    @Override
    protected JsonRequest<ShoppingCartResponse3> copy() {
        // Passes the same JSONObject on, so the copy's body reflects that object's contents at
        // copy time.
        return new CartCalculateRequest(mProducts, mLoadingListener, mVolleyListener);
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_CALCULATING_BASKET;
    }

    @Override
    protected boolean requireOAuth() {
        return true;
    }
}
