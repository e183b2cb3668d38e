/*
 * Describes one input field of a server-configured form: its field name, label, validation and
 * keyboard settings, picker type, default value and whether it is required. Instances come from
 * Gson, from the Parcel constructor, or from the three-argument constructor, which sets only
 * label, validation and keyboard type. The static getElementForType reads the global
 * ConfigurationStore and searches the customer address form for the element whose picker type
 * matches.
 */
package com.taltavik.tastykhana.data.models.configuration;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.utils.ConfigurationStore;

import java.util.Locale;

public class FormElement implements Parcelable {

    @SerializedName("default_value")
    private String mDefaultValue;

    @SerializedName("field_name")
    private String mFieldName;

    @SerializedName("label")
    private String mLabel;

    @SerializedName("validation")
    private String mValidation;

    @SerializedName("keyboard_type")
    private String mKeybordType;

    @SerializedName("picker_type")
    private String mPickerType;

    @SerializedName("is_required")
    private boolean mIsRequired;

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public void setValidation(String validation) {
        this.mValidation = validation;
    }

    public void setKeybordType(String keybordType) {
        this.mKeybordType = keybordType;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public void setFieldName(String fieldName) {
        this.mFieldName = fieldName;
    }

    public boolean getIsRequired() {
        return mIsRequired;
    }

    public void setIsRequired(boolean isRequired) {
        this.mIsRequired = isRequired;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.mDefaultValue = defaultValue;
    }

    public String getPickerType() {
        return mPickerType;
    }

    /**
     * The stored label keeps its original case; the uppercase form is produced on every read with
     * the locale built here, and writeToParcel writes the original.
     */
    public String getLabel() {
        return mLabel.toUpperCase(new Locale("en_US"));
    }

    public String getValidation() {
        return mValidation;
    }

    public String getKeybordType() {
        return mKeybordType;
    }

    /**
     * Builds an element outside the JSON path; field name, picker type and default value stay null
     * and mIsRequired stays false.
     */
    public FormElement(String lable, String validation, String keyboard) {
        mLabel = lable;
        mValidation = validation;
        mKeybordType = keyboard;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly; the required flag is written
     * as a byte 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mFieldName);
        dest.writeString(this.mLabel);
        dest.writeString(this.mValidation);
        dest.writeString(this.mKeybordType);
        dest.writeByte(this.mIsRequired ? (byte) 1 : (byte) 0);
        dest.writeString(this.mDefaultValue);
        dest.writeString(this.mPickerType);
    }

    public FormElement(Parcel in) {
        this.mFieldName = in.readString();
        this.mLabel = in.readString();
        this.mValidation = in.readString();
        this.mKeybordType = in.readString();
        this.mIsRequired = in.readByte() == 1;
        this.mDefaultValue = in.readString();
        this.mPickerType = in.readString();
    }

    public static final Parcelable.Creator<FormElement> CREATOR = new Parcelable.Creator<FormElement>() {
        public FormElement createFromParcel(Parcel source) {
            return new FormElement(source);
        }

        public FormElement[] newArray(int size) {
            return new FormElement[size];
        }

    };

    public static final String FIELD_NAME_CITY = "city";
    public static final String FIELD_NAME_AREAS = "area";
    public static final String FIELD_NAME_DISTRICT = "district";
    public static final String FIELD_NAME_STREET_NAME = "address";
    /**
     * Gathers the four field-name constants into one array.
     */
    public static final String[] PICKER_FIELDS = {FIELD_NAME_CITY, FIELD_NAME_AREAS,
        FIELD_NAME_STREET_NAME, FIELD_NAME_DISTRICT};

    /**
     * Returns null when the configuration, its API configuration, the address form or its element
     * list is missing. The match uses TextUtils.equals on the picker type, so a null type matches
     * an element whose picker type is null. The loop never stops early, so the last match wins:
     * with two elements of picker type x, the second one is returned.
     */
    public static FormElement getElementForType(String type) {
        FormElement returnElement = null;
        if (ConfigurationStore.getConfiguration() != null
            && ConfigurationStore.getConfiguration().getApiConfiguration() != null
            && ConfigurationStore.getConfiguration().getApiConfiguration()
                .getCustomerAddressConfiguration() != null) {
            FormConfiguration conf = ConfigurationStore.getConfiguration().getApiConfiguration()
                .getCustomerAddressConfiguration();
            if (conf.getFormElements() != null) {
                for (FormElement element : conf.getFormElements()) {
                    if (TextUtils.equals(type, element.mPickerType)) {
                        returnElement = element;
                    }
                }
            }
        }
        return returnElement;
    }
}
