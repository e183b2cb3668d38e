/*
 * Volley POST that submits a guest checkout payment and parses the reply into a PayResponse. The
 * constructor builds the JSON body once through getParams and keeps every argument in a field, so
 * copy() can replay the same request; caching is off. Compared with AdyenPayRequest, it adds the
 * guest's id and email as customer_id and customer_email. It overrides requireOAuth but not
 * hasToBeLoggedIn.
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

public class AdyenGuestPayRequest extends JsonRequest<PayResponse> {

    private double mAmount;
    private boolean mIsCreditCardStore;
    private String mEncryptedData;
    private String mId;
    /**
     * The caller's map is kept by reference, so entries the caller changes after construction
     * appear in the body built by copy().
     */
    private Map<String, String> mAdditionalValues;
    private String mOrderCode;
    private String mGuestEmail;
    private int mGuestId;

    public AdyenGuestPayRequest(final int guestId, final String guestEmail, final Map<String, String> additionalValues, final double amount, final String orderCode, final String encryptedData, final boolean isCreditCardStore, final String id,
            final Listeners.FPLoadingListener loadingListener, final VolleyListener<PayResponse> listener){
        super(Request.Method.POST, APIUrls.getAdyenGuestPayUrl(), getParams(additionalValues, guestId, guestEmail, amount, orderCode, encryptedData, isCreditCardStore, id), listener, loadingListener, new TypeToken<PayResponse>(){}.getType());
        setShouldCache(false);
        mAmount = amount;
        mIsCreditCardStore = isCreditCardStore;
        mEncryptedData = encryptedData;
        mId = id;
        mOrderCode = orderCode;
        mGuestEmail = guestEmail;
        mGuestId = guestId;
        mAdditionalValues = additionalValues;
    }

    /**
     * Builds the body from the fixed keys and then the extras. encrypted_payment_data and
     * credit_card_id are each added only when their argument is non-null, so with both null the
     * body has neither key.
     */
    private static String getParams(final Map<String, String> additionalValues, int guestId, String guestEmail, final double amount, final String orderCode, final String encryptedData, final boolean isCreditCardStore, final String id){
        final JSONObject requestJson = new JSONObject();

        try {
            requestJson.put("amount", amount);
            requestJson.put("order_code", orderCode);
            requestJson.put("customer_id", guestId);
            requestJson.put("customer_email", guestEmail);

            if(encryptedData != null){
                requestJson.put("encrypted_payment_data", encryptedData);
            }

            if(id != null){
                requestJson.put("credit_card_id", id);
            }

            requestJson.put("is_credit_card_store_active", isCreditCardStore);

            // We complete the 3DS process automatically
            requestJson.put("authorization_3d_secure_complete_automatically", true);

            // Extras are put last, so a duplicate key overwrites a fixed field. For example, an
            // "amount" entry of "5" replaces the numeric amount with the string "5". A null value
            // removes that key, as JSONObject.put does with null.
            if(additionalValues != null){
                for(Map.Entry<String, String> entry : additionalValues.entrySet()){
                    requestJson.put(entry.getKey(), entry.getValue());
                }
            }


        } catch (JSONException e) {

        }

        // If a put threw a JSONException (for example a NaN or infinite amount), the catch above
        // swallowed it. The object is returned with only the keys put before the failure.
        return requestJson.toString();
    }

    @Override
    protected JsonRequest<PayResponse> copy() {
        // Argument order must match the constructor: guest id, email, extras, amount, order code,
        // encrypted data, store flag, card id, then the listeners.
        return new AdyenGuestPayRequest(mGuestId, mGuestEmail, mAdditionalValues, mAmount, mOrderCode, mEncryptedData, mIsCreditCardStore, mId, mLoadingListener, mVolleyListener);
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
