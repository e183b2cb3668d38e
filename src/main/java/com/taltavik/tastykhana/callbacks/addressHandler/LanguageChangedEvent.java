/*
 * Event carrying the newly chosen Language, with the address handler instance count passed up to
 * its base class.
 */
package com.taltavik.tastykhana.callbacks.addressHandler;

import com.taltavik.tastykhana.data.models.Language;

public class LanguageChangedEvent extends AddressHandlerEvent{

    public final Language newLanguage;

public LanguageChangedEvent(Language lan, long currentInstanceCount){
    super(currentInstanceCount);
    newLanguage = lan;
}

}
