/*
 * Holds a language mapped from JSON by Gson, with equality and hash resting on the id alone. Its
 * helpers split the "ll_CC" code at the first underscore. The instance method returns the part
 * before the separator, while the static method works on any code string and returns the part
 * after it. Parcels carry the id, the code and the name in that order.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A language offered by the country configuration. The code has the form "ll_CC" (language,
 * then country), like the configuration's default language code; the id is sent with every
 * request as language_id.
 */
public class Language implements Parcelable {
    /**
     * Only the first occurrence splits the code, so "a_b_c" gives language "a" and country "b_c".
     */
    private static final String CODE_SEPARATOR = "_";

    @SerializedName("id")
    private int mId;

    @SerializedName("code")
    private String mLanCode;

    @SerializedName("name")
    private String mName;

    public Language() {
    }

    public Language(String lanCode, String name, int id) {
        mLanCode = lanCode;
        mName = name;
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public String getLanCode() {
        return mLanCode;
    }

    /**
     * The language part of the code: "en" for "en_SG"; a code without country is returned whole.
     */
    public String getRealLanguageCode() {
        if (mLanCode == null) {
            return null;
        }
        int index = mLanCode.indexOf(CODE_SEPARATOR);
        // An underscore at index 0 yields an empty language code, so "_SG" gives "".
        return index >= 0 ? mLanCode.substring(0, index) : mLanCode;
    }

    /**
     * The country part of a language code: "SG" for "en_SG"; "" when the code names no country.
     */
    public static String getCountryCodeLanguage(String code) {
        // Starting from "" means a null code, or one without the separator, returns an empty
        // string and never null.
        String country = "";
        if (code != null) {
            int index = code.indexOf(CODE_SEPARATOR);
            if (index >= 0) {
                country = code.substring(index + 1);
            }
        }
        return country;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        // Two languages with the same id are equal whatever their codes or names.
        return o instanceof Language && mId == ((Language) o).mId;
    }

    public Language(Parcel in) {
        mId = in.readInt();
        mLanCode = in.readString();
        mName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mLanCode);
        dest.writeString(mName);
    }

    public static final Parcelable.Creator<Language> CREATOR = new Parcelable.Creator<Language>() {
        public Language createFromParcel(Parcel in) {
            return new Language(in);
        }

        public Language[] newArray(int size) {
            return new Language[size];
        }
    };
}
