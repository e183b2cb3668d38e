/*
 * Describes a logged-in GET request for customer data whose JSON reply is parsed into a sorted
 * string-to-string map. The constructor builds the URL with an optional customer option appended,
 * and keeps that option so copy can rebuild an identical request.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.JsonRequestWithMap;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.util.TreeMap;

public class GetCustomerInfoRequest extends JsonRequestWithMap {

    private static String CUSTOMER_OPTION_KEY = "customer_option";
    private String mCustomerOption;

    public GetCustomerInfoRequest(Listeners.FPLoadingListener loadingListener, VolleyListener<TreeMap<String, String>> volleyListener, String customerOption) {
        super(Method.GET, getUrlWithOptionalParams(customerOption), null, volleyListener, loadingListener, new TypeToken<TreeMap<String, String>>() {
        }.getType());
        mCustomerOption = customerOption;
    }

    /**
     * Joins with "&" rather than "?", so the option is added as a further query parameter. A null
     * option leaves the base URL unchanged, while option "x" gives the base URL plus
     * "&customer_option=x".
     */
    private static String getUrlWithOptionalParams(String customerOption) {
        String url = APIUrls.getCustomerUrl();
        if (customerOption != null) {
            url += "&" + CUSTOMER_OPTION_KEY + "=" + customerOption;
        }
        return url;
    }

    /**
     * Rebuilds the request from the stored option and the inherited listeners, so a retry asks for
     * the same URL.
     */
    @Override
    protected JsonRequest<TreeMap<String, String>> copy() {
        return new GetCustomerInfoRequest(mLoadingListener, mVolleyListener, mCustomerOption);
    }

    @Override
    protected boolean hasToBeLoggedIn() {
        return true;
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_DOWNLOADING_USER_DATA_LOADING;
    }

}
