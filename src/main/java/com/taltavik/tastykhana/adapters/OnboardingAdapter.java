/*
 * Draws picker rows for items held by ItemsPickerAdapter. Each row shows the item's text and a
 * radio control, and the single item marked as loading shows a tinted progress spinner in place of
 * the radio. Country items also get an image. setLoadingItem chooses which item shows the spinner
 * and refreshes the list.
 */
package com.taltavik.tastykhana.adapters;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.images.FPImageView;
import com.taltavik.tastykhana.data.models.Country;

public class OnboardingAdapter<T> extends ItemsPickerAdapter<T> {
    private T mLoadingItem;
    public OnboardingAdapter() {
        // The cast selects the FilterListener constructor and passes no listener.
        super((Filter.FilterListener) null);

    }

    @Override
    protected View getNormalView(int position, View convertView, ViewGroup parent) {

        View result = convertView;
        if (result == null) {
            result = getInflater(parent.getContext()).inflate(R.layout.countries_picker_line, parent, false);
            ProgressBar p = (ProgressBar)result.findViewById(R.id.progress);
            // The spinner is tinted only when the row is first inflated; recycled rows keep that
            // tint.
            p.getIndeterminateDrawable().setColorFilter(parent.getContext().getResources().getColor(R.color.onboarding_radio_selected), PorterDuff.Mode.SRC_ATOP);
        }

        T item = getItem(position);
        if (item != null) {
            // The loading row is matched with equals here, while setLoadingItem compares
            // references.
            if (item.equals(mLoadingItem)){
                result.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                result.findViewById(R.id.radio).setVisibility(View.GONE);
            }

            else{
                result.findViewById(R.id.radio).setVisibility(View.VISIBLE);
                result.findViewById(R.id.progress).setVisibility(View.GONE);
            }

            ((TextView)result.findViewById(R.id.text)).setText(item.toString());
            ((TextView)result.findViewById(R.id.text)).setTag("Picker : " + item.toString());

            FPImageView image = (FPImageView)result.findViewById(R.id.image);
            if (item instanceof Country) {
                image.setVisibility(View.VISIBLE);
                String imageUrl = ((Country) item).getImageUrl();

                image.loadUrl(imageUrl);
            }
            else {
                image.setVisibility(View.GONE);
            }
        }

        return result;
    }

    public void setLoadingItem(T item) {
        // Refreshes only when a different object is set; setting null leaves no row with the
        // spinner.
        if (mLoadingItem != item) {
            mLoadingItem = item;
            notifyDataSetChanged();
        }
    }
}
