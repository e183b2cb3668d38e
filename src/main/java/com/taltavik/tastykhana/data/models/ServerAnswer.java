/*
 * Wraps one page of items of type T and the server's total, as mapped by Gson. getDataList returns
 * the live list itself, so callers that change it change the answer.
 */
package com.taltavik.tastykhana.data.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One page of a list reply: the items and how many the server holds in all, which drives the
 * loading of further pages.
 */
public class ServerAnswer<T> {
    /**
     * Never null: a reply without items leaves the empty list.
     */
    @SerializedName("items")
    private ArrayList<T> mDataList = new ArrayList<>();

    /**
     * 0 when the key is absent.
     */
    @SerializedName("available_count")
    private int mAvailableCount;

    public ServerAnswer() {
    }

    public ArrayList<T> getDataList() {
        return mDataList;
    }

    public int getAvailableCount() {
        return mAvailableCount;
    }
}
