/*
 * Holds an order summary (code, total value and timestamp) that Gson maps from the annotated JSON
 * keys. It is Serializable with a fixed serialVersionUID, so a stored instance can be read back
 * only by a class with the same UID.
 */
package com.taltavik.tastykhana.data.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseOrder implements Serializable {
    /**
     * Kept fixed so that earlier serialized forms still load, as long as later field changes stay
     * compatible with them.
     */
    private static final long serialVersionUID = 4809971700160795838L;
    @SerializedName("code")
    protected String mOrderCode;
    @SerializedName("total_value")
    protected float mTotalValue;
    @SerializedName("timestamp")
    protected long mTimestamp;

    public String getOrderCode() {
        return mOrderCode;
    }

    public void setOrderCode(String orderCode) {
        this.mOrderCode = orderCode;
    }

    public float getTotalValue() {
        return mTotalValue;
    }

    public void setTotalValue(float totalValue) {
        this.mTotalValue = totalValue;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }
}
