/*
 * Shows one past order per row: its date, the first vendor's name with availability warnings, up
 * to two product lines with quantities, and one image. Views are looked up once per inflated row
 * and kept in a ViewHolder stored as the row's tag. The order list mReorders and the helpers
 * checkAvailabilityAndToggleWarnings and loadImage come from ReorderItemAdapter.
 */
package com.taltavik.tastykhana.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.images.FPImageView;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.Reorder3;
import com.taltavik.tastykhana.data.models.reorder.ProductReorder;
import com.taltavik.tastykhana.data.models.reorder.VendorReorder;

import java.util.ArrayList;

public class ReorderDishAdapter extends ReorderItemAdapter {
    /**
     * Quantity shown for a product that has no variation.
     */
    private static final int NO_QUANTITY = 1;

    private class ViewHolder {
        FPImageView mImageViewDish;
        FoodPandaTextView mTextViewDate;
        FoodPandaTextView mTextViewVendorTitle;
        FoodPandaTextView mTextViewDish0;
        FoodPandaTextView mTextViewDish1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row gets its holder built and tagged, and a recycled row reuses the holder from
        // its tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_reorder_dish, null);
            holder.mTextViewDate = (FoodPandaTextView) convertView.findViewById(R.id.textViewDate);
            holder.mTextViewVendorTitle = (FoodPandaTextView) convertView.findViewById(R.id.textViewVendorTitle);
            holder.mImageViewDish = (FPImageView) convertView.findViewById(R.id.imageViewDish);
            holder.mTextViewDish0 = (FoodPandaTextView) convertView.findViewById(R.id.textViewDish0);
            holder.mTextViewDish1 = (FoodPandaTextView) convertView.findViewById(R.id.textViewDish1);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        VendorReorder vendor = null;

        Reorder3 reorder = mReorders.get(position);

        if (reorder != null) {
            holder.mTextViewDate.setText(reorder.getDate());
            // Only the first vendor of an order is displayed.
            if (reorder.getVendors() != null && !reorder.getVendors().isEmpty())
                vendor = reorder.getVendors().get(0);
        }

        // Rows whose order has no vendor skip the vendor, product and image binding.
        if (vendor != null) {
            checkAvailabilityAndToggleWarnings(vendor, holder.mTextViewVendorTitle);
            holder.mTextViewVendorTitle.setText(vendor.getName());
            loadProducts(vendor.getProducts(), holder, vendor);
        }

        return convertView;
    }

    private static void loadProducts(ArrayList<ProductReorder> products, ViewHolder holder, VendorReorder vendor) {
        ProductReorder firstProduct = null;
        ProductReorder secondProduct = null;

        String imageUrl = null;

        // A null list blanks both product lines; otherwise the first and second products fill
        // them, and the second line is blanked when there is only one product.
        if (products != null) {
            if (products.size() > 0)
                firstProduct = products.get(0);
            if (products.size() > 1)
                secondProduct = products.get(1);

            if (firstProduct != null) {
                imageUrl = firstProduct.getFilePath();
                holder.mTextViewDish0.setCustomText(R.string.NEXTGEN_REORDER_QUANTITY_AND_NAME, getQuantityFor(firstProduct), firstProduct.getTitle());
                if (secondProduct != null) {
                    // The image falls back in order: first product's path, then the second
                    // product's when the first is empty, then the vendor logo. With an empty first
                    // path and a set second path, the second product's image is used.
                    if (TextUtils.isEmpty(imageUrl))
                        imageUrl = secondProduct.getFilePath();
                    holder.mTextViewDish1.setCustomText(R.string.NEXTGEN_REORDER_QUANTITY_AND_NAME, getQuantityFor(secondProduct), secondProduct.getTitle());
                }
                else {
                    holder.mTextViewDish1.setText("");
                }
            }
        }
        else {
            holder.mTextViewDish0.setText("");
            holder.mTextViewDish1.setText("");
        }

        if (TextUtils.isEmpty(imageUrl)) {
            // Needs a non-null vendor; getView calls this method only inside its vendor check.
            imageUrl = vendor.getLogo();
        }

        loadImage(holder.mImageViewDish, imageUrl);

    }

    private static int getQuantityFor(ProductReorder product) {
        // Uses the variation's quantity when a variation is present, otherwise NO_QUANTITY, which
        // is 1.
        return (product.getProductVariation() != null) ? product.getProductVariation().getQuantity() : NO_QUANTITY;
    }
}
