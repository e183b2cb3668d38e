/*
 * Second stage of the vendor list: fetches metadata for every vendor in an area and merges it into
 * the VendorsResponse from the first stage. The "data" object is parsed by hand into
 * VendorsMetadataResponse. Each metadata entry is matched to a vendor by id, and events are lifted
 * to the response. The same response object is mutated and delivered, or a new empty one when none
 * was given.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.VendorsMetadataResponse;
import com.taltavik.tastykhana.data.models.VendorsResponse;
import com.taltavik.tastykhana.data.models.vendors.MetaDataParent;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.ApiResponse;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.io.UnsupportedEncodingException;

public class GetVendorsMetaData extends JsonRequest<VendorsResponse> {

    private VendorsResponse mVendorResponse;

    private Area mArea;


    public GetVendorsMetaData(Area area, VendorsResponse response, Listeners.FPLoadingListener loadingListener, VolleyListener<VendorsResponse> listener) {
        // mType, set from this token, is used below for the manual Gson parse instead of getData.
        super(Request.Method.GET, APIUrls.getVendorsListMetaUrl(area), null, listener, loadingListener, new TypeToken<VendorsMetadataResponse>(){}.getType());
        mVendorResponse = response;
        mArea = area;

    }

    @Override
    protected Response<VendorsResponse> parseResponse(NetworkResponse response) {
        Response<VendorsResponse> result;
        if (!ApiResponse.isValid(response)) {
            result = Response.error(new ApiError(response));

        } else {
            try {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                // Date fields in the metadata are read with an hour:minute pattern.
                Gson gson = new GsonBuilder().setDateFormat("HH:mm").create();
                JsonParser parser = new JsonParser();

                JsonElement json1 = parser.parse(json);
                JsonObject obj = json1.getAsJsonObject();

                JsonElement jsonElement;

                VendorsMetadataResponse data = null;

                // Only an object under "data" is parsed. A missing key or another JSON kind leaves
                // data null, and the response is delivered without metadata.
                if (obj.has("data")) {

                    jsonElement = obj.get("data");

                    if (jsonElement instanceof JsonObject) {
                        data = gson.fromJson(jsonElement, mType);
                    }
                }

                if (mVendorResponse == null) {
                    mVendorResponse = new VendorsResponse();
                }

                if (data != null && mVendorResponse != null) {

                    if (data.getMetaDatas() != null) {

                        for (MetaDataParent metaData : data.getMetaDatas()) {

                            // Response-level events win; otherwise the first entry with events
                            // supplies them. If data has no events and entries 2 and 3 both have
                            // some, entry 2's are used.
                            if (metaData.getMetaData()!= null && metaData.getMetaData().getEvents() != null && data.getEvents() == null) {

                                data.setEvents(metaData.getMetaData().getEvents());
                            }

                            // A linear search that stops at the first vendor with a matching id.
                            // Vendors with no match keep their previous metadata.
                            for (Vendor vendor : mVendorResponse.getVendors()) {
                                if (metaData.getId() == vendor.getId()) {
                                    vendor.setMetaData(metaData.getMetaData());
                                    break;
                                }
                            }
                        }

                        // Runs only when the metadata list is non-null, so events are not copied
                        // otherwise.
                        mVendorResponse.setEvents(data.getEvents());
                    }
                }



                result = Response.success(mVendorResponse, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                result = Response.error(new ParseError(e));
            }
        }

        return result;

    }

    @Override
    protected JsonRequest<VendorsResponse> copy() {
        // The copy receives the same, possibly already merged, response object.
        return new GetVendorsMetaData(mArea, mVendorResponse, mLoadingListener, mVolleyListener);
    }

    @Override
    protected int getLoadingMessageResource() {
        // Returns 0 instead of a string resource id.
        return 0;
    }
}
