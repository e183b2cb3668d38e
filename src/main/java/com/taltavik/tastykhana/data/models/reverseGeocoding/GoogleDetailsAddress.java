/*
 * Gson model of one result in a Google geocoding reply: its address components, formatted address,
 * name, geometry and type strings. The setters store the references they are given, and the
 * getters return those same list and geometry objects, so a caller who changes a returned list
 * changes this object. Java serialization of the whole result only works if every nested element
 * type is also Serializable.
 */
package com.taltavik.tastykhana.data.models.reverseGeocoding;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class GoogleDetailsAddress implements Serializable {

    /**
     * Fixed so that serialized copies stay readable while the set of fields stays compatible.
     */
    private static final long serialVersionUID = 351431844418486873L;

    @SerializedName("address_components")
    private ArrayList<GoogleDetailsAddressComponent> mComponents;
    @SerializedName("formatted_address")
    private String mFormattedAddress;
    @SerializedName("name")
    private String mName;
    @SerializedName("geometry")
    private GoogleGeometry mGeometry;
    @SerializedName("types")
    private ArrayList<String> mTypes;

    // Constructeurs
    public GoogleDetailsAddress() {
    }

    // Getters et Setters

    public ArrayList<GoogleDetailsAddressComponent> getComponents() {
        return mComponents;
    }

    public void setComponents(ArrayList<GoogleDetailsAddressComponent> components) {
        mComponents = components;
    }

    public String getFormattedAddress() {
        return mFormattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        mFormattedAddress = formattedAddress;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public GoogleGeometry getGeometry() {
        return mGeometry;
    }

    public void setGeometry(GoogleGeometry location) {
        mGeometry = location;
    }

    public ArrayList<String> getTypes() {
        return mTypes;
    }

    public void setTypes(ArrayList<String> types) {
        mTypes = types;
    }
}
