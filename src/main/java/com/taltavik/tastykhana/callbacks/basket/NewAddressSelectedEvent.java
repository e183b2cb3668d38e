/*
 * Event carrying the Address just selected, in a single final field that may be null.
 */
package com.taltavik.tastykhana.callbacks.basket;

import com.taltavik.tastykhana.data.models.Address;

public class NewAddressSelectedEvent {

    public final Address newAddress;

    public NewAddressSelectedEvent(Address address) {
        newAddress = address;
    }
}
