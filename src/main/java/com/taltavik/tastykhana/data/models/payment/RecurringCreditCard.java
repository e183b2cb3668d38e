/*
 * Describes a stored card received as JSON, with id, brand, expiry, holder name, cvc and a number
 * field, and passes it between components as a Parcelable. The parcel constructor reads the fields
 * in exactly the order writeToParcel writes them: id, brand, month, year, holder, cvc, number.
 * Changing one without the other misreads every later field. toString gives only the cvc, wrapped
 * in a JSON object.
 */
package com.taltavik.tastykhana.data.models.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class RecurringCreditCard implements Parcelable {

    @SerializedName("id")
    private long mId;

    @SerializedName("brand")
    private String mBrand;


    @SerializedName("expiry_month")
    private int mCardExpiryMonth;


    @SerializedName("expiry_year")
    private int mCardExpiryYear;

    @SerializedName("holder_name")
    private String mHolderName;

    @SerializedName("cvc")
    private String mCVC;

    @SerializedName("number")
    private String mEndNumber;


    public long getId() {
        return mId;
    }

    public String getBrand() {
        return mBrand;
    }

    public int getCardExpiryMonth() {
        return mCardExpiryMonth;
    }

    public int getCardExpiryYear() {
        return mCardExpiryYear;
    }

    public String getHolderName() {
        return mHolderName;
    }

    public String getCVC() {
        return mCVC;
    }

    public String getEndNumber() {
        return mEndNumber;
    }

    @Override
    public String toString() {
        final JSONObject obj = new JSONObject();
        try {
            // If the cvc is null, JSONObject.put removes the key instead of storing it, so the
            // result is the empty object "{}".
            obj.put("cvc", getCVC());
        } catch (JSONException ignored) {
        }
        return obj.toString();
    }

    public static final Creator<RecurringCreditCard> CREATOR = new Creator<RecurringCreditCard>() {
        @Override
        public RecurringCreditCard createFromParcel(Parcel in) {
            return new RecurringCreditCard(in);
        }

        @Override
        public RecurringCreditCard[] newArray(int size) {
            return new RecurringCreditCard[size];
        }
    };

    public RecurringCreditCard(Parcel in) {
        mId = in.readLong();
        mBrand = in.readString();
        mCardExpiryMonth = in.readInt();
        mCardExpiryYear = in.readInt();
        mHolderName = in.readString();
        mCVC = in.readString();
        mEndNumber = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mBrand);
        dest.writeInt(mCardExpiryMonth);
        dest.writeInt(mCardExpiryYear);
        dest.writeString(mHolderName);
        dest.writeString(mCVC);
        dest.writeString(mEndNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
