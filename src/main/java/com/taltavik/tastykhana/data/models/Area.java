/*
 * Describes a delivery location: either a configured area with an id and optional sub-areas, or a
 * point given by coordinates and address parts. Gson fills it from the annotated fields, or
 * Address.convertAddress builds it. It is passed between components as a Parcelable and turned
 * into a request location by toJson. The configuration in ConfigurationStore decides how the area
 * is displayed and whether it is sent as coordinates or as an area id. Identity follows the id
 * when it is positive and the coordinates otherwise.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.data.models.vendors.ListElement;
import com.taltavik.tastykhana.utils.ConfigurationStore;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Area implements Parcelable, Comparable<Area>, ListElement {
    @SerializedName("id")
    private int mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("sub_areas")
    private ArrayList<Area> mSubAreas;
    @SerializedName("city")
    private String mCity;
    @SerializedName("district")
    private String mDistrict;
    @SerializedName("street")
    private String mStreet;
    @SerializedName("house_number")
    private String mHouseNumber;
    @SerializedName("post_code")
    private String mPostCode;
    /**
     * Boxed so that a missing value stays null; the AsPrimitive getters turn null into 0.
     */
    @SerializedName("latitude")
    private Double mLatitude;
    @SerializedName("longitude")
    private Double mLongitude;
    @SerializedName("formatted_address")
    private String mFormattedAddress;
    @SerializedName("extended_details_id")
    private String mExtendedDetailsId;
    @SerializedName("city_id")
    private int mCityId;
    @SerializedName("area_id")
    private int mAreaId;
    @SerializedName("short_formatted_address")
    private String mShortFormattedAddress;

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public void setDistrict(String district) {
        this.mDistrict = district;
    }

    public String getStreet() {
        return mStreet;
    }

    public void setStreet(String street) {
        this.mStreet = street;
    }

    public String getHouseNumber() {
        return mHouseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.mHouseNumber = houseNumber;
    }

    public String getPostCode() {
        return mPostCode;
    }

    public void setPostCode(String postCode) {
        this.mPostCode = postCode;
    }

    public String getFormattedAddress() {
        return mFormattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.mFormattedAddress = formattedAddress;
    }

    public String getExtendedDetailsId() {
        return mExtendedDetailsId;
    }

    public void setExtendedDetailsId(String extendedDetailsId) {
        this.mExtendedDetailsId = extendedDetailsId;
    }

    public double getLatitudeAsPrimitive() {
        return (mLatitude != null) ? mLatitude : 0;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public double getLongitudeAsPrimitive() {
        return (mLongitude != null) ? mLongitude : 0;
    }


    public Double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    @Override
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public ArrayList<Area> getSubAreas() {
        return mSubAreas;
    }

    public void setSubAreas(ArrayList<Area> subAreas) {
        this.mSubAreas = subAreas;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getCityId() {
        return mCityId;
    }

    public int getAreaId() {
        return mAreaId;
    }


    public String getShortFormattedAddress() {
        return mShortFormattedAddress;
    }

    public void setShortFormattedAddress(String shortFormattedAddress) {
        mShortFormattedAddress = shortFormattedAddress;
    }

    @Override
    public String toString() {
        String toString = "";
        // Address text is preferred only when the configuration says addresses are used; a missing
        // configuration skips this step.
        if (ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getApiConfiguration() != null && ConfigurationStore.getConfiguration().getApiConfiguration().isHasAddress()) {
            toString = mFormattedAddress;
            if (TextUtils.isEmpty(toString)) {
                toString = mStreet;
            }
        }
        // The name is the last fallback. With no configuration and the name Downtown, the result
        // is Downtown. When address text is in use but the formatted address, street and name are
        // all empty, the result can be null.
        if (TextUtils.isEmpty(toString) && !TextUtils.isEmpty(mName)) {
            toString = mName;
        }
        return toString;
    }

    @Override
    public int compareTo(Area another) {
        // Names compare case-insensitively by upper-casing in the default locale, and a null
        // argument gives 0.
        int result = 0;
        // A null name sorts before any non-null name, and two null names compare as equal.
        if (another != null) {
            if (mName == null || another.mName == null) {
                result = (mName == null) ? ((another.mName == null) ? 0 : -1) : 1;
            } else {
                result = (mName.toUpperCase(Locale.getDefault())).compareTo(another.mName.toUpperCase(Locale.getDefault()));
            }
        }
        return result;
    }

    public Area() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match Area(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeString(this.mName);
        // writeList and readArrayList with Area's class loader carry the sub-areas as nested
        // Parcelables.
        dest.writeList(this.mSubAreas);
        dest.writeString(this.mCity);
        dest.writeString(this.mDistrict);
        dest.writeString(this.mStreet);
        dest.writeString(this.mHouseNumber);
        dest.writeString(this.mPostCode);
        // writeValue keeps null coordinates, and readValue restores them as null.
        dest.writeValue(this.mLatitude);
        dest.writeValue(this.mLongitude);
        dest.writeString(this.mFormattedAddress);
        dest.writeInt(this.mCityId);
        dest.writeInt(this.mAreaId);
        dest.writeString(this.mExtendedDetailsId);
        dest.writeString(this.mShortFormattedAddress);
    }

    public Area(Parcel in) {
        this.mId = in.readInt();
        this.mName = in.readString();
        this.mSubAreas = in.readArrayList(Area.class.getClassLoader());
        this.mCity = in.readString();
        this.mDistrict = in.readString();
        this.mStreet = in.readString();
        this.mHouseNumber = in.readString();
        this.mPostCode = in.readString();
        this.mLatitude = (Double) in.readValue(Double.class.getClassLoader());
        this.mLongitude = (Double) in.readValue(Double.class.getClassLoader());
        this.mFormattedAddress = in.readString();
        this.mCityId = in.readInt();
        this.mAreaId = in.readInt();
        this.mExtendedDetailsId = in.readString();
        this.mShortFormattedAddress = in.readString();
    }

    public static final Parcelable.Creator<Area> CREATOR = new Parcelable.Creator<Area>() {
        public Area createFromParcel(Parcel source) {
            return new Area(source);
        }

        public Area[] newArray(int size) {
            return new Area[size];
        }
    };

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            boolean hasLocationPolygon = ConfigurationStore.getConfiguration() != null &&
                    ConfigurationStore.getConfiguration().getApiConfiguration() != null &&
                    ConfigurationStore.getConfiguration().getApiConfiguration().isLocationPolygons();
            // With polygons enabled, or with no positive id, the area is sent by its coordinates;
            // otherwise it is sent by area_id. For example, id 42 with polygons off gives
            // location_type area and area_id 42. A null coordinate leaves that key out, since
            // JSONObject.put with null removes the key.
            if (hasLocationPolygon || mId <= 0) {
                json.put("location_type", "polygon");
                json.put("latitude", mLatitude);
                json.put("longitude", mLongitude);
            } else {
                json.put("location_type", "area");
                json.put("area_id", mId);
            }
        } catch (JSONException e) {
            //Do nothing OK
        }
        return json;
    }

    @Override
    public int hashCode() {
        // Hashes a string key. For example, id 42 hashes the string 42, while id 0 at coordinates
        // 1.5 and 2.5 hashes 1.5_2.5.
        String hashcode = "";
        if (mId > 0) {
            hashcode += mId;
        } else {
            hashcode += getLatitudeAsPrimitive() + "_" + getLongitudeAsPrimitive();
        }
        return hashcode.hashCode();
    }

    @Override
    public boolean equals(Object o) {

        // When this id is positive, only the ids are compared. Otherwise the coordinates, with
        // null counted as 0, and the formatted address must all match. An argument that is not an
        // Area falls back to identity.
        return (o instanceof Area) ? ((mId > 0) ? mId == ((Area) o).mId : getLatitudeAsPrimitive() == ((Area) o).getLatitudeAsPrimitive() && getLongitudeAsPrimitive() == ((Area) o).getLongitudeAsPrimitive() && TextUtils.equals(mFormattedAddress, ((Area) o).getFormattedAddress())) : super.equals(o);
    }

    public void setCityId(int cityId) {
        this.mCityId = cityId;
    }
}
