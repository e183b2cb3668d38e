/*
 * Holds one address component mapped from JSON by Gson, with a long name, a short name and a type
 * list, none of which can be changed. It is Serializable with a fixed serialVersionUID so it can
 * sit inside a Serializable object graph.
 */
package com.taltavik.tastykhana.data.models.reverseGeocoding;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One part of a geocoded address (country, city, route...): its full and short names and the
 * types that say which part it is, e.g. "country" with long name "Singapore" and short name "SG".
 */
public class GoogleDetailsAddressComponent implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("long_name")
    private String mLongName;
    @SerializedName("short_name")
    private String mShortName;
    /**
     * Null, not empty, when the key is absent from the JSON.
     */
    @SerializedName("types")
    private ArrayList<String> mTypes;

    public GoogleDetailsAddressComponent() {
    }

    public String getLongName() {
        return mLongName;
    }

    public String getShortName() {
        return mShortName;
    }

    /**
     * Returns the list itself, not a copy, so callers must check for null before searching it for
     * a type such as "locality".
     */
    public ArrayList<String> getTypes() {
        return mTypes;
    }
}
