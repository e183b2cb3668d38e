/*
 * Holds a priced option mapped from JSON by Gson, with an id, name, price, price before discount
 * and description, and identified for equals and hashCode by its id alone. The formatted price is
 * a lazy cache built from the price on first read and carried through parcels, so a restored
 * option shows the text it had before. All fields except the discount price are protected for the
 * subclass, which appends its own fields after the six written here.
 */
package com.taltavik.tastykhana.data.models.vendors;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.utils.Utils;

/**
 * One option of a choice or topping (e.g. "Extra cheese") with its price; CartOption extends it
 * with the half it is put on.
 */
public class Option implements Parcelable {

    @SerializedName("id")
    protected int mId;

    @SerializedName("name")
    protected String mName;

    @SerializedName("price")
    protected double mPrice;

    /**
     * Private and parcelled after the price; it is 0.0 when the key is absent, which cannot be
     * told apart from a real zero.
     */
    @SerializedName("price_before_discount")
    private double mPriceBeforeDiscount;

    /**
     * Has no SerializedName key; it starts null and is set by getPriceFormatted or restored from a
     * parcel.
     */
    protected String mPriceFormatted;

    @SerializedName("description")
    protected String mDescription;

    public Option() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getTitle() {
        return mName;
    }

    public void setTitle(String title) {
        mName = title;
    }

    public double getPrice() {
        return mPrice;
    }

    public void setPrice(double price) {
        mPrice = price;
    }

    public double getPriceBeforeDiscount() {
        return mPriceBeforeDiscount;
    }

    public void setPriceBeforeDiscount(double priceBeforeDiscount) {
        mPriceBeforeDiscount = priceBeforeDiscount;
    }

    /**
     * The price as currency text, formatted on first use and then kept, so a later setPrice is
     * not seen.
     */
    public String getPriceFormatted() {
        // A null cache triggers formatting; for example, a price of 2.5 is formatted once and the
        // result is reused on every later call.
        if (mPriceFormatted == null) {
            mPriceFormatted = Utils.formatCurrency(mPrice);
        }
        return mPriceFormatted;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    /**
     * Options are the same when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Option && mId == ((Option) o).mId;
    }

    /**
     * Reads in the order writeToParcel writes; CartOption reads its own fields after these.
     */
    public Option(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mPrice = in.readDouble();
        mPriceBeforeDiscount = in.readDouble();
        // Restores the cached text, which may be null, so the next getPriceFormatted formats again
        // only if no text was stored.
        mPriceFormatted = in.readString();
        mDescription = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeDouble(mPrice);
        dest.writeDouble(mPriceBeforeDiscount);
        dest.writeString(mPriceFormatted);
        dest.writeString(mDescription);
    }

    public static final Parcelable.Creator<Option> CREATOR = new Parcelable.Creator<Option>() {
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        public Option[] newArray(int size) {
            return new Option[size];
        }
    };
}
