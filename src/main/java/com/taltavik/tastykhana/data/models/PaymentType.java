/*
 * Holds a payment method mapped from JSON by Gson, compared by id and classified by matching its
 * code, ignoring case, against two constants. isOnlinePayment covers both codes and isAdyenPayment
 * only the first, so a hosted-page type counts as online but not as an in-app card payment. The
 * two change flags come from the server and are parcelled as single bytes after the id, code, name
 * and file name.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A payment method a vendor accepts. The code tells the kind: "adyen" is paid by card inside the
 * app, "adyen_hpp" on the provider's page, "cod" in cash on delivery.
 */
public class PaymentType implements Parcelable {
    /**
     * Compared with equalsIgnoreCase, so "ADYEN" matches too, while a null code matches neither
     * constant.
     */
    private static final String CODE_ADYEN = "adyen";
    private static final String CODE_ADYEN_HPP = "adyen_hpp";

    @SerializedName("id")
    private int mId;

    @SerializedName("code")
    private String mTypeCode;

    @SerializedName("name")
    private String mName;

    @SerializedName("file_name")
    private String mFilename;

    /**
     * The customer may say which amount the courier should give change for.
     */
    @SerializedName("need_for_change")
    private boolean mNeedForChange;

    /**
     * Says whether the change amount must be given rather than merely allowed; it is false when
     * the key is absent.
     */
    @SerializedName("is_need_for_change_required")
    private boolean mNeedForChangeRequired;

    public PaymentType() {
    }

    public int getId() {
        return mId;
    }

    public String getTypeCode() {
        return mTypeCode;
    }

    public String getName() {
        return mName;
    }

    public String getFilename() {
        return mFilename;
    }

    public boolean hasNeedForChange() {
        return mNeedForChange;
    }

    public boolean isNeedForChangeRequired() {
        return mNeedForChangeRequired;
    }

    /**
     * The same codes Vendor.hasOnlinePayment counts as online payment.
     */
    public boolean isOnlinePayment() {
        // The constant is the receiver, so a null code returns false instead of throwing.
        // "adyen_hpp" fails the first test because equalsIgnoreCase compares whole strings, and
        // the second test catches it.
        return CODE_ADYEN.equalsIgnoreCase(mTypeCode) || CODE_ADYEN_HPP.equalsIgnoreCase(mTypeCode);
    }

    /**
     * Card payment inside the app; the provider's hosted page comes back as an external URL.
     */
    public boolean isAdyenPayment() {
        return CODE_ADYEN.equalsIgnoreCase(mTypeCode);
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * By id, so a selection restored from a parcel or from Gson matches the vendor's list item.
     */
    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so a type whose code or name has changed still matches its stored
        // selection.
        return o instanceof PaymentType && mId == ((PaymentType) o).mId;
    }

    public PaymentType(Parcel in) {
        mId = in.readInt();
        mTypeCode = in.readString();
        mName = in.readString();
        mFilename = in.readString();
        // A byte of 1 is true and anything else is false, mirroring the 1 or 0 that writeToParcel
        // writes.
        mNeedForChange = in.readByte() == 1;
        mNeedForChangeRequired = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mTypeCode);
        dest.writeString(mName);
        dest.writeString(mFilename);
        dest.writeByte((byte) (mNeedForChange ? 1 : 0));
        dest.writeByte((byte) (mNeedForChangeRequired ? 1 : 0));
    }

    public static final Parcelable.Creator<PaymentType> CREATOR = new Parcelable.Creator<PaymentType>() {
        public PaymentType createFromParcel(Parcel in) {
            return new PaymentType(in);
        }

        public PaymentType[] newArray(int size) {
            return new PaymentType[size];
        }
    };
}
