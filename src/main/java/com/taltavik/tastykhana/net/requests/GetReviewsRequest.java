/*
 * Fetches one page of reviews for a vendor with a GET request that needs OAuth. parseResponse
 * rejects invalid responses, reads the top-level JSON object, and parses only its data member into
 * a ServerAnswer of Review using a day-only date pattern. The vendor id, limit and offset are kept
 * so copy can rebuild the request.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Review;
import com.taltavik.tastykhana.data.models.ServerAnswer;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.ApiResponse;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.io.UnsupportedEncodingException;

public class GetReviewsRequest extends JsonRequest<ServerAnswer<Review>> {
    private int mVendorId;
    private int mLimit;
    private int mOffset;

    /**
     * Limit comes before offset: limit 10 with offset 30 asks for ten reviews after the first
     * thirty.
     */
    public GetReviewsRequest(int vendorId, int limit, int offset, Listeners.FPLoadingListener loadingListener, VolleyListener<ServerAnswer<Review>> volleyListener) {
        super(Method.GET, APIUrls.getVendorReviewsUrl(vendorId, limit, offset), null, volleyListener, loadingListener, new TypeToken<ServerAnswer<Review>>() {
        }.getType());
        mVendorId = vendorId;
        mLimit = limit;
        mOffset = offset;
        withDateFormat("yyyy-MM-dd");
    }

    @Override
    protected Response<ServerAnswer<Review>> parseResponse(NetworkResponse response) {
        ServerAnswer<Review> serverAnswer = null;
        // ApiResponse decides validity. An invalid response becomes an ApiError and nothing is
        // parsed.
        if (!ApiResponse.isValid(response)) {
            return Response.error(new ApiError(response));
        } else {
            try {
                String jsonString =
                        new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));


                // mDateFormat holds the pattern set by withDateFormat in the constructor.
                Gson gson = new GsonBuilder().setDateFormat(mDateFormat).create();
                JsonParser parser = new JsonParser();
                JsonElement json = parser.parse(jsonString);
                // getAsJsonObject throws if the body is not a JSON object, for example a top-level
                // array.
                JsonObject jObj = json.getAsJsonObject();

                // The answer is wrapped in a "data" object
                if (jObj.has("data")) {
                    JsonElement data = jObj.get("data");
                    // A data member that is missing, an array or JSON null leaves serverAnswer
                    // null.
                    if (data instanceof JsonObject) {
                        String dataString = data.toString();
                        serverAnswer = gson.fromJson(dataString, mType);
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }
        }
        // Also reached when no data object was found, so listeners receive a successful response
        // with a null answer.
        return Response.success(serverAnswer, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected JsonRequest<ServerAnswer<Review>> copy() {
        return new GetReviewsRequest(mVendorId, mLimit, mOffset, mLoadingListener, mVolleyListener);
    }

    @Override
    protected boolean requireOAuth() {
        return true;
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_DOWNLOADING_REVIEWS_LOADING;
    }
}
