/*
 * Describes one country the app can serve, filled by Gson from JSON and passable through a Parcel.
 * Identity rests on the code: equals compares codes with TextUtils, which treats two null codes as
 * equal, and hashCode hashes the code. Sorting and display use the title instead, compared
 * case-insensitively in the device locale.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class Country implements Comparable<Country>, Parcelable {
    @SerializedName("code")
    private String mCode;

    @SerializedName("currency_code")
    private String mCurrencyCode;

    @SerializedName("brand")
    private String mBrand;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("image")
    private String mImageUrl = "";

    @SerializedName("url")
    private String mUrl = "";

    public Country() {

    }

    /**
     * Copies code, currency, title, image and URL from data. A null data leaves a blank country
     * whose image and URL stay empty strings.
     */
    public Country(Country data) {
        if (data != null) {
            mCode = data.getCode();
            mCurrencyCode = data.getCurrencyCode();
            mTitle = data.getTitle();
            mImageUrl = data.getImageUrl();
            mUrl = data.getUrl();
        }
    }

    public Country(String pCode, String pCurrencyCode, String pBrand, String pTitle, String pImageUrl, String pUrl) {
        mCode = pCode;
        mCurrencyCode = pCurrencyCode;
        mBrand = pBrand;
        mTitle = pTitle;
        mImageUrl = pImageUrl;
        mUrl = pUrl;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public void setCurrencyCode(String pCurrencyCode) {
        this.mCurrencyCode = pCurrencyCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String pImageUrl) {
        this.mImageUrl = pImageUrl;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String pUrl) {
        this.mUrl = pUrl;
    }

    @Override
    public int compareTo(Country s) {
        // Orders by upper-cased title in the default locale, so "india" sorts before "Nepal". A
        // null argument, or one without a title, counts as equal (0).
        return s != null && s.mTitle != null ? mTitle.toUpperCase(Locale.getDefault()).compareTo(s.mTitle.toUpperCase(Locale.getDefault())) : 0;
    }

    @Override
    public String toString() {
        // The title is the display text; it is null when none was set.
        return this.mTitle;
    }
///////////////////////
/// Parcelable      ///
/////////////////////

    public Country(Parcel parcel) {
        // Fields are read in the exact order writeToParcel writes them.
        mCode = parcel.readString();
        mCurrencyCode = parcel.readString();
        mBrand = parcel.readString();
        mTitle = parcel.readString();
        mImageUrl = parcel.readString();
        mUrl = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mCode);
        parcel.writeString(mCurrencyCode);
        parcel.writeString(mBrand);
        parcel.writeString(mTitle);
        parcel.writeString(mImageUrl);
        parcel.writeString(mUrl);
    }

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    @Override
    public int hashCode() {
        // Falls back to the identity hash when there is no code.
        return mCode != null ? mCode.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Country ? TextUtils.equals(mCode, ((Country) o).mCode) : false;
    }
}
