/*
 * Tracks the voucher entry state for the UI: a type of no voucher, error or success, plus a
 * voucher text and a message. updateState replaces all three together. The type is parcelled by
 * its enum name.
 */
package com.taltavik.tastykhana.data.models.checkout;

import android.os.Parcel;
import android.os.Parcelable;

public class VoucherState implements Parcelable {

    public enum VoucherType {NO_VOUCHER, ERROR, SUCCESS}

    private VoucherType mType;
    private String mVoucherText;
    private String mMessage;

    /**
     * A new state has no voucher, and its text and message are null.
     */
    public VoucherState() {
        this.mType = VoucherType.NO_VOUCHER;
    }

    public void updateStateNoVoucher() {
        // Resets to no voucher and clears both strings in one call.
        updateState(VoucherType.NO_VOUCHER, null, null);
    }

    public void updateState(VoucherType type, String voucherText, String message) {
        // A null type is turned into NO_VOUCHER, so mType is never null. writeToParcel depends on
        // this when it calls mType.name().
        this.mType = type == null ? VoucherType.NO_VOUCHER : type;
        this.mVoucherText = voucherText;
        this.mMessage = message;
    }

    protected VoucherState(Parcel in) {
        // valueOf throws IllegalArgumentException if the stored name matches no constant, so
        // renaming a constant breaks reading parcels that hold the old name.
        mType = VoucherType.valueOf(in.readString());
        mVoucherText = in.readString();
        mMessage = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType.name());
        dest.writeString(mVoucherText);
        dest.writeString(mMessage);
    }

    public VoucherType getType() {
        return mType;
    }

    public String getVoucherText() {
        return mVoucherText;
    }

    public String getMessage() {
        return mMessage;
    }

    public static final Creator<VoucherState> CREATOR = new Creator<VoucherState>() {

        @Override
        public VoucherState createFromParcel(Parcel in) {
            return new VoucherState(in);
        }

        @Override
        public VoucherState[] newArray(int size) {
            return new VoucherState[size];
        }
    };
}
