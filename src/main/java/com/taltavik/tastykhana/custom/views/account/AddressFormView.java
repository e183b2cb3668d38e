/*
 * Supplies the customer address form configuration to the shared user form, so the inherited form
 * building, prefilling, validation and event handling run unchanged against the address fields
 * instead of the customer profile fields.
 */
package com.taltavik.tastykhana.custom.views.account;

import android.content.Context;
import android.util.AttributeSet;

import com.taltavik.tastykhana.data.models.configuration.FormConfiguration;
import com.taltavik.tastykhana.utils.ConfigurationStore;

public class AddressFormView extends UserFormView {
       public AddressFormView(Context context) {
              super(context);
       }

       public AddressFormView(Context context, AttributeSet attrs) {
              super(context, attrs);
       }

       public AddressFormView(Context context, AttributeSet attrs, int defStyleAttr) {
              super(context, attrs, defStyleAttr);
       }

       public AddressFormView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
              super(context, attrs, defStyleAttr, defStyleRes);
       }

       @Override
       protected FormConfiguration getFormConfig() {
              FormConfiguration conf = null;
              if(ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getApiConfiguration() != null){
                     conf = ConfigurationStore.getConfiguration().getApiConfiguration().getCustomerAddressConfiguration();
              }
              return conf;
       }
}
