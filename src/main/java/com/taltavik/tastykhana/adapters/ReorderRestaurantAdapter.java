/*
 * Builds the restaurants tab row for one past order: the date, and the name and logo of the
 * order's first vendor, faded by the base class when that vendor cannot take the order. Views are
 * looked up once per row and kept in a holder on the row.
 */
package com.taltavik.tastykhana.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.images.FPImageView;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.Reorder3;
import com.taltavik.tastykhana.data.models.reorder.VendorReorder;

/**
 * Reorder row of the restaurants tab: the logo and name of the order's first vendor and the date.
 */
public class ReorderRestaurantAdapter extends ReorderItemAdapter {

    /**
     * Holds the row's views so recycled rows do not look them up again.
     */
    private class ViewHolder {
        FPImageView mImageViewLogo;
        FoodPandaTextView mTextViewVendorTitle;
        FoodPandaTextView mTextViewDate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its views cached; a recycled row reuses the cached holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_reorder_restaurant, parent, false);
            holder = new ViewHolder();
            holder.mImageViewLogo = (FPImageView) convertView.findViewById(R.id.imageViewVendorLogo);
            holder.mTextViewVendorTitle = (FoodPandaTextView) convertView.findViewById(R.id.textViewVendorTitle);
            holder.mTextViewDate = (FoodPandaTextView) convertView.findViewById(R.id.textViewDate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Read from the shared list directly; the position comes from the list view and is below
        // getCount.
        Reorder3 reorder = mReorders.get(position);
        VendorReorder vendor = null;
        if (reorder != null) {
            holder.mTextViewDate.setText(reorder.getDate());
            // Only the first vendor is shown, even when the order has several; null or empty
            // vendors show none.
            if (reorder.getVendors() != null && !reorder.getVendors().isEmpty()) {
                vendor = reorder.getVendors().get(0);
            }
        }

        if (vendor != null) {
            // Run on every bind, since a recycled row may still carry the faded state of another
            // order.
            checkAvailabilityAndToggleWarnings(vendor, holder.mTextViewVendorTitle);
            holder.mTextViewVendorTitle.setText(vendor.getName());
            loadImage(holder.mImageViewLogo, vendor.getLogo());
        } else {
            // A recycled row would otherwise keep the previous order's name and logo.
            holder.mTextViewVendorTitle.setText("");
            loadImage(holder.mImageViewLogo, null);
        }
        return convertView;
    }
}
