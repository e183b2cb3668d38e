/*
 * List adapter that shows one row per help page, using the page's name as the row text.
 */
package com.taltavik.tastykhana.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.data.models.HelpPage;

import java.util.ArrayList;

/**
 * Lists help pages by name.
 */
public class CMSAdapter extends BaseAdapter {

    /**
     * Null until setListItems is called, which getCount treats as an empty list.
     */
    private ArrayList<HelpPage> mHelpPages;

    /**
     * Replaces the pages and redraws the list.
     */
    public void setListItems(ArrayList<HelpPage> helpPages) {
        // The list is kept, not copied, so later changes to it show only after another notify.
        mHelpPages = helpPages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mHelpPages != null ? mHelpPages.size() : 0;
    }

    @Override
    public HelpPage getItem(int position) {
        // Valid only for positions below getCount; with no list set it throws.
        return mHelpPages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a page when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The layout's root is cast to TextView below, so it must be a single TextView.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_simple_text, parent, false);
        }
        ((TextView) view).setText(getItem(position).getName());
        return view;
    }
}
