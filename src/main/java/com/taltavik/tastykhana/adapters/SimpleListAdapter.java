/*
 * Supplies the normal item rows of a LocalEventsAdapter list. Each row is one TextView that is
 * inflated once and then reused, with its text set from the item's toString.
 */
package com.taltavik.tastykhana.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltavik.tastykhana.R;

import java.util.List;

/**
 * Event rows followed by one text row per item showing its toString (e.g. a menu or category
 * name).
 */
public class SimpleListAdapter<T> extends LocalEventsAdapter<T> {

    public SimpleListAdapter(List<T> items) {
        super(items);
    }

    @Override
    protected View getNormalView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The cast below needs the root of adapter_simple_text
        // to be a TextView.
        View result = convertView;
        if (result == null) {
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_simple_text, parent, false);
        }
        ((TextView) result).setText(getItem(position).toString());
        return result;
    }
}
