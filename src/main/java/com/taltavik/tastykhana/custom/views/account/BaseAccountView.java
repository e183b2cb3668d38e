package com.taltavik.tastykhana.custom.views.account;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.MobileCodeCallback;
import com.taltavik.tastykhana.custom.views.FormElementEditText;
import com.taltavik.tastykhana.data.models.CustomerError;
import com.taltavik.tastykhana.data.models.MobileCountryCode;
import com.taltavik.tastykhana.data.models.configuration.FormConfiguration;
import com.taltavik.tastykhana.data.models.configuration.FormElement;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.fragments.pickers.MobileCodePicker;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.MobileCodeUtils;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A base class for views that show the customer data
 */
public abstract class BaseAccountView extends LinearLayout {
    public BaseAccountView(Context context) {
        super(context);
    }

    public BaseAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public BaseAccountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public BaseAccountView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Inflate fields for parent, depending on the values map passed
     *
     * @param parent
     *         A viewgroup that always exists as a child somewhere along the view hierarchy
     * @param clearPreviousViews
     *         Whether the existing children of parent are removed first
     */
    @SuppressLint("NewApi")
    protected void buildUserDataForm(ViewGroup parent, FormConfiguration formConfiguration, Map<String, String> values, Bundle savedInstanceState, boolean clearPreviousViews) {
        //remove any additional views, and rebuild the form
        if (formConfiguration != null) {
            if (clearPreviousViews) {
                parent.removeAllViews();
            }

            List<FormElement> formElements = formConfiguration.getFormElements();
            // Assumes getFormElements() is not null; a configuration with a null list throws here.
            for (final FormElement element : formElements) {
                // The country code gets no field of its own; buildPhoneView puts it on the same
                // line as the number, so it is skipped here to avoid a duplicate.
                if (element.getFieldName().equalsIgnoreCase("mobile_country_code")) {
                    //we'll do the mobile code within mobile number
                    continue;
                } else if (element.getFieldName().equalsIgnoreCase("mobile_number")) {
                    // The phone line is added even when there is no saved state or values; its
                    // fields then hold the device country code and an empty number.
                    View layout = buildPhoneView(element, parent, values, savedInstanceState, parent.getContext());

                    parent.addView(layout);
                    continue;
                }

                FormElementEditText editText = buildEditText(element, parent, values, parent.getContext());
                // buildEditText returns null for picker fields, so those elements add no view
                // here.
                if (editText != null) {
                    if (savedInstanceState != null) {
                        // Saved state replaces the value set from values; a missing key gives null
                        // text.
                        editText.setText(savedInstanceState.getString(editText.getFieldName()));
                    }
                    // The id comes from the field name, so each field keeps the same id across
                    // rebuilds; two elements with the same name would share an id.
                    editText.setId(Utils.generateLocalViewId(editText.getFieldName()));
                    parent.addView(editText);
                }
            }
        }
    }

    /**
     * Build the phone view with a mobile country pickerType
     */
    private static View buildPhoneView(final FormElement element, ViewGroup parent, Map<String, String> values, Bundle savedInstanceState, final Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.phone_line, parent, false);
        final FormElementEditText mobileCountryCode = (FormElementEditText) layout.findViewById(R.id.mobileCountryCode);
        mobileCountryCode.setFieldName("mobile_country_code");
        String countryCode = null;
        if (savedInstanceState != null && savedInstanceState.containsKey("mobile_country_code")) {
            countryCode = savedInstanceState.getString("mobile_country_code");
        } else if (values != null) {
            countryCode = values.get("mobile_country_code");
        }
        if (TextUtils.isEmpty(countryCode)) {
            mobileCountryCode.setText("+" + MobileCodeUtils.getMobileCodeForCountry(SharedPreferencesData.getCountryCode()));

        } else {
            mobileCountryCode.setText(countryCode);
        }
        mobileCountryCode.setErrorTextView((TextView) layout.findViewById(R.id.mobileErrorView));
        mobileCountryCode.setErrorBkgResource(R.drawable.edit_text_phone_error_bkg);
        mobileCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read only on click, so the editable flag applies as the configuration stands at
                // that moment; if no configuration is loaded by then, this line throws.
                if (ConfigurationStore.getConfiguration().getApiConfiguration().isMobileCountryCodeEditable()) {
                    Dialog dialog = MobileCodePicker.getDialog(context, new MobileCodeCallback() {
                        @Override
                        public void onCodeSelected(MobileCountryCode code) {
                            mobileCountryCode.setText("+" + code.getMobileCode());
                        }
                    });
                    dialog.show();
                }
            }
        });

        FormElementEditText phoneNumber = (FormElementEditText) layout.findViewById(R.id.editText);
        phoneNumber.setShouldKeepSpaceForHintAlways(true);
        // Lines the number's hint up with the country code's left padding.
        phoneNumber.setHintLeftPadding(mobileCountryCode.getPaddingLeft());
        phoneNumber.setDrawAtStartOfParent(true);
        phoneNumber.setErrorTextView((TextView) layout.findViewById(R.id.errorView));
        phoneNumber.setErrorBkgResource(R.drawable.edit_text_phone_error_bkg);
        phoneNumber.format(element);
        // The id is set before the text so the field has its final id when it is filled.
        phoneNumber.setId(Utils.generateLocalViewId(element.getFieldName()));
        if (savedInstanceState != null && savedInstanceState.containsKey("mobile_number")) {
            phoneNumber.setText(savedInstanceState.getString("mobile_number"));
        } else if (values != null) {
            phoneNumber.setText(values.get("mobile_number"));
        }
        return layout;
    }

    protected FormElementEditText inflateEditText(FormElement element, Context context, ViewGroup parent) {
        return (FormElementEditText) LayoutInflater.from(context).inflate(R.layout.edit_text_form_element, parent, false);
    }

    protected FormElementEditText buildEditText(FormElement element, ViewGroup parent, Map<String, String> values, Context context) {
        // Elements whose picker type matches any PICKER_FIELDS entry, ignoring case, get no text
        // field; the caller skips the null.
        for (String identifier : FormElement.PICKER_FIELDS) {
            if (identifier.equalsIgnoreCase(element.getPickerType())) {
                return null;
            }
        }
        FormElementEditText editText = inflateEditText(element, context, parent);

        editText.setShouldKeepSpaceForHintAlways(true);

        editText.format(element);
        // A null values map leaves the field empty; a key that is absent sets null text.
        if (values != null) {
            editText.setText(values.get(editText.getFieldName()));
        }
        return editText;
    }

    public boolean areInputsValid(){
        return validateInputs(this, true);
    }

    /**
     * Check to see if all the inputs are valid
     *
     * @param viewGroup
     *         The viewgroup to validate through
     * @return true if all inputs are valid, false otherwise. Also this iterates through all the inputs to place focus on the first view
     * that does not have a valid input
     */
    public static boolean validateInputs(ViewGroup viewGroup) {
        return validateInputs(viewGroup, true);
    }

    /**
     * isInitiallyValid carries the result so far through the recursion, so only the first invalid
     * field, in tree order, gets focus and the scroll.
     */
    private static boolean validateInputs(ViewGroup viewGroup, boolean isInitiallyValid) {
        boolean isValid = isInitiallyValid;
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);

                //if a child of this is invisible, we don't need to validate it..the app does not let the user enter into
                //this field because it is invisible. so just continue on
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                if (child instanceof ViewGroup) {
                    // The recursion runs first so nested fields are still checked, and their
                    // errors shown, after an earlier failure.
                    isValid = (validateInputs((ViewGroup) child, isValid) && isValid);
                } else if (child instanceof ValidatedObject) {
                    boolean valid = ((ValidatedObject) child).isValid();
                    if (isValid && !valid) {
                        //just focus on the first invalid field
                        child.requestFocus();
                        scrollToView(child);
                    }
                    isValid = (valid && isValid);
                }
            }
        } else {
            // A null group counts as invalid.
            isValid = false;
        }
        return isValid;
    }

    public static void setErrorMessages(ViewGroup viewGroup, ArrayList<CustomerError> errors){
        setErrorMessages(viewGroup, errors, false);
    }

    /**
     * Goes through each of viewGroup's children and sets the error messages as passed. On the first edittext with an error message set, it
     * requests focus, so that the user is presented with a focused edittext with an error to be fixed
     * @param viewGroup
     * The view group
     * @param errors
     * The list of errors received from the server
     * @param isFocusRequested
     * If focus is already requested on one of the fields. In that case, don't set focus to this field
     */
    private static void setErrorMessages(ViewGroup viewGroup, ArrayList<CustomerError> errors, boolean isFocusRequested) {
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof ViewGroup) {
                    setErrorMessages((ViewGroup) child, errors, isFocusRequested);
                } else if (child instanceof FormElementEditText){
                    // Field names are matched ignoring case; a field named in several errors gets
                    // the last message, and focus only from the first.
                    for(CustomerError error : errors){
                        FormElementEditText item = (FormElementEditText) child;
                        if(item.getFieldName().equalsIgnoreCase(error.getFieldName())){
                            isFocusRequested = setEditTextError(item, error, isFocusRequested);
                        }
                    }
                }
            }
        }
    }

    /**
     * GONE fields get no error and do not use up the focus; the result is the updated focus flag
     * for the caller to pass on.
     */
    public static boolean setEditTextError(FormElementEditText item, CustomerError error, boolean isFocusRequested) {
        if(item.getVisibility() != View.GONE){
            item.setCustomError(error.getErrorMessage());
            if(!isFocusRequested){
                item.requestFocus();
            }
            isFocusRequested = true;
        }
        return isFocusRequested;
    }

    /**
     * Adds each parent's top to the view's top until a ScrollView or ListView is reached, then
     * scrolls that container to the sum. If neither is found, nothing scrolls.
     */
    private static void scrollToView(View view) {
        ViewParent parent = view.getParent();
        int scrollValue = view.getTop();
        while (parent instanceof ViewGroup) {
            if (parent instanceof ScrollView) {
                View scroll = (View) parent;
                scroll.scrollTo(0, scrollValue);
                break;
            } else if (parent instanceof ListView) {
                ListView list = (ListView) parent;
                list.scrollTo(0, scrollValue);
                break;
            } else {
                scrollValue += ((ViewGroup) parent).getTop();
                parent = parent.getParent();
            }

        }
    }

    /**
     * Set the values from this user customer onto the views that are child of the viewGroup passed
     *
     * @param viewGroup The parent viewgroup
     * @param customer The map comtaining the key-value pairs
     */
    public static void setValues(ViewGroup viewGroup, Map<String, String> customer) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                setValues((ViewGroup) child, customer);
            } else if (child instanceof FormElementEditText) {
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                FormElementEditText element = (FormElementEditText) child;

                // A null map clears every field; a key missing from the map sets null text.
                String value = (customer == null) ? "" : customer.get(element.getFieldName());
                // An empty country code is filled with the stored country's code, so the phone
                // line is never left blank.
                if(element.getFieldName().equalsIgnoreCase("mobile_country_code") && TextUtils.isEmpty(value)){
                    value = "+" + MobileCodeUtils.getMobileCodeForCountry(SharedPreferencesData.getCountryCode());
                }
                element.setText(value);
            }
        }
    }

    /**
     * Set the values from this user customer onto the views that are child of the viewGroup passed
     *
     * @param viewGroup The parent viewgroup
     * @param data The bundle comtaining the key-value pairs
     */
    public static void setValues(ViewGroup viewGroup, Bundle data) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                setValues((ViewGroup) child, data);
            } else if (child instanceof FormElementEditText) {
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                FormElementEditText element = (FormElementEditText) child;


                // Same rules as the map version, reading from a Bundle; used when restoring saved
                // state.
                String value = (data == null) ? "" : data.getString(element.getFieldName());
                if(element.getFieldName().equalsIgnoreCase("mobile_country_code") && TextUtils.isEmpty(value)){
                    value = "+" + MobileCodeUtils.getMobileCodeForCountry(SharedPreferencesData.getCountryCode());
                }
                element.setText(value);
            }
        }
    }

    /**
     * See whether the inputs changed in the viewgroup passed, or not
     *
     * @param viewGroup
     *         The viewgroup to iterate through child views and check for input change
     * @return true if the inputs have changed, false otherwise
     */
    protected static boolean didInputsChange(ViewGroup viewGroup, TreeMap<String, String> customer) {
        boolean changed = false;
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof ViewGroup) {
                    // A nested group's result replaces changed; the break below makes a change
                    // found there final.
                    changed = didInputsChange((ViewGroup) child, customer);
                } else if (child instanceof FormElementEditText) {
                    if (child.getVisibility() == View.GONE) {
                        continue;
                    }
                    String textInEditText = ((FormElementEditText) child).getText().toString();
                    String textFromServer = customer.get(((FormElementEditText) child).getFieldName());
                    // A field missing from customer gives null, which never matches, so the field
                    // counts as changed.
                    if (!textInEditText.equalsIgnoreCase(textFromServer)) {
                        changed = true;
                    } else {
                        changed = false;
                    }
                }
                if (changed) {
                    break;
                }
            }
        }
        return changed;
    }

    /**
     * Add the fieldname and value to params
     *
     * @param fieldName
     *         The field name
     * @param value
     *         The value,
     * @param params
     *         The map to add to
     */
    protected void addFieldToMap(String fieldName, String value, Map<String, String> params) {
        params.put(fieldName, value);
    }

    /**
     * Get the field value from the view passed and add it to params
     *
     * @param view
     *         The views from where we are going to parse
     * @param params
     *         the map to add values to
     */
    protected void addFieldValue(View view, Map<String, String> params) {
        if (view instanceof FormElementEditText) {
            FormElementEditText editText = (FormElementEditText) view;
            String key = editText.getFieldName();
            String value = editText.getText().toString();
            addFieldToMap(key, value, params);
        }
    }

    /**
     * Add the data form viewGroup to the Map
     *
     * @param viewGroup
     *         The viewgroup to read the data from
     * @param params
     *         The TreeMap to addd the data to
     */
    protected TreeMap<String, String> addDataToMap(ViewGroup viewGroup, TreeMap<String, String> params) {
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof ViewGroup) {
                    //nested views, delve in
                    params = addDataToMap((ViewGroup) child, params);
                } else {
                    // addFieldValue ignores anything that is not a FormElementEditText, so labels
                    // and other views add nothing.
                    addFieldValue(child, params);
                }
            }
        }
        return params;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);
        ss.bundle = new Bundle();
        // Field values go into a Bundle keyed by field name, so restoring matches fields by name,
        // not by view id.
        saveAllFields(this, ss.bundle);
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState here; any other Parcelable throws a
        // ClassCastException.
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        setValues(this, ss.bundle);
    }

    /**
     * A group that is not VISIBLE is skipped with all its children, so hidden sections are not
     * saved. Visible GONE fields inside a visible group are still saved.
     */
    public static void saveAllFields(ViewGroup viewGroup, Bundle outState) {
        if (viewGroup != null && viewGroup.getVisibility() == VISIBLE) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View view = viewGroup.getChildAt(i);
                if (view instanceof ViewGroup) {
                    saveAllFields((ViewGroup) view, outState);
                } else if (view instanceof FormElementEditText) {
                    outState.putString(((FormElementEditText) view).getFieldName(), ((FormElementEditText) view).getText().toString());
                }
            }
        }
    }

    public static void saveAllFields(ViewGroup viewGroup, HashMap<String, String> outState) {
        if (viewGroup != null && viewGroup.getVisibility() == VISIBLE) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View view = viewGroup.getChildAt(i);
                if (view instanceof ViewGroup) {
                    saveAllFields((ViewGroup) view, outState);
                } else if (view instanceof FormElementEditText) {
                    outState.put(((FormElementEditText) view).getFieldName(), ((FormElementEditText) view).getText().toString());
                }
            }
        }
    }

    /**
     * Keeps the view's base state together with the Bundle of field values.
     */
    static class SavedState extends BaseSavedState {
        Bundle bundle;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads in the same order writeToParcel writes: the base state first, then the Bundle.
            this.bundle = in.readBundle();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBundle(bundle);
        }

        @Override
        public String toString() {
            return "BaseAccountView.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this));
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public interface ValidatedObject {
        boolean isValid();
    }
}
