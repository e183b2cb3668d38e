/*
 * Describes one product line in a vendor's cart as Gson reads it from JSON, and turns it into two
 * strings: a readable label and an identity key. getOptionals merges choices and toppings into one
 * cached list on first use. Both toString and getProductIdentifier read that list, and
 * getProductIdentifier sorts it in place, so the order toString shows depends on whether a key was
 * built first. The Parcel constructor and writeToParcel copy every field, including the cached
 * option list and the display message, in one shared order.
 */
package com.taltavik.tastykhana.data.models.checkout;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VendorCartProductResult implements Parcelable {
    @SerializedName("product_variation_id")
    private int mProductVariationId;

    @SerializedName("total_price")
    private double mTotalPrice;

    @SerializedName("total_price_before_discount")
    private double mPriceBeforeDiscount;

    @SerializedName("quantity")
    private int mQuantity;

    @SerializedName("name")
    private String mName;

    @SerializedName("variation_name")
    private String mVariationName;

    @SerializedName("group_order_user_name")
    private String mGroupUserName;

    @SerializedName("group_order_user_code")
    private String mGroupUserCode;

    @SerializedName("toppings")
    private ArrayList<VendorCartProductOptionResult> mToppings;

    @SerializedName("choices")
    private ArrayList<VendorCartProductOptionResult> mChoices;

    /**
     * Has no SerializedName and is filled by setOptionals or by the merge in getOptionals. Once
     * non-null it is never rebuilt, so later setChoices or setToppings calls do not reach it.
     */
    private ArrayList<VendorCartProductOptionResult> mOptionals;

    /**
     * Has no SerializedName; the code shown sets it only through setDisplayMsg, appendDisplayMsg
     * and the Parcel constructor.
     */
    private String mDisplayMsg;

    public int getProductVariationId() {
        return mProductVariationId;
    }

    public void setProductVariationId(int productVariationId) {
        mProductVariationId = productVariationId;
    }

    public double getTotalPrice() {
        return mTotalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        mTotalPrice = totalPrice;
    }

    /**
     * Adds to the current price instead of replacing it: a price of 10 plus two calls with 2.5
     * gives 15.
     */
    public void addTotalPrice(double totalPrice) {
        mTotalPrice += totalPrice;
    }

    public double getPriceBeforeDiscount() {
        return mPriceBeforeDiscount;
    }

    public void setPriceBeforeDiscount(double priceBeforeDiscount) {
        mPriceBeforeDiscount = priceBeforeDiscount;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setOptionals(ArrayList<VendorCartProductOptionResult> optionals) {
        mOptionals = optionals;
    }

    public ArrayList<VendorCartProductOptionResult> getToppings() {
        return mToppings;
    }

    public void setToppings(ArrayList<VendorCartProductOptionResult> toppings) {
        mToppings = toppings;
    }

    public ArrayList<VendorCartProductOptionResult> getChoices() {
        return mChoices;
    }

    public void setChoices(ArrayList<VendorCartProductOptionResult> choices) {
        mChoices = choices;
    }

    public String getVariationName() {
        return mVariationName;
    }

    public void setVariationName(String variationName) {
        mVariationName = variationName;
    }

    public String getGroupUserName() {
        return mGroupUserName;
    }

    public void setGroupUserName(String groupUserName) {
        mGroupUserName = groupUserName;
    }

    public String getGroupUserCode() {
        return mGroupUserCode;
    }

    public void setGroupUserCode(String groupUserCode) {
        mGroupUserCode = groupUserCode;
    }

    public String getDisplayMsg() {
        return mDisplayMsg;
    }

    public void setDisplayMsg(String displayMsg) {
        mDisplayMsg = displayMsg;
    }

    /**
     * Joins with a newline: "A" followed by appending "B" gives "A\nB". With no message set yet,
     * Java string concatenation puts the text "null" before the newline.
     */
    public void appendDisplayMsg(String msg) {
        mDisplayMsg = mDisplayMsg + "\n" + msg;
    }

    // Lazily merges choices and toppings into one list on first access
    public ArrayList<VendorCartProductOptionResult> getOptionals() {
        // Choices are added before toppings. An empty merged list is still non-null, so it is kept
        // and not rebuilt on later calls.
        if (mOptionals == null) {
            mOptionals = new ArrayList<>();
            if (mChoices != null)
                mOptionals.addAll(mChoices);

            if (mToppings != null)
                mOptionals.addAll(mToppings);
        }
        return mOptionals;
    }

    // Group order items are keyed by user code, others by variation id plus sorted option ids
    public String getProductIdentifier() {
        String productIdentifier = "";
        // A non-empty group user code alone forms the key, so two items from user "AB" both get
        // "AB" whatever their variation. Otherwise, variation 12 with options whose ids come out
        // as 3 then 7 after sorting gives "12_3_7".
        if (!TextUtils.isEmpty(mGroupUserCode))
            productIdentifier = productIdentifier + mGroupUserCode;
        else {
            productIdentifier = productIdentifier + getProductVariationId();
            // getOptionals always returns a list, so this branch always runs; with no options the
            // key is just the variation id, such as "12".
            if (getOptionals() != null) {
                // Sorting by the option type's own ordering gives one key for a set of options
                // picked in any order. The sort reorders the cached list itself, which also
                // changes the order toString prints and writeToParcel writes.
                Collections.sort(getOptionals());
                for (VendorCartProductOptionResult optional : getOptionals()) {
                    productIdentifier = productIdentifier + "_" + optional.getId();
                }
            }
        }
        return productIdentifier;
    }

    /**
     * The three option lists come back through readArrayList with a null list restored as null, so
     * mOptionals can again be merged lazily after unparcelling.
     */
    public VendorCartProductResult(Parcel in) {
        mProductVariationId = in.readInt();
        mTotalPrice = in.readDouble();
        mPriceBeforeDiscount = in.readDouble();
        mQuantity = in.readInt();
        mName = in.readString();
        mVariationName = in.readString();
        mGroupUserName = in.readString();
        mGroupUserCode = in.readString();
        mToppings = in.readArrayList(VendorCartProductOptionResult.class.getClassLoader());
        mChoices = in.readArrayList(VendorCartProductOptionResult.class.getClassLoader());
        mOptionals = in.readArrayList(VendorCartProductOptionResult.class.getClassLoader());
        mDisplayMsg = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Quantity 2, name "Burger", variation "Large" and options printing "Cheese" and "Bacon"
        // give "2 x Burger (Large) Cheese, Bacon". A quantity of 1 or less adds no prefix.
        String name = "";

        if (mQuantity > 1)
            name = name + mQuantity + " x ";

        name = name + mName;

        if (!TextUtils.isEmpty(mVariationName))
            name = name + " (" + mVariationName + ")";

        String opt = getToppingsText(getOptionals());
        if (!TextUtils.isEmpty(opt))
            name = name + " " + opt;

        return name;
    }

    /**
     * Skips elements whose text is empty, so no doubled separator appears: texts "A", "" and "B"
     * give "A, B". A null list gives an empty string, and each element must be non-null because
     * toString is called on it.
     */
    public String getToppingsText(List<?> items) {
        StringBuilder builder = new StringBuilder();
        boolean isSeparatorAdded = false;

        if (items != null) {
            for (Object p : items) {
                if (!TextUtils.isEmpty(p.toString())) {
                    if (isSeparatorAdded)
                        builder.append(", ");

                    builder.append(p.toString());
                    isSeparatorAdded = true;
                }
            }
        }

        return builder.toString();
    }

    /**
     * Parcelable needs this field under this exact name; createFromParcel hands the stream to the
     * Parcel constructor.
     */
    public static final Creator<VendorCartProductResult> CREATOR = new Creator<VendorCartProductResult>() {
        @Override
        public VendorCartProductResult createFromParcel(Parcel source) {
            return new VendorCartProductResult(source);
        }

        @Override
        public VendorCartProductResult[] newArray(int size) {
            return new VendorCartProductResult[size];
        }
    };

    /**
     * Writes mOptionals as it stands, so the receiver gets the merged and possibly sorted list
     * without rebuilding it, or null if it was never built.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mProductVariationId);
        dest.writeDouble(mTotalPrice);
        dest.writeDouble(mPriceBeforeDiscount);
        dest.writeInt(mQuantity);
        dest.writeString(mName);
        dest.writeString(mVariationName);
        dest.writeString(mGroupUserName);
        dest.writeString(mGroupUserCode);
        dest.writeList(mToppings);
        dest.writeList(mChoices);
        dest.writeList(mOptionals);
        dest.writeString(mDisplayMsg);
    }
}
