/*
 * Records what is needed to show a fragment: the instance, its tag, the target container id, an
 * operation code, and whether a child manager is used. When parcelled, the live fragment is
 * dropped. Only its class name and argument bundle, taken at construction, travel with the other
 * values, so a restored instance has a null fragment.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

/**
 * Abstraction of base fragment state/data.
 */
public class FragmentData implements Parcelable {

    public final boolean isUsingChildManager;
    public final transient Fragment fragment;
    public final String tag;
    public final int contentFrame;
    public final String fragmentName;
    public final int operation;
    public final Bundle params;

    public FragmentData(final Fragment fragment, final String tag, final int contentFrame, final int operation) {
        // Defaults to not using a child manager.
        this(fragment, tag, contentFrame, operation, false);
    }

    public FragmentData(final Fragment fragment, final String tag, final int contentFrame, final int operation, final boolean usingChildManager) {

        // Name and arguments are captured now, so a later setArguments call on the fragment is not
        // reflected here. A null fragment gives null for both.
        this.fragmentName = fragment != null ? fragment.getClass().getName() : null;
        this.params = fragment != null ? fragment.getArguments() : null;
        this.fragment = fragment;
        this.tag = tag;
        this.contentFrame = contentFrame;
        this.operation = operation;
        isUsingChildManager = usingChildManager;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeInt(contentFrame);
        dest.writeString(fragmentName);
        dest.writeBundle(params);
        dest.writeInt(operation);
        // The boolean is stored as a byte, 1 for true, and read back by comparing with 1.
        dest.writeByte((byte) (isUsingChildManager ? 1 : 0));
    }

    public static final Parcelable.Creator<FragmentData> CREATOR = new Parcelable.Creator<FragmentData>() {
        public FragmentData createFromParcel(Parcel in) {
            return new FragmentData(in);
        }

        public FragmentData[] newArray(int size) {
            return new FragmentData[size];
        }
    };

    public FragmentData(Parcel in) {
        tag = in.readString();
        contentFrame = in.readInt();
        fragmentName = in.readString();
        params = in.readBundle();
        operation = in.readInt();
        fragment = null;
        isUsingChildManager = in.readByte() == 1;
    }
}
