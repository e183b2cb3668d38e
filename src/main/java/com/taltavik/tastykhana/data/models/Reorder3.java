/*
 * Holds a reorder entry mapped from JSON by Gson: an id, a Date and the vendors of the past order.
 * getDate renders the date for display with Android's DateFormat. In a parcel the Date becomes
 * epoch milliseconds, and the vendor list is written as a generic list that is read back with
 * VendorReorder's class loader.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.data.models.reorder.VendorReorder;

import java.util.ArrayList;
import java.util.Date;

/**
 * A past order offered for reordering (GET /orders/reorder, dates as yyyy-MM-dd). The server
 * always sends at least one vendor; only the first one is reordered.
 */
public class Reorder3 implements Parcelable {
    /**
     * Day, month and four-digit year separated by dots; used only for display and never for
     * parsing.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy";

    @SerializedName("id")
    private int mId;

    @SerializedName("date")
    private Date mDate;

    @SerializedName("vendors")
    private ArrayList<VendorReorder> mVendors;

    public Reorder3() {
    }

    public int getId() {
        return mId;
    }

    /**
     * The order date as shown in the list, e.g. "31.01.2020"; "" without a date.
     */
    public String getDate() {
        // DateFormat.format returns a CharSequence, so toString turns it into the String that
        // callers expect.
        return mDate != null ? DateFormat.format(DATE_FORMAT, mDate).toString() : "";
    }

    public ArrayList<VendorReorder> getVendors() {
        return mVendors;
    }

    public Reorder3(Parcel in) {
        mId = in.readInt();
        // The date travels as epoch milliseconds, -1 standing for none.
        long date = in.readLong();
        mDate = date == -1 ? null : new Date(date);
        // Needs the class loader so the VendorReorder items can be recreated; a list written as
        // null reads back as null.
        mVendors = in.readArrayList(VendorReorder.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeLong(mDate != null ? mDate.getTime() : -1);
        dest.writeList(mVendors);
    }

    public static final Parcelable.Creator<Reorder3> CREATOR = new Parcelable.Creator<Reorder3>() {
        public Reorder3 createFromParcel(Parcel in) {
            return new Reorder3(in);
        }

        public Reorder3[] newArray(int size) {
            return new Reorder3[size];
        }
    };
}
