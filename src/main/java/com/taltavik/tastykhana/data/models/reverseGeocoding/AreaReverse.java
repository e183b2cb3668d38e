/*
 * Gson target for one area in a reverse-geocoding reply; each area may nest one sub-area of the
 * same type, so areas form a chain.
 */
package com.taltavik.tastykhana.data.models.reverseGeocoding;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.data.models.Area;

public class AreaReverse {
    @SerializedName("id")
    private int mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("sub_area")
    private AreaReverse mSubArea;

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public AreaReverse getSubArea() {
        return mSubArea;
    }

    /**
     * Copies only the id and name, so the sub-area chain is dropped.
     */
    public Area toArea() {
        Area area = new Area();
        area.setId(mId);
        area.setName(mName);
        return area;
    }
}
