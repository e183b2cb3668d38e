/*
 * Holds a cuisine's id and name, mapped from JSON by Gson, shown in lists through toString and
 * parcelled as the id and then the name. It does not override equals or hashCode, so two instances
 * with the same id are different objects to collections. Any matching must compare ids or names
 * explicitly.
 */
package com.taltavik.tastykhana.data.models.vendors;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A kind of cuisine a vendor serves; the cuisine filter matches vendors by its name.
 */
public class Cuisine implements Parcelable {
    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    public Cuisine() {
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }

    public Cuisine(Parcel in) {
        mId = in.readInt();
        // Reads in writeToParcel's order: the int first, then the string.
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

    public static final Parcelable.Creator<Cuisine> CREATOR = new Parcelable.Creator<Cuisine>() {
        public Cuisine createFromParcel(Parcel in) {
            return new Cuisine(in);
        }

        public Cuisine[] newArray(int size) {
            return new Cuisine[size];
        }
    };
}
