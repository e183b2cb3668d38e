/*
 * Immutable description of how an error or status message is shown: a background resource id, a
 * message text, and whether it reports success. It is Parcelable so it can be saved and restored,
 * writing the message, then the flag as 1 or 0, then the resource id.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorHandlerState implements Parcelable {
     public final int errorBkgResource;
     public final String customMessage;
     public final boolean isMessageSuccess;

    public ErrorHandlerState(int errorBkgResource, String customMessage, boolean isMessageSuccess) {
        this.errorBkgResource = errorBkgResource;
        this.customMessage = customMessage;
        this.isMessageSuccess = isMessageSuccess;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(customMessage);
        out.writeInt(isMessageSuccess ? 1 : 0);
        out.writeInt(errorBkgResource);
    }

    public static final Parcelable.Creator<ErrorHandlerState> CREATOR = new Parcelable.Creator<ErrorHandlerState>() {
        public ErrorHandlerState createFromParcel(Parcel in) {
            return new ErrorHandlerState(in);
        }

        public ErrorHandlerState[] newArray(int size) {
            return new ErrorHandlerState[size];
        }
    };

    /**
     * Private, so instances built from a Parcel come only through CREATOR. Reads must stay in
     * writeToParcel's order, and any flag value other than 1 reads as false.
     */
    private ErrorHandlerState(Parcel in) {
        customMessage = in.readString();
        isMessageSuccess = in.readInt() == 1;
        errorBkgResource = in.readInt();
    }
}
