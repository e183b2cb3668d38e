/*
 * Holds a key and value pair filled only by Gson, with getters and no setters; both fields are
 * null when their keys are missing from the JSON.
 */
package com.taltavik.tastykhana.data.models;

import com.google.gson.annotations.SerializedName;

/**
 * One server translation: a string key and its text in the requested language.
 */
public class TranslationItem {
    @SerializedName("key")
    private String mKey;

    @SerializedName("value")
    private String mValue;

    public TranslationItem() {
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
