/*
 * Builds a vertical form from a form configuration and fills it from stored customer data, using
 * the logged-in customer when there is one and guest data otherwise. The view registers with the
 * default EventBus. It refills its fields on authentication events and on detach, unless fixed
 * values were supplied through setValues. Those values also serve as the baseline for deciding
 * whether a save is needed.
 */
package com.taltavik.tastykhana.custom.views.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.AuthenticationEvent;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.data.models.configuration.FormConfiguration;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

public class UserFormView extends BaseAccountView {

    /**
     * Set once explicit values are supplied. From then on, checkState no longer overwrites the
     * fields from the store.
     */
    private boolean mHasCustomCustomer;
    private TreeMap<String, String> mCustomer;

    public UserFormView(Context context) {
        super(context);
        init();
    }

    public UserFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public UserFormView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * The customer is loaded before the form is built, so the new fields are prefilled. Because
     * getFormConfig may be overridden, subclasses choose the fields during construction.
     */
    @SuppressLint("NewApi")
    private void init() {
        updateCustomerObject();
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.white_bkg_bordered);
        FormConfiguration conf = getFormConfig();
        buildUserDataForm(this, conf, mCustomer, null, false);
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        checkState();
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    public void onEvent(AuthenticationEvent event){
        checkState();
    }

    /**
     * Logged-in data takes precedence over guest data. With neither, the customer stays null and
     * the fields are emptied, except the mobile country code, which gets the default code.
     */
    private void updateCustomerObject(){
        mCustomer = null;
        if(ConfigurationStore.isUserLoggedIn()){
            mCustomer = ConfigurationStore.getCustomerData();
        } else if(ConfigurationStore.getGuestCustomerData() != null){
            mCustomer = ConfigurationStore.getGuestCustomerData();
        }
    }

    public void checkState(){
        if(!mHasCustomCustomer){
            updateCustomerObject();
            setValues(this, mCustomer);
        }
    }

    public void showKeyboard(){
        requestFocus();
        Utils.showKeyboard(getContext(), ((FoodPandaActivity)getContext()).getCurrentFocus());
    }

    /**
     * Validation runs only when some field differs from the stored customer. An unchanged form
     * returns false without marking or focusing any invalid field.
     */
    public boolean onSaveCustomerDataClicked(){
        return didInputsChange(this, mCustomer) && validateInputs(this);
    }

    protected FormConfiguration getFormConfig(){
        FormConfiguration conf = null;
        if(ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getApiConfiguration() != null){
            conf = ConfigurationStore.getConfiguration().getApiConfiguration().getCustomerConfiguration();
        }
        return conf;
    }

    public TreeMap<String, String> getParams(TreeMap<String, String> params){
        if(params == null){
            params = new TreeMap<>();
        }
        addDataToMap(this, params);
        return params;
    }

    public void setValues(TreeMap<String, String> values){
        if(values != null){
            mHasCustomCustomer = true;
            mCustomer = values;
            setValues(this, mCustomer);
        }
    }
}
