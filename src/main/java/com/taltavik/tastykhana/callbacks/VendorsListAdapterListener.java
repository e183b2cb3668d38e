/*
 * Callback for suggesting a restaurant by query, city id and area id, and for deleting filters.
 */
package com.taltavik.tastykhana.callbacks;

public interface VendorsListAdapterListener {

    public void suggestRestaurant(String query, String cityId, String areaId);
    public void onDeleteFiltersPressed();

}
