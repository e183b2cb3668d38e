/*
 * Holds a city mapped from JSON by Gson. Its identity for equals, hashCode and hash-based
 * collections is the id alone, so cities with different names but the same id are interchangeable.
 * It parcels the id, the name and the top-city flag in that order, with the flag as a single byte.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * City of the selected country; identity is the server id, and the name is what lists show.
 * Not final: the reverse geocoding reply extends it with the matched area.
 */
public class City implements Parcelable {
    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    /**
     * The server sends top cities first; the picker shows them under their own header.
     */
    @SerializedName("is_top_city")
    private boolean mIsTopCity;

    public City() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public boolean isTopCity() {
        return mIsTopCity;
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * A city built locally from an id (an area's city id, a saved address) equals the stored
     * one with that id, whatever its name.
     */
    @Override
    public int hashCode() {
        // The id itself is the hash, which agrees with equals because equals also compares only
        // the id.
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        // A subclass instance passes the instanceof test, so it equals a plain City with the same
        // id.
        return o instanceof City && mId == ((City) o).mId;
    }

    public City(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        // Only the byte 1 reads as true, which matches the 1 or 0 that writeToParcel stores.
        mIsTopCity = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeByte((byte) (mIsTopCity ? 1 : 0));
    }

    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        public City[] newArray(int size) {
            return new City[size];
        }
    };
}
