/*
 * Bundles the user's current location choices (country, city, three kinds of area and language)
 * with the API configuration into one Parcelable snapshot. Setting a country also stores its code
 * and URL through SharedPreferencesData, so that call has an effect beyond this object.
 * getSelectedArea picks which area counts, depending on whether the configuration uses addresses.
 * Equality and hashing come from the ids of the location parts and the country code. clone gives a
 * second holder that shares the same part objects.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.taltavik.tastykhana.data.models.configuration.ApiConfiguration;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;

public class CountryLocalData implements Parcelable {
    private Country mCountry;
    private City mCity;
    private Area mMainArea;
    private Area mSubArea;
    private Area mAddressArea;
    private ApiConfiguration mApiConfiguration;

    private Language mLanguage;

    public CountryLocalData() {
    }

    public Country getCountry() {
        return mCountry;
    }

    public void setCountry(Country country) {
        this.mCountry = country;
        // A null country clears the field but leaves the stored preferences untouched.
        if (country != null) {
            SharedPreferencesData.updateCountryData(country.getCode(), country.getUrl());
        }
    }

    public City getCity() {
        return mCity;
    }

    public void setCity(City city) {
        this.mCity = city;
    }

    public Area getMainArea() {
        return mMainArea;
    }

    public void setMainArea(Area area) {
        this.mMainArea = area;
    }

    public Area getSubArea() {
        return mSubArea;
    }

    public void setSubArea(Area area) {
        this.mSubArea = area;
    }

    public void setAddressArea(Area mAddressArea) {
        this.mAddressArea = mAddressArea;
    }

    public Area getAddressArea() {
        return mAddressArea;
    }

    /**
     * Returns the address area whenever one is set. Without one, the sub area is used only if the
     * configuration is absent or has addresses off; with addresses on, the result is null. For
     * example, with no address area and sub area X, isHasAddress true gives null, while false
     * gives X.
     */
    public Area getSelectedArea() {
        Area selectedArea = null;
        boolean hasAddress = mApiConfiguration != null && mApiConfiguration.isHasAddress();

        if (mAddressArea != null) {
            selectedArea = mAddressArea;
        }

        if (!hasAddress && selectedArea == null) {
            selectedArea = mSubArea;
        }

        return selectedArea;
    }

    public ApiConfiguration getApiConfiguration() {
        return mApiConfiguration;
    }

    public void setConfiguration(ApiConfiguration configuration) {
        mApiConfiguration = configuration;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public void setLanguage(Language language) {
        mLanguage = language;
    }

    @Override
    public int hashCode() {
        // Joins the ids in a fixed order, each followed by an underscore, and hashes that string.
        // A missing part leaves an empty slot, so address 7 and city 2 alone give "7___2___". The
        // API configuration is not part of the key.
        String key = "";
        key += (mAddressArea != null ? "" + mAddressArea.getId() : "") + "_";
        key += (mSubArea != null ? "" + mSubArea.getId() : "") + "_";
        key += (mMainArea != null ? "" + mMainArea.getId() : "") + "_";
        key += (mCity != null ? "" + mCity.getId() : "") + "_";
        key += (mLanguage != null ? "" + mLanguage.getId() : "") + "_";
        key += (mCountry != null ? "" + mCountry.getCode() : "") + "_";

        return key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CountryLocalData) {
            // Two holders count as equal when these hash values match, so equality covers the same
            // parts as hashCode.
            return hashCode() == o.hashCode();
        }
        return super.equals(o);
    }

    public CountryLocalData(Parcel parcel) {
        // Each part is read with its own class's loader, in the order writeToParcel writes them.
        // Parts written as null by writeParcelable come back as null.
        mCountry = (Country) parcel.readParcelable(Country.class.getClassLoader());
        mCity = (City) parcel.readParcelable(City.class.getClassLoader());
        mMainArea = (Area) parcel.readParcelable(Area.class.getClassLoader());
        mSubArea = (Area) parcel.readParcelable(Area.class.getClassLoader());
        mAddressArea = (Area) parcel.readParcelable(Area.class.getClassLoader());
        mApiConfiguration = (ApiConfiguration) parcel.readParcelable(ApiConfiguration.class.getClassLoader());
        mLanguage = (Language) parcel.readParcelable(Language.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(mCountry, i);
        parcel.writeParcelable(mCity, i);
        parcel.writeParcelable(mMainArea, i);
        parcel.writeParcelable(mSubArea, i);
        parcel.writeParcelable(mAddressArea, i);
        parcel.writeParcelable(mApiConfiguration, i);
        parcel.writeParcelable(mLanguage, i);
    }

    public static final Parcelable.Creator<CountryLocalData> CREATOR = new Parcelable.Creator<CountryLocalData>() {
        public CountryLocalData createFromParcel(Parcel in) {
            return new CountryLocalData(in);
        }

        public CountryLocalData[] newArray(int size) {
            return new CountryLocalData[size];
        }
    };

    @Override
    public CountryLocalData clone() {
        // Copies references only, so the copy shares the same Country, City, Area, Language and
        // configuration objects. Fields are set directly, bypassing setCountry, so nothing is
        // written to preferences.
        CountryLocalData data = new CountryLocalData();
        data.mApiConfiguration = mApiConfiguration;
        data.mSubArea = mSubArea;
        data.mAddressArea = mAddressArea;
        data.mCity = mCity;
        data.mCountry = mCountry;
        data.mLanguage = mLanguage;
        data.mMainArea = mMainArea;
        return data;
    }
}
