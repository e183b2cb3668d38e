/*
 * Holds a guest's checkout address and customer details as string maps, serialized by Gson under
 * "customer_address" and "customer" and passed around as a Parcelable. writeToParcel and the
 * Parcel constructor share one order, address map then customer map, and must stay aligned.
 */
package com.taltavik.tastykhana.data.models.checkout;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class GuestUser implements Parcelable {

    /**
     * Both maps start empty, so the getters return a usable map until a setter or the Parcel
     * constructor replaces it.
     */
    @SerializedName("customer_address")
    private Map<String, String> mAddress = new HashMap<>();

    @SerializedName("customer")
    private Map<String, String> mUser = new HashMap<>();

    public static final Parcelable.Creator<GuestUser> CREATOR = new Parcelable.Creator<GuestUser>() {
        @Override
        public GuestUser createFromParcel(Parcel source) {
            return new GuestUser(source);
        }

        @Override
        public GuestUser[] newArray(int size) {
            return new GuestUser[size];
        }
    };

    /**
     * Replaces the initial empty maps with the maps read from the Parcel, in the order
     * writeToParcel wrote them.
     */
    public GuestUser(Parcel in) {
        this.mAddress = in.readHashMap(String.class.getClassLoader());
        this.mUser= in.readHashMap(String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(this.mAddress);
        dest.writeMap(this.mUser);
    }

    public Map<String, String> getAddress() {
        return mAddress;
    }

    public void setAddress(Map<String, String> address) {
        this.mAddress = address;
    }

    public Map<String, String> getUser() {
        return mUser;
    }

    public void setUser(Map<String, String> user) {
        this.mUser = user;
    }
}
