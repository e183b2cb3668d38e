/*
 * Supplies the pages of a ViewPager used to configure a product: an optional variation page at
 * position 0, then one topping page per section of the ProductChoicesHandler. When the variation
 * page exists, positions shift by one, so page 2 reads section 1. Each fragment created here has
 * its page position stored in its arguments, and getFragmentPosition reads it back. After
 * setCurrentVariation and notifyDataSetChanged, getItemPosition drops topping pages that were
 * built for another variation, so the pager creates them again with the new variation's id.
 */
package com.taltavik.tastykhana.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.data.models.checkout.CartChoice;
import com.taltavik.tastykhana.data.models.vendors.Choice;
import com.taltavik.tastykhana.data.models.vendors.ProductVariation;
import com.taltavik.tastykhana.fragments.pickers.restaurant.ToppingPickerFragment;
import com.taltavik.tastykhana.fragments.pickers.restaurant.VariationPickerFragment;
import com.taltavik.tastykhana.utils.ProductChoicesHandler;
import com.taltavik.tastykhana.utils.TranslationUtils;

import java.util.ArrayList;

public class ProductToppingsPagerAdapter extends FragmentStatePagerAdapter {
    private static final String BUNDLE_POSITION = "position";
    private ProductChoicesHandler mChoiceHandler;
    private ArrayList<ProductVariation> mProductVariations;
    private ProductVariation mCurrentVariation;
    private boolean mHasVariationsPicker;


    public ProductToppingsPagerAdapter(FragmentManager fm, ProductChoicesHandler choiceHandler, ArrayList<ProductVariation> variations, final ProductVariation currentVariation, final boolean hasVariationPicker) {
        super(fm);
        mChoiceHandler = choiceHandler;
        mProductVariations = variations;
        mCurrentVariation = currentVariation;
        mHasVariationsPicker = hasVariationPicker;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result = null;
        // Index into the choice handler's sections; it trails position by one when the variation
        // page takes position 0.
        int choiceHandlerPosition = position;
        if (mHasVariationsPicker) {
            if (position == 0) {
                // The two flags tell the page whether another page exists before it and after it.
                result = VariationPickerFragment.getInstance(mProductVariations, mCurrentVariation, position > 0, position < getCount() - 1);
            }
            else {
                choiceHandlerPosition --;
            }
        }

        if (result == null) {
            ArrayList<Choice> choices = mChoiceHandler.getChoicesForPosition(choiceHandlerPosition);
            ArrayList<CartChoice> selectedChoices = mChoiceHandler.getSelectectedChoicesForPosition(choiceHandlerPosition);
            String typeString = ProductChoicesHandler.getOptionType(mChoiceHandler.getTypeForPosition(choiceHandlerPosition));
            // The page receives -1 when no current variation is set.
            int variationId = -1;
            if (mCurrentVariation != null) {
                variationId = mCurrentVariation.getId();
            }
            result = ToppingPickerFragment.getInstance(choices, selectedChoices, typeString, position > 0, position < getCount() - 1, getPageTitle(position).toString(), variationId);
        }
        Bundle arguments = result.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            result.setArguments(arguments);
        }
        // Written into the fragment's own arguments so getFragmentPosition can map a fragment back
        // to its page.
        arguments.putInt(BUNDLE_POSITION, position);
        return result;
    }

    @Override
    public int getCount() {
        // Count is 1 for the variation page, if present, plus the handler's sections; with a null
        // handler only the variation page is counted.
        int result = 0;

        if (mHasVariationsPicker) {
            result ++;
        }

        if (mChoiceHandler != null) {
            result += mChoiceHandler.getSectionsCount();
        }
        return result;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        Context appContext = FoodpandaApplication.getAppContext();
        int offset = 0;
        if (mHasVariationsPicker) {
            // The variation page has a fixed translated title; other positions subtract offset to
            // reach their section, as in getItem.
            if (position == 0) {
                String result = TranslationUtils.getInstance().loadString(appContext, null, null,
                        R.string.NEXTGEN_VARIATION);
                return result;
            }
            else {
                offset ++;
            }
        }
        int hintResource;

        String name = null;
        // A section with exactly one choice passes that choice's title as the format argument and
        // asks for the hint resource variant with a name; otherwise name stays null.
        if (mChoiceHandler.getChoicesForPosition(position - offset).size() == 1)
            name = mChoiceHandler.getChoicesForPosition(position - offset).get(0).getTitle();
        hintResource = ProductChoicesHandler.getHintResourceforType(mChoiceHandler.getTypeForPosition(position - offset), name != null);

        String result = TranslationUtils.getInstance().loadString(appContext, null, null, hintResource, new Object[]{name});
        return result;
    }

    public void setCurrentVariation(ProductVariation currentVariation) {
        // Does not refresh the pager; notifyDataSetChanged must follow so getItemPosition can drop
        // topping pages built for the old variation.
        mCurrentVariation = currentVariation;
    }

    public boolean isHasVariationsPicker() {
        return mHasVariationsPicker;
    }

    public ProductChoicesHandler getChoiceHandler() {
        return mChoiceHandler;
    }

    public ArrayList<ProductVariation> getProductVariations() {
        return mProductVariations;
    }

    public void setChoiceHandler(ProductChoicesHandler choiceHandler) {
        mChoiceHandler = choiceHandler;
    }

    public void setProductVariations(ArrayList<ProductVariation> productVariations) {
        mProductVariations = productVariations;
    }

    /**
     * Returns -1 for null, for fragments without arguments and for arguments lacking the stored
     * position.
     */
    public int getFragmentPosition(Fragment fragment) {
        int result = -1;
        if (fragment != null && fragment.getArguments() != null) {
            result = fragment.getArguments().getInt(BUNDLE_POSITION, -1);
        }

        return result;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Only topping pages are checked, and only while a current variation is set; every other
        // case falls through to the default.
        if ((object instanceof ToppingPickerFragment) && (mCurrentVariation != null)) {
            int objectVariationId = ((ToppingPickerFragment) object).getCurrentVariationId();
            if (mCurrentVariation.getId() != objectVariationId) {
                // POSITION_NONE makes the pager destroy this page and call getItem again, which
                // builds it with the current variation id.
                return PagerAdapter.POSITION_NONE;
            }
        }
        return super.getItemPosition(object);
    }
}
