/*
 * Holds a help page filled only by Gson, since it has no setters and no Parcelable support; each
 * field stays null when the JSON lacks its key.
 */
package com.taltavik.tastykhana.data.models;

import com.google.gson.annotations.SerializedName;

/**
 * A help page from /cms: its code (e.g. "terms-and-conditions.htm"), title and HTML content.
 */
public class HelpPage {
    @SerializedName("code")
    private String mCode;

    @SerializedName("name")
    private String mName;

    @SerializedName("content")
    private String mContent;

    public HelpPage() {
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public String getContent() {
        return mContent;
    }
}
