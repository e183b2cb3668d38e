/*
 * Holds a cart option mapped from JSON by Gson, carrying an id and a display name. Its natural
 * order is ascending by id, so sorted option lists always come out in the same order. It parcels
 * the id and then the name.
 */
package com.taltavik.tastykhana.data.models.checkout;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A choice or topping option of a calculated cart line: the option id as sent and its name.
 * Ordered by id, so a line's identifier lists its option ids in the same order as
 * LocalShoppingCartProduct.getIdentifier does.
 */
public class VendorCartProductOptionResult implements Parcelable, Comparable<VendorCartProductOptionResult> {
    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    public VendorCartProductOptionResult() {
    }

    public int getId() {
        return mId;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public int compareTo(VendorCartProductOptionResult another) {
        // Starts at 1 so that a null argument counts as smaller than this option instead of
        // throwing.
        int value = 1;
        if (another != null) {
            // The Integer comparison gives -1, 0 or 1; for example ids 3 and 7 give -1, which puts
            // 3 first. Comparing also avoids the overflow that subtracting the ids could cause.
            value = Integer.valueOf(mId).compareTo(another.mId);
        }
        return value;
    }

    public VendorCartProductOptionResult(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
    }

    public static final Parcelable.Creator<VendorCartProductOptionResult> CREATOR = new Parcelable.Creator<VendorCartProductOptionResult>() {
        public VendorCartProductOptionResult createFromParcel(Parcel in) {
            return new VendorCartProductOptionResult(in);
        }

        public VendorCartProductOptionResult[] newArray(int size) {
            return new VendorCartProductOptionResult[size];
        }
    };
}
