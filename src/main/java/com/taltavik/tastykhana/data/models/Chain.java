/*
 * Holds a chain's server id and name, mapped from JSON by Gson, and can travel between Android
 * components as a Parcelable. The parcel holds the id and then the name, and the constructor that
 * reads it must keep that order.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The restaurant chain a vendor belongs to, if any.
 */
public class Chain implements Parcelable {
    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    public Chain() {
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; swapping the two would
     * misread the int and the string.
     */
    public Chain(Parcel in) {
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

    public static final Parcelable.Creator<Chain> CREATOR = new Parcelable.Creator<Chain>() {
        public Chain createFromParcel(Parcel in) {
            return new Chain(in);
        }

        public Chain[] newArray(int size) {
            return new Chain[size];
        }
    };
}
