/*
 * Volley POST that submits a payment for a logged-in customer's order and parses the reply into a
 * PayResponse. getParams builds the JSON body once in the constructor. All arguments are also kept
 * in fields so copy() can construct an identical request. Caching is off so each attempt reaches
 * the server, and both login and OAuth are required.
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

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdyenPayRequest extends JsonRequest<PayResponse> {

    private double mAmount;
    private boolean mIsCreditCardStore;
    private String mEncryptedData;
    private String mId;
    /**
     * Holds the caller's map by reference, so copy() sees any later changes the caller makes to
     * it.
     */
    private Map<String, String> mAdditionalParams;
    private String mOrderCode;

    public AdyenPayRequest(final Map<String, String> additionalValues, final double amount, final String orderCode, final String encryptedData, final boolean isCreditCardStore, final String id, final Listeners.FPLoadingListener loadingListener, final VolleyListener<PayResponse> listener){
        super(Request.Method.POST, APIUrls.getAdyenPayUrl(), getParams(additionalValues, amount, orderCode, encryptedData, isCreditCardStore, id), listener, loadingListener, new TypeToken<PayResponse>(){}.getType());
        setShouldCache(false);
        mAmount = amount;
        mIsCreditCardStore = isCreditCardStore;
        mEncryptedData = encryptedData;
        mId = id;
        mOrderCode = orderCode;
        mAdditionalParams = additionalValues;
    }

    /**
     * Returns the body text. For example, amount 12.5 and order code "A1", with no card data and
     * no extras, give only amount, order_code, is_credit_card_store_active and the automatic 3DS
     * flag.
     */
    private static String getParams(final Map<String, String> additionalValues, final double amount, final String orderCode, final String encryptedData, final boolean isCreditCardStore, final String id){
        final JSONObject requestJson = new JSONObject();

        try {
            requestJson.put("amount", amount);
            requestJson.put("order_code", orderCode);

            if(encryptedData != null){
                requestJson.put("encrypted_payment_data", encryptedData);
            }

            if(id != null){
                requestJson.put("credit_card_id", id);
            }

            requestJson.put("is_credit_card_store_active", isCreditCardStore);

            // We complete the 3DS process automatically
            requestJson.put("authorization_3d_secure_complete_automatically", true);

            // Extras go in last, so a key matching a fixed field overwrites it; a null value
            // removes that key.
            if(additionalValues != null){
                for(Map.Entry<String, String> entry : additionalValues.entrySet()){
                    requestJson.put(entry.getKey(), entry.getValue());
                }
            }


        } catch (JSONException e) {

        }

        // After a swallowed JSONException, the partly filled object is still returned and used as
        // the body.
        return requestJson.toString();
    }

    @Override
    protected JsonRequest<PayResponse> copy() {
        // Rebuilds from the stored values, so the body is computed again by getParams.
        return new AdyenPayRequest(mAdditionalParams, mAmount, mOrderCode, mEncryptedData, mIsCreditCardStore, mId, mLoadingListener, mVolleyListener);
    }

    @Override
    protected boolean hasToBeLoggedIn() {
        return true;
    }

    @Override
    protected boolean requireOAuth() {
        return true;
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_VERIFY_CARD;
    }
}
