/*
 * Base for adapters that show past orders from a list shared with the reorder screen. It provides
 * count, item and id from that list, fades a vendor title when the vendor cannot take the order,
 * and loads logos when an image view exists. Subclasses only build the rows.
 */
package com.taltavik.tastykhana.adapters;

import android.widget.BaseAdapter;

import com.taltavik.tastykhana.custom.images.FPImageView;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.Reorder3;
import com.taltavik.tastykhana.data.models.reorder.VendorReorder;

import java.util.ArrayList;

/**
 * Base of the reorder tab adapters: one row per past order of the shared list.
 */
public abstract class ReorderItemAdapter extends BaseAdapter {

    /**
     * Alpha of an unavailable vendor's title; an available one is drawn at 1.
     */
    private static final float UNAVAILABLE_ALPHA = 0.4f;

    /**
     * Shared with the caller; null counts as empty.
     */
    protected ArrayList<Reorder3> mReorders;

    /**
     * The list is kept, not copied: the reorder screen appends its pages to it and sets it again.
     */
    public void setReorders(ArrayList<Reorder3> reorders) {
        mReorders = reorders;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mReorders != null ? mReorders.size() : 0;
    }

    @Override
    public Reorder3 getItem(int position) {
        return mReorders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Unlike the other adapters, the id comes from the order itself, so it stays the same as
        // pages are appended.
        return getItem(position).getId();
    }

    /**
     * Fades the vendor title of an order that cannot be made now: the vendor is closed or the
     * server sent a message about it.
     */
    protected void checkAvailabilityAndToggleWarnings(VendorReorder vendor, FoodPandaTextView title) {
        // Example: an open vendor with an error message from the server is still shown as
        // unavailable; it needs both conditions to be available.
        boolean isAvailable = vendor.isAvailable() && vendor.getErrorMessage() == null;
        title.setEnabled(isAvailable);
        title.setAlpha(isAvailable ? 1f : UNAVAILABLE_ALPHA);
    }

    protected static void loadImage(FPImageView imageView, String url) {
        // Rows whose layout has no image view are skipped instead of failing.
        if (imageView != null) {
            imageView.loadUrl(url);
        }
    }
}
