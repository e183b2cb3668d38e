/*
 * Pairs an id with a MetaData object, so Gson can read both from one JSON object and Android can
 * parcel them together; the metadata travels through writeValue and readValue.
 */
package com.taltavik.tastykhana.data.models.vendors;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MetaDataParent implements Parcelable {

    @SerializedName("id")
    private int mId;

    @SerializedName("metadata")
    private MetaData mMetaData;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public MetaData getMetaData() {
        return mMetaData;
    }

    public void setMetaData(MetaData metaData) {
        mMetaData = metaData;
    }

    protected MetaDataParent(Parcel in) {
        mId = in.readInt();
        // readValue needs MetaData's class loader to find its CREATOR; a null MetaData written by
        // writeValue comes back as null.
        mMetaData = (MetaData) in.readValue(MetaData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the id first, then the metadata value, the same order the constructor reads them.
        dest.writeInt(mId);
        dest.writeValue(mMetaData);
    }

    public static final Parcelable.Creator<MetaDataParent> CREATOR = new Parcelable.Creator<MetaDataParent>() {
        @Override
        public MetaDataParent createFromParcel(Parcel in) {
            return new MetaDataParent(in);
        }

        @Override
        public MetaDataParent[] newArray(int size) {
            return new MetaDataParent[size];
        }
    };
}
