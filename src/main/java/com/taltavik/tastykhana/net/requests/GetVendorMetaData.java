/*
 * Fetches metadata for one vendor by id and attaches it to the Vendor instance passed in, then
 * delivers that same, now mutated, object as the result. GetVendorRequest starts it after a vendor
 * loads and passes its own listeners, so this request's success is what the caller finally
 * receives.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.vendors.MetaDataParent;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.ApiResponse;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.io.UnsupportedEncodingException;

public class GetVendorMetaData extends JsonRequest<Vendor> {

    private Vendor mRestaurant;


    public GetVendorMetaData(Vendor restaurant, Listeners.FPLoadingListener loadingListener, VolleyListener<Vendor> listener) {
        // The vendor must be non-null here because its id builds the URL. The body is parsed as
        // MetaDataParent.
        super(Request.Method.GET, APIUrls.getVendorMetaUrl(restaurant.getId()), null, listener, loadingListener, new TypeToken<MetaDataParent>(){}.getType());
        mRestaurant = restaurant;

    }

    @Override
    protected Response<Vendor> parseResponse(NetworkResponse response) {
        Response<Vendor> result;
        if (!ApiResponse.isValid(response)) {
            result = Response.error(new ApiError(response));

        } else {
            try {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                MetaDataParent data = (MetaDataParent) getData(json);

                // Without metadata the vendor is still delivered as a success, unchanged.
                if (data != null && mRestaurant != null) {
                    mRestaurant.setMetaData(data.getMetaData());
                }

                result = Response.success(mRestaurant, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                result = Response.error(new ParseError(e));
            }
        }

        return result;

    }

    @Override
    protected JsonRequest<Vendor> copy() {
        // The copy shares the same Vendor object, so a retry writes metadata into it again.
        return new GetVendorMetaData(mRestaurant, mLoadingListener, mVolleyListener);
    }

    @Override
    protected int getLoadingMessageResource() {
        // Uses the same message as the vendor download it follows.
        return R.string.NEXTGEN_DOWNLOADING_RESTAURANT;
    }
}
