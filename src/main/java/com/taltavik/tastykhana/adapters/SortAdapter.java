/*
 * Shows sort option keys in a spinner. Each key serves as the item and as its id, and its row is
 * one text view whose translated label comes from the key used as a string resource.
 */
package com.taltavik.tastykhana.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;

/**
 * Spinner adapter over the sort options; each key is the string resource of its translated label
 * and the position is the index in the array. The drop-down rows are the same as the shown row.
 */
public class SortAdapter extends BaseAdapter {

    private final Context mContext;
    private final int[] mSortKeys;

    public SortAdapter(Context context, int[] sortKeys) {
        mContext = context;
        mSortKeys = sortKeys;
    }

    @Override
    public int getCount() {
        // A null array counts as an empty list, so no row is requested for it.
        return mSortKeys != null ? mSortKeys.length : 0;
    }

    @Override
    public Integer getItem(int position) {
        return mSortKeys[position];
    }

    @Override
    public long getItemId(int position) {
        // The key doubles as the id, so two equal keys would share one id.
        return mSortKeys[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FoodPandaTextView view = (FoodPandaTextView) convertView;
        if (view == null) {
            // Inflates with the context given at construction, not the parent's. The root of
            // adapter_simple_text must be a FoodPandaTextView for the cast.
            view = (FoodPandaTextView) LayoutInflater.from(mContext).inflate(R.layout.adapter_simple_text, parent, false);
        }
        view.setCustomText(mSortKeys[position]);
        return view;
    }
}
