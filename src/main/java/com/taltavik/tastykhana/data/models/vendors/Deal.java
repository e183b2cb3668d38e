/*
 * Parcelable model of a vendor deal as Gson reads it from JSON. It holds a name and description,
 * and a condition given as a type string plus an int object id. It also holds a minimum order
 * value, a discount type, amount and display text, the vendor id, a file name, and an end date
 * kept as raw text. The Parcel constructor and writeToParcel move all twelve fields in one fixed
 * order, and CREATOR turns parcels back into Deals through that constructor. The getters and
 * setters read and write each field directly, with no checks.
 */
package com.taltavik.tastykhana.data.models.vendors;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Deal implements Parcelable {

    /**
     * String keys running from product variation to multiple vendors; since they are strings,
     * compare them with equals.
     */
    public static final String MENU_PRODUCT_VARIATION_TYPE = "productvariation";
    public static final String MENU_PRODUCT_TYPE = "product";
    public static final String MENU_TYPE = "menu";
    public static final String MENU_CATEGORY_TYPE = "menucategory";
    public static final String VENDOR_TYPE = "vendor";
    public static final String MULTIPLE_VENDOR_TYPE = "multiple_vendors";

    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("condition_type")
    private String mConditionType;

    @SerializedName("condition_object")
    private int mConditionObject;

    /**
     * Held as a double, so order values carry binary floating-point rounding.
     */
    @SerializedName("minimum_order_value")
    private double mMinOrderValue;

    @SerializedName("discount_type")
    private String mDiscountType;

    @SerializedName("discount_amount")
    private double mDiscountAmount;

    @SerializedName("discount_text")
    private String mDiscountText;

    @SerializedName("vendor_id")
    private int mVendorId;

    @SerializedName("file_name")
    private String mFileName;

    /**
     * Kept as the raw JSON string; nothing in this class parses it into a date.
     */
    @SerializedName("end_date")
    private String mEndDate;

    /**
     * Reads the twelve fields in exactly the order writeToParcel writes them; the ints, doubles
     * and strings must line up type for type, or later values come back shifted or garbled.
     */
    public Deal(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mDescription = in.readString();
        mConditionType = in.readString();
        mConditionObject = in.readInt();
        mMinOrderValue = in.readDouble();
        mDiscountType = in.readString();
        mDiscountAmount = in.readDouble();
        mDiscountText = in.readString();
        mVendorId = in.readInt();
        mFileName = in.readString();
        mEndDate = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written as null markers and read back as null; the primitive fields
        // always carry a value.
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mConditionType);
        dest.writeInt(mConditionObject);
        dest.writeDouble(mMinOrderValue);
        dest.writeString(mDiscountType);
        dest.writeDouble(mDiscountAmount);
        dest.writeString(mDiscountText);
        dest.writeInt(mVendorId);
        dest.writeString(mFileName);
        dest.writeString(mEndDate);
    }

    /**
     * Lets Android rebuild Deal objects, or arrays of them, when they come out of a parcel.
     */
    public static final Parcelable.Creator<Deal> CREATOR = new Parcelable.Creator<Deal>() {
        public Deal createFromParcel(Parcel source) {
            return new Deal(source);
        }

        public Deal[] newArray(int size) {
            return new Deal[size];
        }
    };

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

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getConditionType() {
        return mConditionType;
    }

    public void setConditionType(String conditionType) {
        mConditionType = conditionType;
    }

    public int getConditionObject() {
        return mConditionObject;
    }

    public void setConditionObject(int conditionObject) {
        mConditionObject = conditionObject;
    }

    public double getMinOrderValue() {
        return mMinOrderValue;
    }

    public void setMinOrderValue(double minOrderValue) {
        mMinOrderValue = minOrderValue;
    }

    public String getDiscountType() {
        return mDiscountType;
    }

    public void setDiscountType(String discountType) {
        mDiscountType = discountType;
    }

    public double getDiscountAmount() {
        return mDiscountAmount;
    }

    public void setDiscountAmount(double discountAmount) {
        mDiscountAmount = discountAmount;
    }

    public String getDiscountText() {
        return mDiscountText;
    }

    public void setDiscountText(String discountText) {
        mDiscountText = discountText;
    }

    public int getVendorId() {
        return mVendorId;
    }

    public void setVendorId(int vednorId) {
        mVendorId = vednorId;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        mEndDate = endDate;
    }
}
