/*
 * Holds a characteristic mapped from JSON by Gson, whose equality and hash are its id alone, so
 * server items and locally built ones meet in sets and lists by id. The two-argument constructor
 * builds the local entries. The Parcel constructor restores the id and then the name, as
 * writeToParcel writes them.
 */
package com.taltavik.tastykhana.data.models.vendors;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A food characteristic of a vendor (e.g. "Halal"), also offered as a quick filter. Local quick
 * filters (online payment, free delivery) have no name and use their string resource id as id.
 */
public class FoodCharacteristic implements Parcelable {
    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    public FoodCharacteristic() {
    }

    /**
     * Local entries may pass a null name, in which case toString returns null, so a list that
     * shows them needs its own label.
     */
    public FoodCharacteristic(int id, String name) {
        mId = id;
        mName = name;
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

    /**
     * By id, so a selected filter is found in a vendor's own characteristics.
     */
    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        // Names are ignored, so a local filter and a server item with the same id count as equal.
        return o instanceof FoodCharacteristic && mId == ((FoodCharacteristic) o).mId;
    }

    public FoodCharacteristic(Parcel in) {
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

    public static final Parcelable.Creator<FoodCharacteristic> CREATOR = new Parcelable.Creator<FoodCharacteristic>() {
        public FoodCharacteristic createFromParcel(Parcel in) {
            return new FoodCharacteristic(in);
        }

        public FoodCharacteristic[] newArray(int size) {
            return new FoodCharacteristic[size];
        }
    };
}
