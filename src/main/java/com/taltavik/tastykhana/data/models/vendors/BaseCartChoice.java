/*
 * Parcelable model of a selectable group in a cart item that Gson fills from JSON and that Choice
 * extends: id, name, minimum and maximum quantity, and a group type string. A local kind flag,
 * TYPE_TOPING or TYPE_CHOICE, starts as topping and can be changed with setType. The Parcel
 * constructor must read in exactly the order writeToParcel writes, and Choice adds its own fields
 * after these.
 */
package com.taltavik.tastykhana.data.models.vendors;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BaseCartChoice implements Parcelable {
    public static final int TYPE_TOPING = 0;
    public static final int TYPE_CHOICE = 1;
    @SerializedName("id")
    protected
    int mId;
    @SerializedName("name")
    protected
    String mName;
    @SerializedName("quantity_minimum")
    protected
    int mMinQuantity;
    @SerializedName("quantity_maximum")
    protected
    int mMaxQuantity;
    @SerializedName("type")
    protected
    String mGroupType;
    /**
     * Starts as TYPE_TOPING until setType or a parcel sets it.
     */
    protected
    int mType = TYPE_TOPING;

    public BaseCartChoice() {

    }

    /**
     * Reads in writeToParcel order, with mType before mGroupType; changing the order on only one
     * side shifts every value that follows.
     */
    public BaseCartChoice(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mMinQuantity = in.readInt();
        mMaxQuantity = in.readInt();
        mType = in.readInt();
        mGroupType = in.readString();
    }

    /**
     * @return the id
     */
    public int getId() {
        return mId;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * @param id the id to set
     */
    public void setId(final int id) {
        this.mId = id;
    }

    /**
     * @return the name
     */
    public String getTitle() {
        return mName;
    }

    /**
     * @param name the name to set
     */
    public void setTitle(final String name) {
        this.mName = name;
    }

    /**
     * @return the minQuantity
     */
    public int getMinQuantity() {
        return mMinQuantity;
    }

    /**
     * @param minQuantity the minQuantity to set
     */
    public void setMinQuantity(final int minQuantity) {
        this.mMinQuantity = minQuantity;
    }

    /**
     * @return the maxQuantity
     */
    public int getMaxQuantity() {
        return mMaxQuantity;
    }

    /**
     * @param maxQuantity the maxQuantity to set
     */
    public void setMaxQuantity(final int maxQuantity) {
        this.mMaxQuantity = maxQuantity;
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * getMinQuantity is resolved at run time, so a Choice uses its clamped minimum here; for
     * example, max 1 with min 1 gives true, and max 1 with min 0 gives false.
     */
    public boolean isSingleChoice() {
        return getMaxQuantity() == 1 && getMinQuantity() > 0;
    }

    @Override
    public int hashCode() {
        // Uses the id alone, so objects that are equal by id also share a hash.
        return mId;
    }

    public String getGroupType() {
        return mGroupType;
    }

    public void setGroupType(String groupType) {
        this.mGroupType = groupType;
    }

    @Override
    public boolean equals(Object obj) {
        // When obj is a Choice, only the ids are compared; any other object is equal only if it is
        // this same instance.
        return obj instanceof Choice ? mId == ((Choice) obj).mId
                : super.equals(obj);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeInt(mMinQuantity);
        dest.writeInt(mMaxQuantity);
        dest.writeInt(mType);
        dest.writeString(mGroupType);
    }

    /**
     * Rebuilds instances through the Parcel constructor; a parcelled Choice is rebuilt by its own
     * CREATOR instead.
     */
    public static final Parcelable.Creator<BaseCartChoice> CREATOR = new Parcelable.Creator<BaseCartChoice>() {
        public BaseCartChoice createFromParcel(Parcel source) {
            return new BaseCartChoice(source);
        }

        public BaseCartChoice[] newArray(int size) {
            return new BaseCartChoice[size];
        }
    };
}
