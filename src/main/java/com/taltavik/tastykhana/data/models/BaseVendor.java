/*
 * Holds vendor data that Gson maps from the annotated JSON keys: the vendor code, title, logo
 * path, the active, deleted and delivering flags, its orders, and the id of the area it belongs
 * to. The matching Area object is set separately through setArea, and getArea returns null until
 * then. The class implements Serializable with a fixed serialVersionUID.
 */
package com.taltavik.tastykhana.data.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collection;

public class BaseVendor implements Serializable {
    private static final long serialVersionUID = -66658317271379445L;
    @SerializedName("vendor_code")
    protected String mVendorCode;
    @SerializedName("title")
    protected String mTitle;
    @SerializedName("area_id")
    protected int mAreaId;
    @SerializedName("vendor_logo_filepath")
    protected String mLogoFilepath;
    @SerializedName("active")
    protected boolean mActive;
    @SerializedName("deleted")
    protected boolean mDeleted;
    @SerializedName("delivering")
    protected boolean mDelivering;
    /**
     * Gson builds this from the orders array, with each element mapped as a BaseOrder.
     */
    @SerializedName("orders")
    protected Collection<BaseOrder> mOrders;

    /**
     * Nothing in this class keeps this object in step with mAreaId; setArea and setAreaId change
     * them independently.
     */
    protected Area mArea;

    public String getVendorCode() {
        return mVendorCode;
    }

    public void setVendorCode(String vendorCode) {
        this.mVendorCode = vendorCode;
    }

    public int getAreaId() {
        return mAreaId;
    }

    public void setAreaId(int areaId) {
        this.mAreaId = areaId;
    }

    public Area getArea() {
        return mArea;
    }

    public void setArea(Area area) {
        this.mArea = area;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getLogoFilepath() {
        return mLogoFilepath;
    }

    public void setLogoFilepath(String logoFilepath) {
        this.mLogoFilepath = logoFilepath;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        this.mActive = active;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.mDeleted = deleted;
    }

    public boolean isDelivering() {
        return mDelivering;
    }

    public void setDelivering(boolean delivering) {
        this.mDelivering = delivering;
    }

    public Collection<BaseOrder> getOrders() {
        return mOrders;
    }

    public void setOrders(Collection<BaseOrder> orders) {
        this.mOrders = orders;
    }
}
