/*
 * Event carrying the new City and a flag marking it as new, stamped with the address handler
 * instance count through its base class.
 */
package com.taltavik.tastykhana.callbacks.addressHandler;

import com.taltavik.tastykhana.data.models.City;

public class CityChangedEvent extends AddressHandlerEvent {

    public final City newCity;
    public final boolean isNewCity;

    public CityChangedEvent(City city, boolean isNewCity, long currentInstanceCount) {
        super(currentInstanceCount);
        newCity = city;
        this.isNewCity = isNewCity;
    }

}
