/*
 * Holds a latitude and longitude pair that Gson fills from lat and lng or that can be set
 * directly. Both default to 0.0, which is a real point, so an absent key cannot be told apart from
 * the equator or the prime meridian.
 */
package com.taltavik.tastykhana.data.models.reverseGeocoding;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "location" object of a geocoding result's geometry: latitude and longitude in degrees.
 */
public class GoogleLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("lat")
    private double mLat;
    @SerializedName("lng")
    private double mLng;

    public GoogleLocation() {
    }

    public double getLat() {
        return mLat;
    }

    public void setLat(double lat) {
        mLat = lat;
    }

    public double getLng() {
        return mLng;
    }

    public void setLng(double lng) {
        mLng = lng;
    }
}
