/*
 * Models one priced variant of a product, parsed from JSON by Gson and passed between components
 * as a Parcelable. Its choice and topping lists are merged on first use into one cached optionals
 * list. The two formatted price strings are also built on first use and cached, and the parcel
 * carries these caches, so a restored object keeps them. Equality and hashing use the id only.
 */
package com.taltavik.tastykhana.data.models.vendors;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ProductVariation implements Parcelable {

    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("price_before_discount")
    private double mPriceWithoutDiscount;

    @SerializedName("price")
    private double mPrice;

    /**
     * Cache filled by getPriceFormatted; it is null until that first call.
     */
    private String mPriceFormatted;

    private String mDiscountPriceFormatted;

    @SerializedName("choices")
    private List<Choice> mChoices;

    @SerializedName("toppings")
    private List<Choice> mToppings;

    /**
     * Cached merge of mChoices and mToppings, built by getMenuOptionals; null until that method
     * first runs.
     */
    private ArrayList<Choice> mOptionals;

    public ProductVariation() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getTitle() {
        return mName;
    }

    public void setTitle(String title) {
        this.mName = title;
    }

    public double getPriceWithoutDiscount() {
        return mPriceWithoutDiscount;
    }

    public void setPriceWithoutDiscount(double priceWithoutDiscount) {
        this.mPriceWithoutDiscount = priceWithoutDiscount;
    }

    public double getPrice() {
        return mPrice;
    }

    public void setPrice(double price) {
        this.mPrice = price;
    }

    /**
     * Builds the list on the first call only, choices first and then toppings, and either list may
     * be absent. Later calls return the same list, so toppings set through setToppings after that
     * are not merged in. Example: two choices and three toppings give a five-item list with the
     * two choices at the front.
     */
    public ArrayList<Choice> getMenuOptionals() {
        if (mOptionals == null) {
            mOptionals = new ArrayList<>();
            if (mChoices != null) {
                // choices are tagged with type 1 before merging with toppings
                for (Choice choice : mChoices) {
                    choice.setType(1);
                }
                mOptionals.addAll(mChoices);
            }
            if (mToppings != null) {
                mOptionals.addAll(mToppings);
            }
        }
        return mOptionals;
    }

    public void setToppings(List<Choice> toppings) {
        this.mToppings = toppings;
    }

    /**
     * Formats the pre-discount price, not mPrice. The string is cached after the first call, so a
     * later setPriceWithoutDiscount does not change it.
     */
    public String getPriceFormatted() {
        if (mPriceFormatted == null) {
            mPriceFormatted = Utils.formatCurrency(mPriceWithoutDiscount);
        }
        return mPriceFormatted;
    }

    /**
     * Formats mPrice, the discounted price, with the same caching as getPriceFormatted.
     */
    public String getDiscountPriceFormatted() {
        if (mDiscountPriceFormatted == null) {
            mDiscountPriceFormatted = Utils.formatCurrency(mPrice);
        }
        return mDiscountPriceFormatted;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        // Any argument that is not a ProductVariation, null included, falls through to
        // Object.equals and so compares unequal.
        return o instanceof ProductVariation
                ? (mId == ((ProductVariation) o).mId)
                : super.equals(o);
    }

    public ProductVariation(Parcel in) {
        this.mId = in.readInt();
        this.mName = in.readString();
        this.mPriceWithoutDiscount = in.readDouble();
        this.mPrice = in.readDouble();
        this.mPriceFormatted = in.readString();
        this.mDiscountPriceFormatted = in.readString();
        // Lists are read in the order they were written: choices, toppings, then the merged
        // optionals.
        this.mChoices = in.readArrayList(Choice.class.getClassLoader());
        this.mToppings = in.readArrayList(Choice.class.getClassLoader());
        this.mOptionals = in.readArrayList(Choice.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeString(this.mName);
        dest.writeDouble(this.mPriceWithoutDiscount);
        dest.writeDouble(this.mPrice);
        dest.writeString(this.mPriceFormatted);
        dest.writeString(this.mDiscountPriceFormatted);
        dest.writeList(this.mChoices);
        dest.writeList(this.mToppings);
        dest.writeList(mOptionals);
    }

    public static final Parcelable.Creator<ProductVariation> CREATOR = new Parcelable.Creator<ProductVariation>() {
        @Override
        public ProductVariation createFromParcel(Parcel source) {
            return new ProductVariation(source);
        }

        @Override
        public ProductVariation[] newArray(int size) {
            return new ProductVariation[size];
        }
    };

    /**
     * True as soon as any merged choice or topping reports options, and the loop stops at that
     * item. Example: for items answering false, true, false, it stops at the second and returns
     * true. An empty list gives false, and the call builds the optionals cache if it does not
     * exist yet.
     */
    public boolean hasMenuOptionals() {
        boolean hasOptionals = false;
        if (getMenuOptionals().size() > 0) {
            for (Choice choice : getMenuOptionals()) {
                hasOptionals = choice.hasOptions();
                if (hasOptionals) {
                    break;
                }
            }
        }

        return hasOptionals;
    }
}
