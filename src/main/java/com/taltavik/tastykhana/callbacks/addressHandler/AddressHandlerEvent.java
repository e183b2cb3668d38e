/*
 * Base for address-related events, stamping each one with the instance count its creator passes
 * in.
 */
package com.taltavik.tastykhana.callbacks.addressHandler;

public class AddressHandlerEvent {

    public final long currentInstanceCount;

    public AddressHandlerEvent(long addressHandlerInstanceCount){
        currentInstanceCount = addressHandlerInstanceCount;
    }
}
