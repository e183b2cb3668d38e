/*
 * Holds a named event and its list of actions, filled from JSON by Gson and passed between
 * components as a Parcelable. Parceling writes the name, then a flag byte that says whether the
 * action list exists, then the list. The parcel constructor reads them back in that same order and
 * uses EventAction's class loader to rebuild the list elements.
 */
package com.taltavik.tastykhana.data.models.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LocalEvent implements Parcelable {

    @SerializedName("name")
    private String mName;

    @SerializedName("actions")
    private ArrayList<EventAction> mActions;

    public String getName() {
        return mName;
    }

    public ArrayList<EventAction> getActions() {
        return mActions;
    }

    public static final Creator<LocalEvent> CREATOR = new Creator<LocalEvent>() {
        @Override
        public LocalEvent createFromParcel(Parcel in) {
            return new LocalEvent(in);
        }

        @Override
        public LocalEvent[] newArray(int size) {
            return new LocalEvent[size];
        }
    };

    protected LocalEvent(Parcel in) {
        mName = in.readString();
        // A zero flag means the list was null when written, so after the round trip a null list
        // stays null and is not turned into an empty list.
        if (in.readByte() == 0x01) {
            mActions = new ArrayList<EventAction>();
            in.readList(mActions, EventAction.class.getClassLoader());
        } else {
            mActions = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        if (mActions == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mActions);
        }
    }
}
