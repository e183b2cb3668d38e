/*
 * Holds a shared group order as Gson reads it from JSON: group code and name, owner and user
 * codes, a deeplink, a landing page and an expiry value. It is Parcelable so it can be passed
 * between screens. The Parcel constructor reads the seven values in the same order writeToParcel
 * writes them. Whether the current holder owns the group is derived from the owner code alone.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class GroupOrder implements Parcelable {

    @SerializedName("group_code")
    private String mGroupCode;

    @SerializedName("group_name")
    private String mGroupName;

    @SerializedName("owner_code")
    private String mOwnerCode;

    @SerializedName("user_code")
    private String mUserCode;

    @SerializedName("deeplink")
    private String mDeeplink;

    @SerializedName("landing_page")
    private String mLandingPage;

    /**
     * Kept as a long; it stays 0 when the JSON lacks it.
     */
    @SerializedName("expires_at")
    private long mExpiresAt;

    /**
     * With this no-arg constructor, fields absent from the JSON stay null or 0.
     */
    public GroupOrder() {

    }

    public boolean isGroupOwner() {
        // Ownership depends only on an owner code being present, not on matching it against the
        // user code; even an empty string counts as owner.
        return mOwnerCode != null;
    }

    public String getGroupCode() {
        return mGroupCode;
    }

    public void setGroupCode(String groupCode) {
        this.mGroupCode = groupCode;
    }

    public String getOwnerCode() {
        return mOwnerCode;
    }

    public void setOwnerCode(String ownerCode) {
        this.mOwnerCode = ownerCode;
    }

    public String getUserCode() {
        return mUserCode;
    }

    public void setUserCode(String userCode) {
        this.mUserCode = userCode;
    }

    public String getDeeplink() {
        return mDeeplink;
    }

    public void setDeeplink(String deeplink) {
        this.mDeeplink = deeplink;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String mGroupName) {
        this.mGroupName = mGroupName;
    }

    public String getLandingPage() {
        return mLandingPage;
    }

    public void setLandingPage(String landingPage) {
        this.mLandingPage = landingPage;
    }

    public long getExpiresAt() {
        return mExpiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.mExpiresAt = expiresAt;
    }

    ///////////////////////
    /// Parcelable      ///
    /////////////////////

    public GroupOrder(Parcel parcel) {
        mGroupCode = parcel.readString();
        mOwnerCode = parcel.readString();
        mUserCode = parcel.readString();
        mDeeplink = parcel.readString();
        mLandingPage = parcel.readString();
        mExpiresAt = parcel.readLong();
        // Group name is read last, to match its place after the expiry in writeToParcel.
        mGroupName = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written as group code, owner code, user code, deeplink, landing page, expiry, then group
     * name, mirrored by the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGroupCode);
        dest.writeString(mOwnerCode);
        dest.writeString(mUserCode);
        dest.writeString(mDeeplink);
        dest.writeString(mLandingPage);
        dest.writeLong(mExpiresAt);
        dest.writeString(mGroupName);
    }

    public static final Parcelable.Creator<GroupOrder> CREATOR = new Parcelable.Creator<GroupOrder>() {
        public GroupOrder createFromParcel(Parcel in) {
            return new GroupOrder(in);
        }

        public GroupOrder[] newArray(int size) {
            return new GroupOrder[size];
        }
    };
}
