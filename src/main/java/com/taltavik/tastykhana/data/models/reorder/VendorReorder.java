/*
 * Holds a vendor from a past order, with its products, availability flags and an error message,
 * mapped from JSON by Gson and parceled between components. Availability combines the server's
 * is_available flag with whether delivery or pickup is offered. Parceling writes and reads the
 * fields in one fixed order: id, name, logo, delivery byte, available-in, pickup byte,
 * availability byte, error message and product list. Any change to that order must be made in both
 * the constructor and writeToParcel.
 */
package com.taltavik.tastykhana.data.models.reorder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VendorReorder implements Parcelable {

    /**
     * Defaults to true. Because a no-argument constructor exists, Gson leaves the default in place
     * when the key is missing, and the vendor counts as available.
     */
    @SerializedName("is_available")
    private boolean mIsAvailable = true;

    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("logo")
    private String mLogo;

    @SerializedName("is_delivery_available")
    private boolean mIsDeliveryAvailable;

    @SerializedName("available_in")
    private int mAvailableIn;

    @SerializedName("is_pickup_available")
    private boolean mIsPickupAvailable;

    @SerializedName("error_message")
    private String mErrorMessage;

    @SerializedName("products")
    private ArrayList<ProductReorder> mProducts;

    public VendorReorder() {
    }

    public VendorReorder(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mLogo = in.readString();
        // Booleans travel as single bytes written as 1 or 0, and any nonzero byte reads back as
        // true.
        mIsDeliveryAvailable = in.readByte() != 0;
        mAvailableIn = in.readInt();
        mIsPickupAvailable = in.readByte() != 0;
        mIsAvailable = in.readByte() != 0;
        mErrorMessage = in.readString();
        // Uses ProductReorder's class loader so each product can be rebuilt through its own
        // creator. A list written as null reads back as null.
        mProducts = in.readArrayList(ProductReorder.class.getClassLoader());
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getLogo() {
        return mLogo;
    }

    public void setLogo(String logo) {
        this.mLogo = logo;
    }

    public int getAvailableIn() {
        return mAvailableIn;
    }

    public void setAvailableIn(int availableIn) {
        this.mAvailableIn = availableIn;
    }

    /**
     * True when either delivery or pickup is offered. If both are off, the vendor counts as
     * closed.
     */
    public boolean isOpen() {
        return mIsDeliveryAvailable || mIsPickupAvailable;
    }

    /**
     * Needs both the stored flag and an open vendor. For example, is_available true with neither
     * delivery nor pickup gives false, so setIsAvailable(true) alone does not make this return
     * true.
     */
    public boolean isAvailable() {
        return mIsAvailable && isOpen();
    }

    public void setIsAvailable(boolean isAvailable) {
        this.mIsAvailable = isAvailable;
    }

    public ArrayList<ProductReorder> getProducts() {
        return mProducts;
    }

    public void setProducts(ArrayList<ProductReorder> products) {
        this.mProducts = products;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mLogo);
        dest.writeByte((byte) (mIsDeliveryAvailable ? 1 : 0));
        dest.writeInt(mAvailableIn);
        dest.writeByte((byte) (mIsPickupAvailable ? 1 : 0));
        dest.writeByte((byte) (mIsAvailable ? 1 : 0));
        dest.writeString(mErrorMessage);
        dest.writeList(mProducts);
    }

    public static final Creator<VendorReorder> CREATOR = new Creator<VendorReorder>() {
        @Override
        public VendorReorder createFromParcel(Parcel source) {
            return new VendorReorder(source);
        }

        @Override
        public VendorReorder[] newArray(int size) {
            return new VendorReorder[size];
        }
    };
}
