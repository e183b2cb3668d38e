/*
 * Builds one page of the toppings pager as a flat row list: a header for each choice, followed by
 * that choice's options, drawn by an inner adapter. The page owns a working list of selected cart
 * choices for a single side, held in mOptionType. That list comes from saved state when the saved
 * variation id matches, and otherwise is built from the creation arguments. An option tap goes
 * through toggleOption, which applies the swap and the maximum, redraws the rows and passes the
 * whole list, with the page's position, to the parent pager. The static mustAddMoreItems lets the
 * pager check a choice without a page instance.
 */
package com.taltavik.tastykhana.fragments.pickers.restaurant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.views.FPCheckbox;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.checkout.CartChoice;
import com.taltavik.tastykhana.data.models.checkout.CartOption;
import com.taltavik.tastykhana.data.models.vendors.Choice;
import com.taltavik.tastykhana.data.models.vendors.Option;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;

/**
 * Page of the topping pager for one section: every choice of the section with its options. A tap
 * adds or removes an option on the page's side ("full", "left" or "right"); a choice that allows
 * one option swaps it, one at its maximum takes no more. Each change goes to the pager.
 */
public class ToppingPickerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Argument keys; BUNDLE_SELECTED and BUNDLE_VARIATION_ID are also the keys this page writes
     * into its saved instance state.
     */
    private static final String BUNDLE_CHOICES = "choices";
    private static final String BUNDLE_SELECTED = "selected";
    private static final String BUNDLE_OPTION_TYPE = "option_type";
    private static final String BUNDLE_HAS_PREVIOUS = "has_previous";
    private static final String BUNDLE_HAS_NEXT = "has_next";
    private static final String BUNDLE_TITLE = "title";
    private static final String BUNDLE_VARIATION_ID = "variation_id";
    // put by ProductToppingsPagerAdapter
    private static final String BUNDLE_POSITION = "position";

    /**
     * Read from the arguments in onCreate and never changed here; the rows in mRows point into
     * these objects.
     */
    private ArrayList<Choice> mChoices;
    /**
     * Working selection for this page; this same list object is what onToppingsChanged receives on
     * every change.
     */
    private ArrayList<CartChoice> mSelected;
    private String mOptionType;
    /**
     * A Choice element is a header row and an OptionRow element is an option row, so an index here
     * is also the list position; it is filled once in onCreate and the adapter reads it directly.
     */
    private final ArrayList<Object> mRows = new ArrayList<>();
    private ToppingsAdapter mAdapter;

    /**
     * Everything goes into the arguments so a recreated page rebuilds from them; variationId also
     * tags the saved state.
     */
    public static ToppingPickerFragment getInstance(ArrayList<Choice> choices, ArrayList<CartChoice> selected,
            String optionType, boolean hasPrevious, boolean hasNext, String title, int variationId) {
        ToppingPickerFragment fragment = new ToppingPickerFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(BUNDLE_CHOICES, choices);
        args.putParcelableArrayList(BUNDLE_SELECTED, selected);
        args.putString(BUNDLE_OPTION_TYPE, optionType);
        args.putBoolean(BUNDLE_HAS_PREVIOUS, hasPrevious);
        args.putBoolean(BUNDLE_HAS_NEXT, hasNext);
        args.putString(BUNDLE_TITLE, title);
        args.putInt(BUNDLE_VARIATION_ID, variationId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True while a mandatory choice has fewer options on the given side than it needs.
     */
    public static boolean mustAddMoreItems(Choice choice, ArrayList<CartChoice> selected, String optionType) {
        CartChoice cartChoice = CartChoice.getCartChoice(choice, selected);
        // With nothing picked yet for the choice, the answer is simply whether it is mandatory;
        // otherwise the cart choice decides for the given side.
        return cartChoice == null ? choice.isMandatory() : cartChoice.needsMoreOptions(optionType);
    }

    public int getCurrentVariationId() {
        // Gives -1 when the argument is missing; onSaveInstanceState writes this same value, so
        // onCreate compares like with like.
        return getArguments().getInt(BUNDLE_VARIATION_ID, -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChoices = getArguments().getParcelableArrayList(BUNDLE_CHOICES);
        mOptionType = getArguments().getString(BUNDLE_OPTION_TYPE);
        // The pager hands a new variation's page the saved state of the page it replaced.
        if (savedInstanceState != null && savedInstanceState.getInt(BUNDLE_VARIATION_ID) == getCurrentVariationId()) {
            // Same variation, so the saved list already holds this page's own edits and is taken
            // as is.
            mSelected = savedInstanceState.getParcelableArrayList(BUNDLE_SELECTED);
        } else {
            // Own copies: the handed list may still be the handler's own one.
            mSelected = new ArrayList<>();
            ArrayList<CartChoice> selected = getArguments().getParcelableArrayList(BUNDLE_SELECTED);
            // A missing list leaves the page with an empty selection.
            if (selected != null) {
                for (CartChoice choice : selected) {
                    mSelected.add(choice.clone());
                }
            }
        }

        // One header row per choice, followed by its options.
        if (mChoices != null) {
            for (Choice choice : mChoices) {
                mRows.add(choice);
                // A choice without options still gets its header; for example, choices with 3 and
                // 2 options give 7 rows: header, 3 options, header, 2 options.
                if (choice.getOptions() != null) {
                    for (Option option : choice.getOptions()) {
                        mRows.add(new OptionRow(choice, option));
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topping_picker_page, container, false);
        ((FoodPandaTextView) view.findViewById(R.id.pickerTitle)).setText(getArguments().getString(BUNDLE_TITLE));
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        mAdapter = new ToppingsAdapter();
        listView.setAdapter(mAdapter);
        // The list delivers clicks only for enabled rows, and isEnabled turns headers off.
        listView.setOnItemClickListener(this);
        // Navigation controls follow the previous and next flags given at creation.
        ToppingPagerPickerFragment.setPageNavigation(this, view, getArguments().getBoolean(BUNDLE_HAS_PREVIOUS),
                getArguments().getBoolean(BUNDLE_HAS_NEXT));
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved together with the variation id, so onCreate only reuses it for the same variation.
        outState.putParcelableArrayList(BUNDLE_SELECTED, mSelected);
        outState.putInt(BUNDLE_VARIATION_ID, getCurrentVariationId());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object row = mAdapter.getItem(position);
        // Header rows carry no option to toggle.
        if (row instanceof OptionRow) {
            toggleOption(((OptionRow) row).choice, ((OptionRow) row).option);
        }
    }

    /**
     * Finds the cart choice for the tapped option's choice, then removes the option if this side
     * already has it and adds it otherwise; only a change that is made redraws the list and is
     * reported.
     */
    private void toggleOption(Choice choice, Option option) {
        CartChoice cartChoice = CartChoice.getCartChoice(choice, mSelected);
        CartOption cartOption = cartChoice != null ? cartChoice.getCartOption(option, mOptionType) : null;
        if (cartOption != null) {
            // After removal, isEmpty looks at the whole cart option list, not only this side's, so
            // the cart choice stays while any side still holds an option.
            cartChoice.getCartOptions().remove(cartOption);
            if (cartChoice.getCartOptions().isEmpty()) {
                mSelected.remove(cartChoice);
            }
        } else {
            if (cartChoice == null) {
                cartChoice = new CartChoice(choice);
                // A first option for the choice creates its cart choice; a fresh one has no
                // options, so the limit check below cannot reject it.
                mSelected.add(cartChoice);
            }
            // With a maximum of 1, this side's options are cleared before the new one goes in, so
            // a tap swaps the pick.
            if (choice.getMaxQuantity() == 1) {
                cartChoice.removeChoices(mOptionType);
            } else if (choice.getMaxQuantity() > 0 && cartChoice.getOptions(mOptionType).size() >= choice.getMaxQuantity()) {
                return;
            }
            cartChoice.getCartOptions().add(new CartOption(option, mOptionType));
        }
        // Rebinds all rows so every checkbox reflects isSelected again.
        mAdapter.notifyDataSetChanged();

        Fragment parent = getParentFragment();
        // The page's position comes from the pager's arguments and is -1 if it was never put.
        if (parent instanceof ToppingPagerPickerFragment) {
            ((ToppingPagerPickerFragment) parent).onToppingsChanged(getArguments().getInt(BUNDLE_POSITION, -1), mSelected);
        }
    }

    /**
     * Called for every option row in getView, so each redraw looks the selection up again.
     */
    private boolean isSelected(Choice choice, Option option) {
        CartChoice cartChoice = CartChoice.getCartChoice(choice, mSelected);
        return cartChoice != null && cartChoice.getCartOption(option, mOptionType) != null;
    }

    /**
     * Keeps each option with its choice, because looking up the selection needs both.
     */
    private static class OptionRow {
        final Choice choice;
        final Option option;

        OptionRow(Choice choice, Option option) {
            this.choice = choice;
            this.option = option;
        }
    }

    private class ToppingsAdapter extends BaseAdapter {
        private static final int TYPE_CHOICE = 0;
        private static final int TYPE_OPTION = 1;

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep a recycled header view from being handed to an option row and
            // the other way round.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position) instanceof OptionRow ? TYPE_OPTION : TYPE_CHOICE;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only option rows can be tapped; headers are display only.
            return getItemViewType(position) == TYPE_OPTION;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            Object row = mRows.get(position);
            if (row instanceof OptionRow) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.product_details_option_line, parent, false);
                }
                OptionRow optionRow = (OptionRow) row;
                FPCheckbox title = (FPCheckbox) convertView.findViewById(R.id.optionalTitleTextView);
                // The row takes the tap, not the box.
                title.setClickable(false);
                title.setFocusable(false);
                title.setText(optionRow.option.getTitle());
                title.setChecked(isSelected(optionRow.choice, optionRow.option));
                TextView price = (TextView) convertView.findViewById(R.id.optionalPriceTextView);
                // Free options hide the price; setting it back to VISIBLE matters because a
                // recycled view may arrive hidden.
                if (optionRow.option.getPrice() > 0) {
                    price.setText(Utils.formatCurrency(optionRow.option.getPrice()));
                    price.setVisibility(View.VISIBLE);
                } else {
                    price.setVisibility(View.GONE);
                }
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.topping_picker_choice_header, parent, false);
                }
                ((TextView) convertView).setText(((Choice) row).getTitle());
            }
            return convertView;
        }
    }
}
