/*
 * Extends City with the main area from a reverse lookup, whose sub_area chain holds further areas.
 */
package com.taltavik.tastykhana.data.models.reverseGeocoding;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.data.models.City;

public class ReverseResponse extends City {

    @SerializedName("main_area")
    private AreaReverse mArea;

    public AreaReverse getArea() {
        return mArea;
    }
}
