/*
 * Holds one action of an event, read from JSON through Gson's serialized names and passed between
 * Android components as a Parcelable. The parcel constructor reads the type and then the message,
 * in the same order that writeToParcel writes them, so the two must change together. isMessage
 * checks the type against the message constant.
 */
package com.taltavik.tastykhana.data.models.events;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class EventAction implements Parcelable {

    public static final String TYPE_MESSAGE = "message";

    public static final Creator<EventAction> CREATOR = new Creator<EventAction>() {
        @Override
        public EventAction createFromParcel(Parcel in) {
            return new EventAction(in);
        }

        @Override
        public EventAction[] newArray(int size) {
            return new EventAction[size];
        }
    };

    @SerializedName("type")
    private String mType;

    @SerializedName("message")
    private String mMessage;

    public String getType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }

    protected EventAction(Parcel in) {
        mType = in.readString();
        mMessage = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeString(mMessage);
    }

    public boolean isMessage() {
        // The constant is never null, so a null type gives false here instead of matching.
        return TextUtils.equals(TYPE_MESSAGE, mType);
    }

}
