/*
 * Holds a saved customer address. The Gson deserializer here parses it from JSON, it is parcelled
 * between Android components, and it converts into Area and City models. Besides the typed fields,
 * the deserializer copies every scalar JSON member into a string map. The name getters look values
 * up in that map under the field name that FormElement gives for a type such as city or area.
 * Equality and hash use only the id, while ordering uses only delivery availability, so sorting
 * puts deliverable addresses first.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ArrayMap;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.data.models.configuration.FormElement;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

public class Address implements Parcelable, Comparable<Address> {
    @SerializedName("district_id")
    private int mDistrictId;
    @SerializedName("id")
    private int mId;
    @SerializedName("city_id")
    private int mCityId;
    @SerializedName("area_id")
    private int mAreaId;
    @SerializedName("latitude")
    private double mLatitude;
    @SerializedName("longitude")
    private double mLongitude;
    @SerializedName("post_code")
    private String mPostCode;
    /**
     * Defaults to true, and the deserializer keeps true when the JSON value is null.
     */
    @SerializedName("is_delivery_available")
    private boolean isDeliveryAvailable = true;
    @SerializedName("formatted_customer_address")
    private String mFormattedAddress;

    /**
     * Keyed by the raw JSON member names. It stays null until the deserializer or the Parcel
     * constructor fills it, which is why the name getters check for null.
     */
    private Map<String, String> mFieldsAsMap;

    public Address() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getCityId() {
        return mCityId;
    }

    public void setCityId(int mCityId) {
        this.mCityId = mCityId;
    }

    public int getAreaId() {
        return mAreaId;
    }

    public void setAreaId(int mAreaId) {
        this.mAreaId = mAreaId;
    }

    /**
     * Returns the held map itself, so changes made by a caller show up in the name getters.
     */
    public Map<String, String> getFieldsAsMap() {
        return mFieldsAsMap;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
    }

    public boolean isDeliveryAvailable() {
        return isDeliveryAvailable;
    }

    public void setDeliveryAvailable(boolean isDeliveryAvailable) {
        this.isDeliveryAvailable = isDeliveryAvailable;
    }

    public String getFormattedAddress() {
        return mFormattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.mFormattedAddress = formattedAddress;
    }

    /**
     * Returns null when no form element is configured for the city type or when the map has not
     * been filled; street and area below work the same way.
     */
    public String getCityName() {
        FormElement formElement = FormElement.getElementForType("city");
        return formElement != null && mFieldsAsMap != null ? mFieldsAsMap.get(formElement.getFieldName()) : null;
    }

    public String getStreetName() {
        FormElement formElement = FormElement.getElementForType("address");
        return formElement != null && mFieldsAsMap != null ? mFieldsAsMap.get(formElement.getFieldName()) : null;
    }

    public String getAreaName() {
        FormElement formElement = FormElement.getElementForType("area");
        return formElement != null && mFieldsAsMap != null ? mFieldsAsMap.get(formElement.getFieldName()) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match Address(Parcel). mDistrictId is not written, so a parcelled
        // copy comes back with 0 there.
        dest.writeInt(this.mId);
        dest.writeInt(this.mCityId);
        dest.writeInt(this.mAreaId);
        dest.writeDouble(this.mLatitude);
        dest.writeDouble(this.mLongitude);
        dest.writeString(this.mPostCode);
        dest.writeByte(this.isDeliveryAvailable ? (byte) 1 : (byte) 0);
        dest.writeMap(this.mFieldsAsMap);
        dest.writeString(this.mFormattedAddress);
    }

    public Address(Parcel in) {
        this.mId = in.readInt();
        this.mCityId = in.readInt();
        this.mAreaId = in.readInt();
        this.mLatitude = in.readDouble();
        this.mLongitude = in.readDouble();
        this.mPostCode = in.readString();
        this.isDeliveryAvailable = in.readByte() != 0;
        // readHashMap always yields a HashMap, even when an ArrayMap was written.
        this.mFieldsAsMap = in.readHashMap(String.class.getClassLoader());
        this.mFormattedAddress = in.readString();
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        public Address createFromParcel(Parcel source) {
            return new Address(source);
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    /**
     * The ids and coordinates are copied straight into the new Area, while the city, street and
     * area names come from the field map through FormElement.
     */
    public Area convertAddress() {
        Area area = new Area();
        area.setCity(getCityName());
        area.setCityId(mCityId);
        area.setId(mAreaId);
        area.setLatitude(mLatitude);
        area.setLongitude(mLongitude);
        area.setStreet(getStreetName());
        area.setPostCode(mPostCode);
        area.setName(getAreaName());
        return area;
    }

    public City getCity() {
        City city = new City();
        city.setId(mCityId);
        city.setName(getCityName());
        return city;
    }

    public Area getTopArea() {
        Area area = new Area();
        area.setId(mAreaId);
        area.setName(getAreaName());
        return area;
    }

    @Override
    public int hashCode() {
        // The hash is the id alone, so any two addresses with the same id, including 0, count as
        // equal.
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        // o is an Address at this point, so comparing hash codes compares ids.
        return (o instanceof Address) && (hashCode() == o.hashCode());
    }

    public static JsonDeserializer<Address> ADDRESS_DESERIALIZER = new JsonDeserializer<Address>() {
        @Override
        public Address deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // The cast means a non-object element throws ClassCastException. Each typed field is
            // set only when its key is present, and a JSON null becomes 0, null or true depending
            // on the field.
            JsonObject jsonObject = (JsonObject) json;
            Address address = new Address();

            JsonElement je;

            if (jsonObject.has("id")) {
                je = jsonObject.get("id");
                address.mId = (!je.isJsonNull()) ? je.getAsInt() : 0;
            }

            if (jsonObject.has("city_id")) {
                je = jsonObject.get("city_id");
                address.mCityId = (!je.isJsonNull()) ? je.getAsInt() : 0;
            }

            if (jsonObject.has("area_id")) {
                je = jsonObject.get("area_id");
                address.mAreaId = (!je.isJsonNull()) ? je.getAsInt() : 0;
            }

            if (jsonObject.has("latitude")) {
                je = jsonObject.get("latitude");
                address.mLatitude = (!je.isJsonNull()) ? je.getAsDouble() : 0;
            }

            if (jsonObject.has("longitude")) {
                je = jsonObject.get("longitude");
                address.mLongitude = (!je.isJsonNull()) ? je.getAsDouble() : 0;
            }

            // The key read here is postcode, not the post_code named in the field's annotation.
            if (jsonObject.has("postcode")) {
                je = jsonObject.get("postcode");
                address.mPostCode = (!je.isJsonNull()) ? je.getAsString() : null;
            }

            if (jsonObject.has("is_delivery_available")) {
                je = jsonObject.get("is_delivery_available");
                address.isDeliveryAvailable = (!je.isJsonNull()) ? je.getAsBoolean() : true;
            }

            if (jsonObject.has("formatted_customer_address")) {
                je = jsonObject.get("formatted_customer_address");
                address.mFormattedAddress = (!je.isJsonNull()) ? je.getAsString() : null;
            }

            // Every member goes into the map, including those parsed above. Numbers and booleans
            // are stored in their string form, and a JSON null is stored as an empty string. A
            // one-element array gives that element's string, while objects and other arrays throw
            // and are skipped.
            address.mFieldsAsMap = new ArrayMap<>();
            Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                String key = entry.getKey();
                JsonElement jsonValue = entry.getValue();
                try {
                    String value = (!jsonValue.isJsonNull()) ? jsonValue.getAsString() : "";
                    address.mFieldsAsMap.put(key, value);
                } catch (ClassCastException | IllegalStateException | UnsupportedOperationException e) {
                    continue;
                }
            }

            return address;
        }
    };

    @Override
    public int compareTo(Address another) {
        // Only delivery availability is compared. A deliverable address against a non-deliverable
        // one gives -1, and two deliverable ones give 0, so a stable sort keeps their existing
        // order.
        if (isDeliveryAvailable && !another.isDeliveryAvailable) {
            return -1;
        }

        if (!isDeliveryAvailable && another.isDeliveryAvailable) {
            return 1;
        }

        return 0;
    }

    @Override
    public String toString() {
        // Falls back from the formatted address to the street name, then to an empty string, so
        // the result is never null.
        String address = "";
        if (mFormattedAddress != null) {
            address = mFormattedAddress;
        } else {
            String streetName = getStreetName();
            if (streetName != null) {
                address = getStreetName();
            }
        }
        return address;
    }
}
