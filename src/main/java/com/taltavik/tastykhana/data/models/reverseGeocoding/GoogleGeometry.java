/*
 * Holds the location object found under geometry in a Google geocoding result; Gson fills it, and
 * it is Serializable so GoogleDetailsAddress can be serialized along with it.
 */
package com.taltavik.tastykhana.data.models.reverseGeocoding;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GoogleGeometry implements Serializable {

    private static final long serialVersionUID = 6338164292320335482L;

    @SerializedName("location")
    private GoogleLocation mLocation;

    // Constructeurs
    public GoogleGeometry() {
    }

    // Getters et Setters

    public GoogleLocation getLocation() {
        return mLocation;
    }

    public void setLocation(GoogleLocation location) {
        mLocation = location;
    }
}
