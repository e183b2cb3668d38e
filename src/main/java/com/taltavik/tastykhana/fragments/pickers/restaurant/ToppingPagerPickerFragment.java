/*
 * Shows a product's choices as ViewPager pages built by ProductToppingsPagerAdapter. Page
 * positions and handler section numbers differ by one whenever a variation page comes first. The
 * pages call back through package-level methods: onVariationSelected, onToppingsChanged and the
 * navigation wired by setPageNavigation. The dialog keeps its own handler and variation in fields
 * and in the saved state. onDone is reached from the last page's Next, or when the pager is gone.
 * It either jumps to the first section that still misses mandatory choices, or hands the result to
 * the parent and closes.
 */
package com.taltavik.tastykhana.fragments.pickers.restaurant;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.ProductToppingsPagerAdapter;
import com.taltavik.tastykhana.custom.fragments.FPDialogFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaButton;
import com.taltavik.tastykhana.data.models.checkout.CartChoice;
import com.taltavik.tastykhana.data.models.checkout.CartOption;
import com.taltavik.tastykhana.data.models.vendors.ProductVariation;
import com.taltavik.tastykhana.utils.ProductChoicesHandler;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;

/**
 * Dialog with one page per choice of a product: the variation page (only when there is more than
 * one variation) and one topping page per section of the choices handler. The pages write into
 * this dialog's own copy of the handler; Done checks the mandatory sections and hands the handler
 * and the chosen variation to the parent fragment.
 */
public class ToppingPagerPickerFragment extends FPDialogFragment {

    private static final String BUNDLE_CHOICES_HANDLER = "choices_handler";
    private static final String BUNDLE_VARIATIONS = "variations";
    private static final String BUNDLE_CURRENT_VARIATION = "current_variation";
    private static final String BUNDLE_START_PAGE = "start_page";
    private static final String BUNDLE_SCREEN_NAME = "screen_name";
    private static final String BUNDLE_HAS_HALF = "has_half";

    /**
     * Starts as a parcel copy of the caller's handler, and is replaced by a fresh one when the
     * variation changes.
     */
    private ProductChoicesHandler mChoicesHandler;
    private ArrayList<ProductVariation> mVariations;
    private ProductVariation mCurrentVariation;
    /**
     * Decided once from the first handler and kept, so handlers rebuilt for another variation use
     * the same half setting.
     */
    private boolean mHasHalf;
    private ViewPager mViewPager;
    private ProductToppingsPagerAdapter mAdapter;

    public interface ChoicesPickerListener {
        void onChoicesSelected(ProductChoicesHandler handler, ProductVariation variation);
    }

    /**
     * @param startPage the page to open, counted with the variation page first; without a
     *                  variation page it is moved back by one
     */
    public static ToppingPagerPickerFragment getInstance(ProductChoicesHandler handler,
            ArrayList<ProductVariation> variations, ProductVariation current, int startPage, String screenName) {
        ToppingPagerPickerFragment fragment = new ToppingPagerPickerFragment();
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_CHOICES_HANDLER, handler);
        args.putParcelableArrayList(BUNDLE_VARIATIONS, variations);
        args.putParcelable(BUNDLE_CURRENT_VARIATION, current);
        args.putInt(BUNDLE_START_PAGE, startPage);
        args.putString(BUNDLE_SCREEN_NAME, screenName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
        // Variations are never changed here, so they are always read from the arguments, with or
        // without saved state.
        mVariations = getArguments().getParcelableArrayList(BUNDLE_VARIATIONS);
        if (savedInstanceState != null) {
            mChoicesHandler = savedInstanceState.getParcelable(BUNDLE_CHOICES_HANDLER);
            mCurrentVariation = savedInstanceState.getParcelable(BUNDLE_CURRENT_VARIATION);
            mHasHalf = savedInstanceState.getBoolean(BUNDLE_HAS_HALF);
        } else {
            // A copy, so leaving without Done does not change the caller's handler.
            mChoicesHandler = copyHandler((ProductChoicesHandler) getArguments().getParcelable(BUNDLE_CHOICES_HANDLER));
            mCurrentVariation = getArguments().getParcelable(BUNDLE_CURRENT_VARIATION);
            // Computed from the copy, since the product's half flag is not among the arguments.
            mHasHalf = hasHalfSections(mChoicesHandler);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_topping_pager, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.toppingPager);
        // The variation page is added only with more than one variation. A single or null list
        // starts directly on the toppings.
        mAdapter = new ProductToppingsPagerAdapter(getChildFragmentManager(), mChoicesHandler, mVariations,
                mCurrentVariation, mVariations != null && mVariations.size() > 1);
        mViewPager.setAdapter(mAdapter);
        // Only on first creation. After recreation, the ViewPager restores its own page.
        if (savedInstanceState == null) {
            int page = getArguments().getInt(BUNDLE_START_PAGE);
            if (!mAdapter.isHasVariationsPicker()) {
                // Example: a start page of 2 without a variation page becomes 1. A start page of 0
                // stays 0, because of the Math.max.
                page = Math.max(page - 1, 0);
            }
            mViewPager.setCurrentItem(page, false);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A ViewPager cannot wrap its content, so the dialog takes the whole window.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroyView() {
        // mAdapter is kept and is set again in onCreateView, while mViewPager is cleared, so the
        // page methods skip the view while it is gone.
        super.onDestroyView();
        mViewPager = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_CHOICES_HANDLER, mChoicesHandler);
        outState.putParcelable(BUNDLE_CURRENT_VARIATION, mCurrentVariation);
        outState.putBoolean(BUNDLE_HAS_HALF, mHasHalf);
    }

    @Override
    protected String getScreenName() {
        // The name comes from the arguments, or is null when the fragment has no arguments.
        return getArguments() != null ? getArguments().getString(BUNDLE_SCREEN_NAME) : null;
    }

    private static ProductChoicesHandler copyHandler(ProductChoicesHandler handler) {
        if (handler == null) {
            return null;
        }
        // Writing the handler to a parcel and reading it back gives an independent object graph,
        // so the pages' changes never reach the caller's handler.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(handler, 0);
            // The read has to start from the beginning of the parcel, where writeParcelable put
            // the data.
            parcel.setDataPosition(0);
            return parcel.readParcelable(ProductChoicesHandler.class.getClassLoader());
        } finally {
            // The parcel is returned to the pool even when reading fails.
            parcel.recycle();
        }
    }

    /**
     * The product's half flag is not handed over; a handler with a half section was built with it.
     */
    private static boolean hasHalfSections(ProductChoicesHandler handler) {
        if (handler != null) {
            for (int i = 0; i < handler.getSectionsCount(); i++) {
                // Any section whose option type is not the full tag counts as a half section. A
                // handler with no sections gives false.
                if (!CartOption.PARAM_FULL_TAG.equals(ProductChoicesHandler.getOptionType(handler.getTypeForPosition(i)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A new variation brings its own sections, so the handler is built again and the topping
     * pages of the old variation are dropped by the adapter.
     */
    void onVariationSelected(ProductVariation variation) {
        if (variation != null && !variation.equals(mCurrentVariation)) {
            mCurrentVariation = variation;
            // The earlier choices are dropped with the old handler. The adapter gets the new
            // handler before notifyDataSetChanged, so the rebuilt pages read it.
            mChoicesHandler = new ProductChoicesHandler(variation.getMenuOptionals(), mHasHalf, null);
            if (mAdapter != null) {
                mAdapter.setChoiceHandler(mChoicesHandler);
                mAdapter.setCurrentVariation(variation);
                mAdapter.notifyDataSetChanged();
            }
        }
        // Advances even when the same variation is picked again, so the variation page also works
        // as a Next step.
        showNextPage();
    }

    /**
     * Puts the choices of one topping page into the handler section behind that page.
     */
    void onToppingsChanged(int pagePosition, ArrayList<CartChoice> selected) {
        // Example: with a variation page, page 3 maps to section 2. A position that falls outside
        // the handler's sections is ignored by the check below.
        int section = (mAdapter != null && mAdapter.isHasVariationsPicker()) ? pagePosition - 1 : pagePosition;
        if (mChoicesHandler != null && section >= 0 && section < mChoicesHandler.getSectionsCount()) {
            ArrayList<CartChoice> current = mChoicesHandler.getSelectectedChoicesForPosition(section);
            // A page handing over the handler's own list is left alone, since clearing it would
            // also empty the argument. The copy is taken before current is cleared.
            if (current != null && current != selected) {
                ArrayList<CartChoice> copy = new ArrayList<>(selected);
                current.clear();
                current.addAll(copy);
            }
        }
    }

    void showPreviousPage() {
        if (mViewPager != null && mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        }
    }

    void showNextPage() {
        // On the last page, or when no pager exists, Next finishes instead of moving. mAdapter is
        // set together with mViewPager in onCreateView.
        if (mViewPager != null && mViewPager.getCurrentItem() + 1 < mAdapter.getCount()) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        } else {
            onDone();
        }
    }

    private void onDone() {
        // A negative result means no section misses mandatory choices. Without a handler, -1 lets
        // the dialog finish directly.
        int section = mChoicesHandler != null ? ProductChoicesHandler.mustAddMoreItems(mChoicesHandler) : -1;
        if (section >= 0) {
            Utils.showToast(getActivity(), R.string.NEXTGEN_SELECT_MANDATORY_CHOICES);
            if (mViewPager != null) {
                // The section is turned back into a page: for example, section 0 is page 1 when
                // the variation page comes first.
                mViewPager.setCurrentItem(mAdapter.isHasVariationsPicker() ? section + 1 : section, true);
            }
        } else {
            Fragment parent = getParentFragment();
            if (parent instanceof ChoicesPickerListener) {
                ((ChoicesPickerListener) parent).onChoicesSelected(mChoicesHandler, mCurrentVariation);
            }
            // The dialog closes even when the parent does not implement the listener, and the
            // choices are then dropped.
            dismissAllowingStateLoss();
        }
    }

    /**
     * Sets up the back and next buttons a page shows; next reads Done on the last page.
     */
    static void setPageNavigation(final Fragment page, View view, boolean hasPrevious, boolean hasNext) {
        View previousButton = view.findViewById(R.id.buttonPrevious);
        FoodPandaButton nextButton = (FoodPandaButton) view.findViewById(R.id.buttonNext);
        previousButton.setVisibility(hasPrevious ? View.VISIBLE : View.INVISIBLE);
        // A page without a next page shows Done, and its button then ends in showNextPage's call
        // to onDone.
        nextButton.setCustomText(hasNext ? R.string.NEXTGEN_NEXT : R.string.NEXTGEN_DONE);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is looked up at click time, so the listener keeps working after the
                // page or the dialog is recreated. A page hosted elsewhere does nothing.
                Fragment parent = page.getParentFragment();
                if (parent instanceof ToppingPagerPickerFragment) {
                    if (v.getId() == R.id.buttonPrevious) {
                        ((ToppingPagerPickerFragment) parent).showPreviousPage();
                    } else {
                        ((ToppingPagerPickerFragment) parent).showNextPage();
                    }
                }
            }
        };
        previousButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);
    }
}
