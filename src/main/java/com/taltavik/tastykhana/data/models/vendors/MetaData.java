/*
 * Gson-filled, Parcelable record of a vendor's discount, delivery and pickup flags, an
 * opening-times string, a time zone id and a list of local events. isOpened reports open when
 * delivery or pickup is available, without looking at the schedule string. Parcels carry the three
 * flags as single bytes, then the two strings, then the event list, in the same order both ways.
 */
package com.taltavik.tastykhana.data.models.vendors;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.data.models.events.LocalEvent;

import java.util.ArrayList;

/**
 * Class representing the metadata of a vendor.
 *
 */

public class MetaData implements Parcelable {

    @SerializedName("has_discount")
    private boolean mHasDiscounts;

    @SerializedName("is_delivery_available")
    private boolean mIsDeliveryAvailable;

    @SerializedName("is_pickup_available")
    private boolean mIsPickupAvailable;

    /**
     * Kept as the raw string from JSON; this class never parses it, and isOpened ignores it.
     */
    @SerializedName("opening_times")
    private String mSchedule;

    @SerializedName("timezone")
    private String mTimeZone;

    @SerializedName("events")
    private ArrayList<LocalEvent> mEvents;

    /**
     * True when delivery, pickup or both are available; for example, pickup alone still counts as
     * opened.
     */
    public boolean isOpened() {
        return mIsDeliveryAvailable || mIsPickupAvailable;
    }

    public boolean isDeliveryAvailable() {
        return mIsDeliveryAvailable;
    }

    public void setDeliveryAvailable(boolean isDeliveryAvailable) {
        mIsDeliveryAvailable = isDeliveryAvailable;
    }

    public boolean isPickupAvailable() {
        return mIsPickupAvailable;
    }

    public void setPickupAvailable(boolean isPickupAvailable) {
        mIsPickupAvailable = isPickupAvailable;
    }

    public boolean hasDiscounts() {
        return mHasDiscounts;
    }

    public void setHasDiscounts(boolean hasDiscounts) {
        this.mHasDiscounts = hasDiscounts;
    }

    public String getSchedule() {
        return mSchedule;
    }

    public ArrayList<LocalEvent> getEvents() {
        return mEvents;
    }

    public void setSchedule(String schedule) {
        mSchedule = schedule;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }

    public MetaData() {

    }

    /**
     * Any byte other than 1 reads as false; the read order must match writeToParcel exactly.
     */
    public MetaData(Parcel in) {
        mHasDiscounts = in.readByte() == 1;
        mIsDeliveryAvailable = in.readByte() == 1;
        mIsPickupAvailable = in.readByte() == 1;
        mSchedule = in.readString();
        mTimeZone = in.readString();
        // The events list needs LocalEvent's class loader to rebuild the entries that writeList
        // stored with their types.
        mEvents = in.readArrayList(LocalEvent.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mHasDiscounts ? 1 : 0));
        dest.writeByte((byte) (mIsDeliveryAvailable ? 1 : 0));
        dest.writeByte((byte) (mIsPickupAvailable ? 1 : 0));
        dest.writeString(mSchedule);
        dest.writeString(mTimeZone);
        dest.writeList(mEvents);
    }

    public static final Parcelable.Creator<MetaData> CREATOR = new Parcelable.Creator<MetaData>() {
        public MetaData createFromParcel(Parcel source) {
            return new MetaData(source);
        }

        public MetaData[] newArray(int size) {
            return new MetaData[size];
        }
    };
}
