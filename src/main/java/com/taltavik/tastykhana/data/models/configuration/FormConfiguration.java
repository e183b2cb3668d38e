/*
 * Holds one server-defined form: an ordered list of FormElement field definitions plus a list
 * template string. Gson reads them from form_elements and list_template, and the class is a
 * Parcelable so it can travel inside ApiConfiguration.
 */
package com.taltavik.tastykhana.data.models.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FormConfiguration implements Parcelable {

    @SerializedName("list_template")
    private String mListTemplate;
    
    @SerializedName("form_elements")
    private ArrayList<FormElement> mFormElements;
    
    public String getListTemplate() {
        return mListTemplate;
    }

    public void setListTemplate(String listTemplate) {
        this.mListTemplate = listTemplate;
    }
    
    public void setFormElements(ArrayList<FormElement> formElements) {
        this.mFormElements = formElements;
    }


    public ArrayList<FormElement> getFormElements() {
        return mFormElements;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The element list is written first and the template second, and the Parcel constructor
        // must read them in that order.
        dest.writeList(this.mFormElements);
        dest.writeString(this.mListTemplate);
    }

    public FormConfiguration(Parcel in) {
        // FormElement's class loader lets readArrayList resolve each element's CREATOR; a list
        // written as null reads back as null.
        this.mFormElements = in.readArrayList(FormElement.class.getClassLoader());
        this.mListTemplate = in.readString();
    }

    public static final Parcelable.Creator<FormConfiguration> CREATOR = new Parcelable.Creator<FormConfiguration>() {
        public FormConfiguration createFromParcel(Parcel source) {
            return new FormConfiguration(source);
        }

        public FormConfiguration[] newArray(int size) {
            return new FormConfiguration[size];
        }
    };
}
