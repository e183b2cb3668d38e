/*
 * Models a checkout voucher as Gson reads it, with id, type, code, value, customer code, validity
 * dates, minimum order value and value type. toString turns the type and value into the discount
 * label the app shows, using the TYPE_ constants to choose the format. The voucher is Parcelable;
 * writeToParcel and the Parcel constructor share one field order, and CREATOR ties them together.
 */
package com.taltavik.tastykhana.data.models.checkout;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;

import java.util.Date;

public class Voucher implements Parcelable {
    /**
     * toString compares these with mType using equalsIgnoreCase, so "Amount" or "AMOUNT" also
     * match.
     */
    public static final String TYPE_AMOUNT = "amount";
    public static final String TYPE_PERCENT = "percentage";
    public static final String TYPE_FREEDELIVERY = "delivery_fee";
    public static final String TYPE_GIFT = "free_gift";
    public static final String exception = "ApiVoucher";

    @SerializedName("id")
    private int mId;

    @SerializedName("type")
    private String mType;

    @SerializedName("code")
    private String mCode;

    /**
     * Kept as text; toString parses it as a number only for amount vouchers.
     */
    @SerializedName("value")
    private String mValue;

    @SerializedName("customer_code")
    private String mCustomerCode;

    @SerializedName("start_date")
    private Date mStartDate;

    @SerializedName("end_date")
    private Date mEndDate;

    @SerializedName("minimum_order_value")
    private double mMinimumOrderValue;

    /**
     * Stored separately from mType; toString looks only at mType.
     */
    @SerializedName("value_type")
    private String mValueType;

    /**
     * Needed by Gson; all fields start at zero or null.
     */
    public Voucher() {
    }

    /**
     * Reads in the same order writeToParcel writes; both dates come back as Date objects, or null
     * when they were null before parcelling.
     */
    public Voucher(Parcel in) {
        mId = in.readInt();
        mType = in.readString();
        mCode = in.readString();
        mValue = in.readString();
        mCustomerCode = in.readString();
        // The dates are read back as written, so a voucher that had no dates before parcelling
        // comes back with null dates.
        mStartDate = (Date) in.readValue(Date.class.getClassLoader());
        mEndDate = (Date) in.readValue(Date.class.getClassLoader());
        mMinimumOrderValue = in.readDouble();
        mValueType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to the field order here must be mirrored in the Parcel constructor.
        dest.writeInt(mId);
        dest.writeString(mType);
        dest.writeString(mCode);
        dest.writeString(mValue);
        dest.writeString(mCustomerCode);
        // Either date may be null here; a voucher parsed without start_date or end_date is
        // written with null dates.
        dest.writeValue(mStartDate);
        dest.writeValue(mEndDate);
        dest.writeDouble(mMinimumOrderValue);
        dest.writeString(mValueType);
    }

    public static final Creator<Voucher> CREATOR = new Creator<Voucher>() {
        @Override
        public Voucher createFromParcel(Parcel in) {
            return new Voucher(in);
        }

        @Override
        public Voucher[] newArray(int size) {
            return new Voucher[size];
        }
    };

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getCustomerCode() {
        return mCustomerCode;
    }

    public void setCustomerCode(String customerCode) {
        mCustomerCode = customerCode;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Date endDate) {
        mEndDate = endDate;
    }

    public double getMinimumOrderValue() {
        return mMinimumOrderValue;
    }

    public void setMinimumOrderValue(double minimumOrderValue) {
        mMinimumOrderValue = minimumOrderValue;
    }

    public String getValueType() {
        return mValueType;
    }

    public void setValueType(String valueType) {
        mValueType = valueType;
    }

    @Override
    public String toString() {

        String discountText = "";
        if (TYPE_AMOUNT.equalsIgnoreCase(mType)) {
            try {
                discountText = "-" + Utils.formatCurrency(Double.valueOf(mValue));
            } catch (Exception e) {
                discountText = "-" + mValue;
            }

        } else if (TYPE_PERCENT.equalsIgnoreCase(mType)) {
            discountText = "-" + mValue + "%";
        } else if (TYPE_FREEDELIVERY.equalsIgnoreCase(mType)) {
            // Loading the translation needs the application context from FoodpandaApplication, so
            // this branch depends on the app being initialised.
            discountText = TranslationUtils.getInstance().loadString(FoodpandaApplication.getAppContext(), null, null, R.string.NEXTGEN_VOUCHER_FREE_DELVIERY);
        } else if (TYPE_GIFT.equalsIgnoreCase(mType)) {
            discountText = TranslationUtils.getInstance().loadString(FoodpandaApplication.getAppContext(), null, null, R.string.NEXTGEN_VOUCHER_FREE_GIFT);
        }

        return discountText;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
