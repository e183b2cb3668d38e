/*
 * Shows the product's variations in a single-choice list and keeps track of which one is current
 * across recreation: saved state wins over the creation arguments, and onSaveInstanceState writes
 * that same key back. The list is filled from the arguments in onCreateView, and the current
 * variation is checked at the position the adapter reports for it. A tap first updates the field
 * and then calls the parent pager's onVariationSelected.
 */
package com.taltavik.tastykhana.fragments.pickers.restaurant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.ProductVariationsAdapter;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.vendors.ProductVariation;

import java.util.ArrayList;

/**
 * First page of the topping pager: the product's variations with the current one checked. A tap
 * hands the variation to the pager, which moves on.
 */
public class VariationPickerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Argument keys; BUNDLE_CURRENT_VARIATION is also the saved-state key.
     */
    private static final String BUNDLE_VARIATIONS = "variations";
    private static final String BUNDLE_CURRENT_VARIATION = "current_variation";
    private static final String BUNDLE_HAS_PREVIOUS = "has_previous";
    private static final String BUNDLE_HAS_NEXT = "has_next";

    /**
     * The variation checked in the list; it changes on each tap.
     */
    private ProductVariation mCurrentVariation;
    private ProductVariationsAdapter mAdapter;

    public static VariationPickerFragment getInstance(ArrayList<ProductVariation> variations, ProductVariation current,
            boolean hasPrevious, boolean hasNext) {
        VariationPickerFragment fragment = new VariationPickerFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(BUNDLE_VARIATIONS, variations);
        args.putParcelable(BUNDLE_CURRENT_VARIATION, current);
        args.putBoolean(BUNDLE_HAS_PREVIOUS, hasPrevious);
        args.putBoolean(BUNDLE_HAS_NEXT, hasNext);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the saved state holds the last tapped variation, which the arguments
        // never get.
        Bundle source = savedInstanceState != null ? savedInstanceState : getArguments();
        mCurrentVariation = source.getParcelable(BUNDLE_CURRENT_VARIATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topping_picker_page, container, false);
        ((FoodPandaTextView) view.findViewById(R.id.pickerTitle)).setCustomText(R.string.NEXTGEN_VARIATION);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        mAdapter = new ProductVariationsAdapter(null);
        ArrayList<ProductVariation> variations = getArguments().getParcelableArrayList(BUNDLE_VARIATIONS);
        mAdapter.setList(variations);
        // Single-choice mode lets the list move the check to a tapped row by itself.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        // A negative position means the current variation is not in the list, and then no row is
        // checked.
        int position = mAdapter.getRealPosition(mCurrentVariation);
        if (position >= 0) {
            listView.setItemChecked(position, true);
        }
        ToppingPagerPickerFragment.setPageNavigation(this, view, getArguments().getBoolean(BUNDLE_HAS_PREVIOUS),
                getArguments().getBoolean(BUNDLE_HAS_NEXT));
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so a recreated page checks the last tapped variation and not the one it was created
        // with.
        outState.putParcelable(BUNDLE_CURRENT_VARIATION, mCurrentVariation);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProductVariation variation = mAdapter.getItem(position);
        // A null item is ignored and nothing is reported.
        if (variation != null) {
            // Set before the pager is told, so state saved during the pager's reaction already has
            // the new variation.
            mCurrentVariation = variation;
            Fragment pager = getParentFragment();
            if (pager instanceof ToppingPagerPickerFragment) {
                ((ToppingPagerPickerFragment) pager).onVariationSelected(variation);
            }
        }
    }
}
