/*
 * List adapter that shows mobile codes in single-choice rows, using each code's toString as the
 * text and the list index as position and id.
 */
package com.taltavik.tastykhana.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltavik.tastykhana.data.models.MobileCountryCode;

import java.util.List;

/**
 * Single-choice rows of mobile codes (country name and dialling code); the position is the index
 * in the given list.
 */
public class MobileCodeAdapter extends BaseAdapter {

    /**
     * Kept as given and must not be null, since getCount reads its size.
     */
    private final List<MobileCountryCode> mCodes;

    public MobileCodeAdapter(List<MobileCountryCode> codes) {
        mCodes = codes;
    }

    @Override
    public int getCount() {
        return mCodes.size();
    }

    @Override
    public MobileCountryCode getItem(int position) {
        // Only positions below getCount are valid.
        return mCodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The platform single-choice row shows a check mark that follows the ListView's choice
            // mode; the row text is the code's toString.
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_single_choice,
                    parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).toString());
        return view;
    }
}
