/*
 * Marker event without fields; unlike its siblings it does not extend AddressHandlerEvent.
 */
package com.taltavik.tastykhana.callbacks.addressHandler;

public class CountryChangedEvent {

	public CountryChangedEvent(){}
}
