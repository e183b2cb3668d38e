/*
 * Holds the fields shared by product types. Gson fills most of them from the JSON keys named in
 * the annotations, and the Parcel constructor and writeToParcel copy all eight fields in one fixed
 * order so a subclass can be passed between Android components. Identity rests on the numeric id
 * alone, which both equals and hashCode use.
 */
package com.taltavik.tastykhana.data.models.vendors;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Abstract and declares no CREATOR, so a concrete subclass has to supply one that calls the Parcel
 * constructor.
 */
public abstract class ProductBase implements Parcelable{

    @SerializedName("id")
    protected int mId;

    @SerializedName("name")
    protected String mName;

    @SerializedName("description")
    protected String mDescription;

    @SerializedName("file_path")
    protected String mFilePath;

    @SerializedName("half_type")
    protected String mHalfType;

    @SerializedName("is_available")
    protected boolean mIsAvailable;

    @SerializedName("error_message")
    protected String mErrorMessage;

    /**
     * Carries no serialized-name annotation, unlike the fields above; it is set through
     * setProductCategoryName and kept across parcels.
     */
    protected String mProductCategoryName;

    public ProductBase() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getTitle() {
        return mName;
    }

    public void setTitle(String title) {
        this.mName = title;
    }

    public String getHalfType() {
        return mHalfType;
    }

    public void setHalfType(String halfType) {
        this.mHalfType = halfType;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public boolean isAvailable() {
        return mIsAvailable;
    }

    public void setIsAvailable(boolean isAvailable) {
        mIsAvailable = isAvailable;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public void setProductCategoryName(String productCategoryName) {
        this.mProductCategoryName = productCategoryName;
    }

    public String getProductCategoryName() {
        return mProductCategoryName;
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * True only for a non-null, non-empty half type, because TextUtils.isEmpty treats null and an
     * empty string alike.
     */
    public boolean hasHalf() {
        return !TextUtils.isEmpty(mHalfType);
    }

    /**
     * Returns the id itself, so objects that are equal under equals share a hash code.
     */
    @Override
    public int hashCode() {
        return mId;
    }

    /**
     * Products are equal when their ids match, whatever their other fields or subclass: two
     * objects with id 7 and different names are equal. Null or a non-ProductBase argument gives
     * false.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof ProductBase) {
            ProductBase pr = (ProductBase) o;
            if (mId == pr.mId) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering one side alone
     * shifts every later value.
     */
    public ProductBase(Parcel in) {
        this.mId = in.readInt();
        this.mName = in.readString();
        this.mDescription = in.readString();
        this.mFilePath = in.readString();
        this.mHalfType = in.readString();
        this.mIsAvailable = in.readByte() == 1;
        this.mErrorMessage = in.readString();
        this.mProductCategoryName = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeString(this.mName);
        dest.writeString(this.mDescription);
        dest.writeString(this.mFilePath);
        dest.writeString(this.mHalfType);
        dest.writeByte((byte) (mIsAvailable ? 1 : 0));
        dest.writeString(this.mErrorMessage);
        dest.writeString(this.mProductCategoryName);
    }

    @Override
    public int describeContents() {
        return 0;
    }



}
