/*
 * Holds a voucher mapped from JSON by Gson. Its code, country, end date and description are public
 * fields, and its device list goes through accessors. It parcels the four strings and then the
 * device list, and the Parcel constructor reads them back in the same order. The end date is never
 * parsed here, so any comparison must parse the text itself.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A voucher from the static voucher file, meant for one country and, when device ids are given,
 * only for those devices. Kept with plain Gson, so the end date stays the text the file holds
 * ("yyyy-MM-dd").
 */
public class PushVoucher implements Parcelable {
    @SerializedName("code")
    public String code;

    @SerializedName("country_code")
    public String countryCode;

    @SerializedName("end_date")
    public String endDate;

    @SerializedName("description")
    public String description;

    /**
     * Null when the JSON has no device_ids key; the setter stores the given list itself, so later
     * changes to that list show here.
     */
    @SerializedName("device_ids")
    private ArrayList<String> mDeviceIds;

    public PushVoucher() {
    }

    public ArrayList<String> getDeviceIds() {
        return mDeviceIds;
    }

    public void setDeviceIds(ArrayList<String> deviceIds) {
        mDeviceIds = deviceIds;
    }

    public PushVoucher(Parcel in) {
        code = in.readString();
        countryCode = in.readString();
        endDate = in.readString();
        description = in.readString();
        // createStringArrayList returns null when writeStringList wrote a null list, so a voucher
        // without devices keeps null.
        mDeviceIds = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(countryCode);
        dest.writeString(endDate);
        dest.writeString(description);
        dest.writeStringList(mDeviceIds);
    }

    public static final Parcelable.Creator<PushVoucher> CREATOR = new Parcelable.Creator<PushVoucher>() {
        public PushVoucher createFromParcel(Parcel in) {
            return new PushVoucher(in);
        }

        public PushVoucher[] newArray(int size) {
            return new PushVoucher[size];
        }
    };
}
