/*
 * Holds the order result the checkout call returns, with Gson filling each field from the JSON key
 * named in its annotation, and carries it between Android components as a Parcelable. The customer
 * entry arrives as a string-to-string map, kept sorted by key because it is a TreeMap. Parcel
 * writing and the Parcel constructor walk the fields in the same order, so a field added to one
 * must go in at the same position in the other.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.TreeMap;

public class CheckoutResponse implements Parcelable {
    @SerializedName("code")
    private String mOrderCode;

    @SerializedName("total_value")
    private double mTotalValue;

    @SerializedName("delivery_fee")
    private double mDeliveryFee;

    @SerializedName("gross_profit")
    private double mGrossProfit;

    @SerializedName("expected_delivery_duration")
    private int mDeliveryTime;

    @SerializedName("number_of_orders")
    private int mNumberOfOrders;

    @SerializedName("customer")
    private TreeMap<String, String> mUser = new TreeMap<String, String>();

    @SerializedName("external_payment_url")
    private String mExternalPaymentUrl;

    public String getOrderCode() {
        return mOrderCode;
    }

    public void setOrderCode(String orderCode) {
        this.mOrderCode = orderCode;
    }

    public double getTotalValue() {
        return mTotalValue;
    }

    public void setTotalValue(double totalValue) {
        this.mTotalValue = totalValue;
    }

    public double getDeliveryFee() {
        return mDeliveryFee;
    }

    public void setDeliveryFee(double deliveryFee) {
        this.mDeliveryFee = deliveryFee;
    }

    public double getGrossProfit() {
        return mGrossProfit;
    }

    public void setGrossProfit(double grossProfit) {
        this.mGrossProfit = grossProfit;
    }

    public int getDeliveryTime() {
        return mDeliveryTime;
    }

    public void setDeliveryTime(int deliveryTime) {
        this.mDeliveryTime = deliveryTime;
    }

    public int getNumberOfOrders() {
        return mNumberOfOrders;
    }

    public void setNumberOfOrders(int numberOfOrders) {
        this.mNumberOfOrders = numberOfOrders;
    }

    public TreeMap<String, String> getUser() {
        return mUser;
    }

    public void setUser(TreeMap<String, String> user) {
        this.mUser = user;
    }

    public String getExternalPaymentUrl() {
        return mExternalPaymentUrl;
    }

    public void setExternalPaymentUrl(String externalPaymentUrl) {
        this.mExternalPaymentUrl = externalPaymentUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract for the Parcel constructor below: code, total, fee,
        // delivery time, order count, payment URL, then the map.
        dest.writeString(mOrderCode);
        dest.writeDouble(mTotalValue);
        dest.writeDouble(mDeliveryFee);
        dest.writeInt(mDeliveryTime);
        dest.writeInt(mNumberOfOrders);
        dest.writeString(mExternalPaymentUrl);
        dest.writeMap(mUser);
    }

    public static final Parcelable.Creator<CheckoutResponse> CREATOR = new Parcelable.Creator<CheckoutResponse>() {
        public CheckoutResponse createFromParcel(Parcel in) {
            return new CheckoutResponse(in);
        }

        public CheckoutResponse[] newArray(int size) {
            return new CheckoutResponse[size];
        }
    };

    public CheckoutResponse(Parcel parcel) {
        mOrderCode = parcel.readString();
        mTotalValue = parcel.readDouble();
        mDeliveryFee = parcel.readDouble();
        mDeliveryTime = parcel.readInt();
        mNumberOfOrders = parcel.readInt();
        mExternalPaymentUrl = parcel.readString();
        // Entries go into the map made by the field initializer. String's class loader is enough
        // because keys and values are plain strings.
        parcel.readMap(mUser, String.class.getClassLoader());
    }
}
