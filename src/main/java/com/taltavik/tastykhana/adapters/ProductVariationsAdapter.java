/*
 * Draws each product variation in the picker as a row showing its text and its discounted price,
 * inflating product_variation_list_item only when no recycled row is given.
 */
package com.taltavik.tastykhana.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.data.models.vendors.ProductVariation;

public class ProductVariationsAdapter extends ItemsPickerAdapter<ProductVariation> {
    public ProductVariationsAdapter(Filter.FilterListener listener) {
        super(listener);
    }

    @Override
    protected View getNormalView(int position, View convertView, ViewGroup parent) {
        View result = convertView;

        if (result == null) {
            result = getInflater(parent.getContext()).inflate(R.layout.product_variation_list_item, parent, false);
        }

        final ProductVariation item = getItem(position);
        // Fill the view
        if (item != null) {
            ((TextView)result.findViewById(R.id.text)).setText(item.toString());
            ((TextView)result.findViewById(R.id.priceTextView)).setText(item.getDiscountPriceFormatted());
        }

        return result;
    }
}
