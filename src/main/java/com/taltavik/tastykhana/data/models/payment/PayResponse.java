/*
 * Holds a payment reply mapped from JSON by Gson: an id, a status text and the HTML of a customer
 * security check form, all read-only.
 */
package com.taltavik.tastykhana.data.models.payment;

import com.google.gson.annotations.SerializedName;

public class PayResponse {

    @SerializedName("id")
    private long mId;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("customer_security_check_form")
    private String mHtml;

    public long getId() {
        return mId;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getHtml() {
        return mHtml;
    }
}
