/*
 * Event that captures, at construction time, the country code stored in shared preferences and the
 * current configuration's language code.
 */
package com.taltavik.tastykhana.callbacks.addressHandler;

import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.utils.ConfigurationStore;

public class CountryConfigChangedEvent extends AddressHandlerEvent {

    public final String countryCode;
    public final String mLanguageCode;

    public CountryConfigChangedEvent(long currentInstanceCount){

        super(currentInstanceCount);
        countryCode = SharedPreferencesData.getCountryCode();

        // Either the configuration or its language may be absent, and then the language code is
        // null instead of a NullPointerException being thrown.
        if(ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getLanguage() != null)
            mLanguageCode = ConfigurationStore.getConfiguration().getLanguage().getLanCode();
        else mLanguageCode = null;
    }
}
