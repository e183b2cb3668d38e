/*
 * Lets the user configure one product before it goes into the cart: pick a variation, choose
 * toppings per section, set a quantity, then hand the configured LocalShoppingCartProduct back to
 * the host activity as its result. Arguments carry either a fresh Product with an optional
 * variation id, or an existing cart product being edited. onCreate builds the cart product and a
 * ProductChoicesHandler. onCreateView wires the buttons and calls setProductFields, which goes on
 * to createChoicesAndVariations, createToppingsViews and the price updates. Both pickers open a
 * ToppingPagerPickerFragment, and its onChoicesSelected callback replaces the handler, merges the
 * choices into the cart product and marks the cached toppings price stale. The cart product and
 * handler are saved and restored across recreation.
 */
package com.taltavik.tastykhana.fragments.restaurant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.analytics.AdjustTrackingManager;
import com.taltavik.tastykhana.custom.fragments.ActionBarFragment;
import com.taltavik.tastykhana.custom.views.FPCheckbox;
import com.taltavik.tastykhana.custom.views.FPScrollView;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.ProductScrollableView;
import com.taltavik.tastykhana.data.models.HandledChoice;
import com.taltavik.tastykhana.data.models.checkout.CartChoice;
import com.taltavik.tastykhana.data.models.checkout.CartOption;
import com.taltavik.tastykhana.data.models.checkout.LocalShoppingCartProduct;
import com.taltavik.tastykhana.data.models.vendors.Choice;
import com.taltavik.tastykhana.data.models.vendors.Product;
import com.taltavik.tastykhana.data.models.vendors.ProductVariation;
import com.taltavik.tastykhana.fragments.pickers.restaurant.ToppingPagerPickerFragment;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.ProductChoicesHandler;
import com.taltavik.tastykhana.utils.ProductCostUtils;
import com.taltavik.tastykhana.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class ProductDetailsFragment extends ActionBarFragment implements View.OnClickListener,
        ToppingPagerPickerFragment.ChoicesPickerListener, FPScrollView.OnScrollListener {

    /**
     * Header image view. It stays null when the image is hidden and is cleared in onDestroyView,
     * so every scroll callback checks it before use.
     */
    private ProductScrollableView mSwipeView;

    public static final String SCREEN_NAME = "Variations and Toppings Screen";

    private LocalShoppingCartProduct mShoppingCartProduct;

    private FoodPandaTextView mQuantityTextView;

    private FoodPandaTextView mTotalPriceTextView;

    private ProductChoicesHandler mChoicesHandler;

    /**
     * Variation id requested through getBundle(Product, int), read only on first creation.
     * createChoicesAndVariations treats 0 as no request and falls back to the first variation.
     */
    private int mProductVariationId;

    /**
     * Cached toppings price. A negative value means stale, so updateTotalPrice recomputes it. It
     * is reset to -1 whenever the variation or the choices change.
     */
    private double mToppingsPrice = -1;

    public static final String BUNDLE_RESULT = "result";

    /**
     * Identifier of the cart entry being edited. onCreate stores it in the arguments, and the
     * addToCart click copies it into the result intent so the caller can tell which entry the
     * result replaces.
     */
    public static final String BUNDLE_INITIAL_IDENTIFIER = "initial_identifier";

    private static final String PICKER_TAG = "picker_tag";

    private static final String BUNDLE_PRODUCT = "product";

    private static final String BUNDLE_CHOICES_HANDLER = "choices";

    private static final String BUNDLE_SHOPPING_CART_PRODUCT = "shopping_cart_product";

    public static final String BUNDLE_PRODUCT_VARIATION = "product_variation";

    /**
     * Arguments for configuring a new product. productVariation is a variation id, and 0 means
     * none is preselected.
     */
    public static Bundle getBundle(Product product, int productVariation){
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_PRODUCT, product);
        bundle.putInt(BUNDLE_PRODUCT_VARIATION, productVariation);
        return bundle;
    }

    /**
     * Arguments for editing a product that is already in the cart, including its quantity and
     * choices.
     */
    public static Bundle getBundle(LocalShoppingCartProduct shoppingCartProduct) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_SHOPPING_CART_PRODUCT, shoppingCartProduct);
        return bundle;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalShoppingCartProduct shoppingCartProduct = null;
        // Arguments are read only on first creation. On recreation the saved cart product and
        // handler are used instead, so the null check before building the handler keeps the user's
        // restored picks.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                shoppingCartProduct = getArguments().getParcelable(BUNDLE_SHOPPING_CART_PRODUCT);
                if (shoppingCartProduct == null) {
                    Product product = getArguments().getParcelable(BUNDLE_PRODUCT);
                    shoppingCartProduct = new LocalShoppingCartProduct();
                    shoppingCartProduct.setProduct(product);
                    mProductVariationId = getArguments().getInt(BUNDLE_PRODUCT_VARIATION);
                } else {
                    // The identifier goes into the arguments bundle, which the fragment framework
                    // keeps across recreation, so it is still there when the result is built.
                    getArguments().putString(BUNDLE_INITIAL_IDENTIFIER, shoppingCartProduct.getIdentifier());
                }
            }
        } else {
            shoppingCartProduct = savedInstanceState.getParcelable(BUNDLE_SHOPPING_CART_PRODUCT);
            mChoicesHandler = savedInstanceState.getParcelable(BUNDLE_CHOICES_HANDLER);
        }

        mShoppingCartProduct = shoppingCartProduct;

        // With no product there is nothing to configure, so the host activity is closed;
        // onCreateView then skips all binding because product is null.
        if (mShoppingCartProduct == null || mShoppingCartProduct.getProduct() == null) {
            getActivity().finish();
        } else {
            // When editing, the handler is seeded with the cart product's existing choices. For a
            // fresh product the variation is usually still null here, and the handler is created
            // later by updateProductVariation.
            if (mShoppingCartProduct.getProductVariation() != null && mChoicesHandler == null) {
                // Initialize choices handler
                mChoicesHandler = new ProductChoicesHandler(mShoppingCartProduct.getProductVariation()
                        .getMenuOptionals(), mShoppingCartProduct.getProduct().hasHalf(),
                        mShoppingCartProduct.getChoices());
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.product_details_view, container, false);

        Product product = (mShoppingCartProduct != null ? mShoppingCartProduct.getProduct() : null);

        if (product != null) {
            // The header is hidden when the product has no image path or the configuration
            // disables image downloads. In that case mSwipeView stays null and no scroll listener
            // is registered.
            if (product.getFilePath() == null
                    || !ConfigurationStore.shouldDownloadImagesConfiguration()) {
                view.findViewById(R.id.topImage).setVisibility(View.GONE);
            } else {
                mSwipeView = (ProductScrollableView) view.findViewById(R.id.topImage);
                mSwipeView.setImageUrl(product.getFilePath());
                FPScrollView scrollView = (FPScrollView) view.findViewById(R.id.rootView);
                scrollView.setListener(this);
            }

            view.findViewById(R.id.addToCartButton).setOnClickListener(this);
            view.findViewById(R.id.minusButton).setOnClickListener(this);
            view.findViewById(R.id.plusButton).setOnClickListener(this);
            view.findViewById(R.id.productVariationsLine).setOnClickListener(this);

            mQuantityTextView = (FoodPandaTextView) view.findViewById(R.id.quantityTextView);
            mTotalPriceTextView = (FoodPandaTextView) view.findViewById(R.id.totalPriceTextView);

            setProductFields(view);
            AdjustTrackingManager.trackDishView(product);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the header view so scroll callbacks arriving after the view is gone do nothing.
        mSwipeView = null;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // After recreation the fields are filled again from the restored cart product once the
        // framework has restored the view hierarchy's own state.
        if (savedInstanceState != null) {
            setProductFields(getView());
        }
    }

    /**
     * A null variation, or one equal to the current one, is ignored. Otherwise the old choices are
     * cleared, the toppings price is marked stale and a fresh handler is built with no preselected
     * choices, because options picked for one variation do not apply to another. Example:
     * switching from variation A to B drops every topping chosen for A.
     */
    private void updateProductVariation(ProductVariation productVariation) {
        if (productVariation != null && !productVariation.equals(mShoppingCartProduct.getProductVariation())) {
            mToppingsPrice = -1;
            mShoppingCartProduct.updateChoices(null);
            mShoppingCartProduct.setProductVariation(productVariation);
            mChoicesHandler = new ProductChoicesHandler(productVariation.getMenuOptionals(), mShoppingCartProduct
                    .getProduct().hasHalf(), null);
        }
    }

    private void setProductFields(View view) {
        Product product = mShoppingCartProduct.getProduct();
        if (view != null && product != null) {
            //set title
            TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            if (TextUtils.isEmpty(product.getTitle())) {
                titleTextView.setVisibility(View.GONE);
            } else {
                titleTextView.setText(product.getTitle());
                titleTextView.setVisibility(View.VISIBLE);
            }

            TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
            if (TextUtils.isEmpty(product.getDescription())) {
                descriptionTextView.setVisibility(View.GONE);
            } else {
                descriptionTextView.setText(product.getDescription());
                descriptionTextView.setVisibility(View.VISIBLE);
            }

            // The variations area is hidden when there are no variations. In that case
            // createChoicesAndVariations does nothing either, so no topping lines are built.
            if (product.getProductVariations() == null || product.getProductVariations().size() == 0) {
                view.findViewById(R.id.productVariationsArea).setVisibility(View.GONE);
            } else {
                // With a single variation, its price appears in the basic price layout. With
                // several, that layout is hidden and the selected variation's price appears on the
                // variation line instead.
                if (product.getProductVariations().size() == 1) {
                    ProductVariation productVariation = product.getProductVariations().get(0);

                    if (mShoppingCartProduct.getProductVariation() == null) {
                        //If there is only one product variation, we select this variation by default.
                        updateProductVariation(productVariation);
                    }

                    // The struck-through old price appears only when the prices differ and the
                    // undiscounted price is nonzero. Example: price 8.0 and priceWithoutDiscount
                    // 10.0 show the old price struck through; 8.0 and 0 show only the current
                    // price.
                    if (productVariation.getPrice() != productVariation.getPriceWithoutDiscount()
                            && productVariation.getPriceWithoutDiscount() != 0) {
                        TextView priceTextView = (TextView) view.findViewById(R.id.oldPriceTextView);
                        priceTextView.setVisibility(View.VISIBLE);
                        priceTextView.setPaintFlags(priceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        priceTextView.setText(productVariation.getPriceFormatted());
                    }
                    TextView priceTextView = (TextView) view.findViewById(R.id.currentPriceTextView);
                    priceTextView.setText(productVariation.getDiscountPriceFormatted());
                } else {
                    view.findViewById(R.id.basicPriceLayout).setVisibility(View.GONE);
                }
            }

            //Create variations and toppings views
            createChoicesAndVariations(view);

        }
    }

    /**
     * If no variation is selected yet, the one matching mProductVariationId is used, or the first
     * variation when the id is 0 or not found. The variation line and topping lines are then
     * rebuilt from that selection.
     */
    private void createChoicesAndVariations(View view) {
        Product product = mShoppingCartProduct.getProduct();
        if (view != null && product.getProductVariations() != null && product.getProductVariations().size() > 0) {
            if (mShoppingCartProduct.getProductVariation() == null) {
                ProductVariation selectedVariation = null;
                if (mProductVariationId != 0) {
                    selectedVariation = product.getVariationById(mProductVariationId);
                }

                if (selectedVariation != null) {
                    updateProductVariation(selectedVariation);
                } else {
                    updateProductVariation(product.getProductVariations().get(0));
                }
            }
            updateProductVariations(view);
            createToppingsViews(view);
        }
    }

    /**
     * The variation line is shown only when there are several variations, checked and labelled
     * with the selected variation's title and price. It needs a selected variation, which
     * createChoicesAndVariations ensures before calling.
     */
    private void updateProductVariations(View view) {
        if (view != null) {
            View variationView = view.findViewById(R.id.productVariationsLine);
            int visibility = View.GONE;

            Product product = mShoppingCartProduct.getProduct();

            if (product.getProductVariations().size() > 1) {
                // Several variations: show the currently selected one.
                view.findViewById(R.id.selectTextView).setVisibility(View.VISIBLE);
                CompoundButton titleTextView = (CompoundButton) variationView
                        .findViewById(R.id.optionalTitleTextView);
                titleTextView.setText(mShoppingCartProduct.getProductVariation().getTitle());
                titleTextView.setChecked(true);

                TextView priceTextView = (TextView) variationView.findViewById(R.id.optionalPriceTextView);
                priceTextView.setVisibility(View.VISIBLE);
                priceTextView.setText(mShoppingCartProduct.getProductVariation().getDiscountPriceFormatted());
                visibility = View.VISIBLE;
            }

            variationView.setVisibility(visibility);
        }
    }

    /**
     * @return returns a string containing names of all toppings in a comma separated string.
     */
    private String getToppingsTitle(ArrayList<CartChoice> choices) {
        String toppings = "";
        int count = 0;
        if (choices != null) {
            for (CartChoice choice : choices) {
                ArrayList<CartOption> options = choice.getCartOptions();
                if (options != null) {
                    for (CartOption option : options) {
                        // Options from all choices are flattened into one list, with a separator
                        // before every option after the first. Null choices or options yield "".
                        // Example: [Cheese] and [Olives, Ham] give "Cheese, Olives, Ham".
                        if (count > 0) {
                            toppings += ", ";
                        }
                        toppings += option.getTitle();
                        count++;
                    }
                }
            }
        }
        return toppings;
    }

    /**
     * Each option line takes the section position as its view id and the section type as its tag.
     * onClick's default branch and updateToppingsView rely on both to map a line back to its
     * handler section.
     */
    private View addItemToGroup(ViewGroup group, int id, Object tag) {
        LayoutInflater layoutInflater = LayoutInflater.from(group.getContext());

        View view = layoutInflater.inflate(R.layout.product_details_option_line, group, false);
        view.setId(id);
        view.setTag(tag);
        group.addView(view);
        view.setOnClickListener(this);

        return view;
    }

    /**
     * position is the section index assigned in createToppingsViews, and the handler is queried
     * with it for the section type, the selected choices and the available choices.
     */
    private void setTitleAndPriceForOptionLine(View itemView, int position) {
        if (mChoicesHandler != null && itemView != null && mShoppingCartProduct.getProduct() != null) {
            FPCheckbox titleTextView = (FPCheckbox) itemView.findViewById(R.id.optionalTitleTextView);
            TextView priceTextView = (TextView) itemView.findViewById(R.id.optionalPriceTextView);

            int type = mChoicesHandler.getTypeForPosition(position);
            ArrayList<CartChoice> choices = mChoicesHandler.getSelectectedChoicesForPosition(position);

            // With nothing selected, the line is unchecked and shows a hint. When the section
            // offers exactly one choice, that choice's title is put into the hint.
            if (choices == null || choices.size() == 0) {
                ArrayList<Choice> defaultChoices = mChoicesHandler.getChoicesForPosition(position);

                titleTextView.setChecked(false);

                if (defaultChoices.size() == 1) {
                    titleTextView.setCustomText(ProductChoicesHandler.getHintResourceforType(type, true), defaultChoices
                            .get(0).getTitle());
                } else {
                    titleTextView.setCustomText(ProductChoicesHandler.getHintResourceforType(type, false));
                }
                priceTextView.setVisibility(View.GONE);
            } else {
                titleTextView.setText(getToppingsTitle(choices));
                titleTextView.setChecked(true);

                String halfType = mShoppingCartProduct.getProduct().getHalfType();
                boolean firstHalf = true;

                // For "full" options, the price is computed without the product's half type. For
                // "right", it is computed for the second half. Any other value keeps the product's
                // half type and prices the first half.
                String optionHalfType = ProductChoicesHandler.getOptionType(type);
                if (optionHalfType.equals("full")) {
                    halfType = null;
                } else if (optionHalfType.equals("right")) {
                    firstHalf = false;
                }


                double price = ProductCostUtils.getToppingsPriceForHalf(choices,
                        halfType, firstHalf);

                priceTextView.setText(Utils.formatCurrency(price));
                priceTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * First-half sections go to the left group, second-half sections to the right group and plain
     * additions to the full options group. Variation sections and any unrecognised type go to the
     * mandatory full choices group.
     */
    private ViewGroup getViewGroupForType(int type, View parentView) {
        ViewGroup viewGroup;

        switch (type) {
            case R.string.NEXTGEN_VARIATION:
                viewGroup = ((ViewGroup) parentView.findViewById(R.id.mandatoryFullChoices));
                break;
            case R.string.NEXTGEN_FIRST_HALF:
                viewGroup = ((ViewGroup) parentView.findViewById(R.id.leftChoices));
                break;
            case R.string.NEXTGEN_FIRST_HALF_ADDITIONS:
                viewGroup = ((ViewGroup) parentView.findViewById(R.id.leftChoices));
                break;
            case R.string.NEXTGEN_SECOND_HALF:
                viewGroup = ((ViewGroup) parentView.findViewById(R.id.rightChoices));
                break;
            case R.string.NEXTGEN_SECOND_HALF_ADDITIONS:
                viewGroup = ((ViewGroup) parentView.findViewById(R.id.rightChoices));
                break;
            case R.string.NEXTGEN_ADDITIONS:
                viewGroup = ((ViewGroup) parentView.findViewById(R.id.fullOptions));
                break;
            default:
                viewGroup = ((ViewGroup) parentView.findViewById(R.id.mandatoryFullChoices));
                break;
        }
        return viewGroup;
    }

    /**
     * Walks the whole view tree recursively. Only views tagged with a choice type are refreshed,
     * using their id as the section position, so other widgets are passed over.
     */
    private void updateToppingsView(View parentView) {
        if (parentView != null) {
            Object tag = parentView.getTag();
            if (tag != null) {
                if (ProductChoicesHandler.CHOICE_TYPES.contains(tag)) {
                    setTitleAndPriceForOptionLine(parentView, parentView.getId());
                }
            }
            if (parentView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) parentView;
                int size = viewGroup.getChildCount();
                for (int i = 0; i < size; i++) {
                    updateToppingsView(viewGroup.getChildAt(i));
                }
            }
        }
    }

    /**
     * Returns false for a null group or one with no children.
     */
    private boolean hasVisibleChilds(ViewGroup viewGroup) {
        if (viewGroup != null) {
            int size = viewGroup.getChildCount();
            for (int i = 0; i < size; i++) {
                if (viewGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * All groups are emptied first so that a rebuild after a variation change does not leave
     * duplicate lines. Positions are then numbered from 0 in the handler's section order.
     */
    private void createToppingsViews(View parent) {
        if (parent != null && mChoicesHandler != null) {
            int position = 0;

            Iterator<HandledChoice> sectionIterator = mChoicesHandler.getSectionsIterator();
            for (int type : ProductChoicesHandler.CHOICE_TYPES) {
                getViewGroupForType(type, parent).removeAllViews();
            }
            while (sectionIterator.hasNext()) {
                HandledChoice section = sectionIterator.next();
                ViewGroup viewGroup = getViewGroupForType(section.type, parent);
                addItemToGroup(viewGroup, position, section.type);
                position++;
            }

            boolean hasVisibleChildren = false;

            ViewGroup viewGroup = ((ViewGroup) parent.findViewById(R.id.mandatoryFullChoices));
            if (hasVisibleChilds(viewGroup)) {
                viewGroup.setVisibility(View.VISIBLE);
                hasVisibleChildren = true;
            } else {
                viewGroup.setVisibility(View.GONE);
            }

            // LinearLayout for variation and full choices
            viewGroup = ((ViewGroup) parent.findViewById(R.id.mandatoryFullVariationAndChoices));
            // The outer container and the select label are hidden only when the mandatory group
            // and the container both lack visible children. This runs after
            // updateProductVariations, so it overrides the select label visibility set there.
            if (!hasVisibleChildren && !hasVisibleChilds(viewGroup)) {
                viewGroup.setVisibility(View.GONE);
                parent.findViewById(R.id.selectTextView).setVisibility(View.GONE);
            } else {
                viewGroup.setVisibility(View.VISIBLE);
                parent.findViewById(R.id.selectTextView).setVisibility(View.VISIBLE);
            }

            viewGroup = ((ViewGroup) parent.findViewById(R.id.leftChoices));
            // Only the enclosing half layout is hidden when the group is empty, and the same holds
            // for the right half and full options below.
            if (hasVisibleChilds(viewGroup)) {
                viewGroup.setVisibility(View.VISIBLE);
                parent.findViewById(R.id.leftHalfLayout).setVisibility(View.VISIBLE);
            } else {
                parent.findViewById(R.id.leftHalfLayout).setVisibility(View.GONE);
            }

            viewGroup = ((ViewGroup) parent.findViewById(R.id.rightChoices));
            if (hasVisibleChilds(viewGroup)) {
                viewGroup.setVisibility(View.VISIBLE);
                parent.findViewById(R.id.rightHalfLayout).setVisibility(View.VISIBLE);
            } else {
                parent.findViewById(R.id.rightHalfLayout).setVisibility(View.GONE);
            }

            viewGroup = ((ViewGroup) parent.findViewById(R.id.fullOptions));
            if (hasVisibleChilds(viewGroup)) {
                viewGroup.setVisibility(View.VISIBLE);
                parent.findViewById(R.id.fullOptionsLayout).setVisibility(View.VISIBLE);
            } else {
                parent.findViewById(R.id.fullOptionsLayout).setVisibility(View.GONE);
            }

            // Lines are filled only after they all exist, then quantity and total are refreshed
            // for the new variation.
            updateToppingsView(parent);
            updateQuantityAndTotalPrice(mShoppingCartProduct.getQuantity());
        }
    }

    private void updateQuantityAndTotalPrice(int quantity) {
        // A quantity below 1 is ignored, but the total is still refreshed. Example: pressing minus
        // at quantity 1 asks for 0, so the quantity stays 1.
        if (quantity >= 1) {
            mShoppingCartProduct.setQuantity(quantity);
            if (mQuantityTextView != null) {
                mQuantityTextView.setCustomText(R.string.NEXTGEN_QUANTITY, NumberFormat
                        .getNumberInstance().format(quantity));
            }
        }
        updateTotalPrice();
    }

    /**
     * The total is (toppings price + variation price) × quantity. Example: toppings 1.5, price 8.0
     * and quantity 2 give 19.0. The toppings price is recomputed only when the cache is negative.
     */
    private void updateTotalPrice() {
        ProductVariation variation = mShoppingCartProduct.getProductVariation();
        if (mTotalPriceTextView != null && variation != null && mShoppingCartProduct.getProduct() != null) {
            if (mToppingsPrice < 0) {
                mToppingsPrice = ProductCostUtils.getToppingsPrice(mShoppingCartProduct.getChoices(),
                        mShoppingCartProduct.getProduct().getHalfType());
            }
            double totalPrice = mToppingsPrice + variation.getPrice();

            totalPrice = totalPrice * mShoppingCartProduct.getQuantity();

            mTotalPriceTextView.setText(Utils.formatCurrency(totalPrice));
        }
    }

    @Override
    public String getTitle(Context context) {
        // Falls back to an empty title when there is no product or its category name is empty.
        String title = "";

        if (mShoppingCartProduct != null && mShoppingCartProduct.getProduct() != null && !TextUtils.isEmpty
                (mShoppingCartProduct.getProduct().getProductCategoryName())) {
            title = mShoppingCartProduct.getProduct().getProductCategoryName();
        }

        return title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The handler is saved alongside the cart product because onCreate restores both and skips
        // rebuilding the handler when one is restored.
        outState.putParcelable(BUNDLE_SHOPPING_CART_PRODUCT, mShoppingCartProduct);
        outState.putParcelable(BUNDLE_CHOICES_HANDLER, mChoicesHandler);
    }

    @Override
    protected String getScreenName() {
        return SCREEN_NAME;
    }

    /**
     * The tag check allows only one picker at a time. The section index is shifted by one when
     * passed to the picker, because page 0 shows the variations.
     */
    private void showToppingPicker(int section) {
        boolean shouldShow = (getChildFragmentManager().findFragmentByTag(PICKER_TAG) == null);
        if (shouldShow) {
            ToppingPagerPickerFragment pickerFragment =
                    ToppingPagerPickerFragment.getInstance(mChoicesHandler,
                            mShoppingCartProduct.getProduct().getProductVariations(),
                            mShoppingCartProduct.getProductVariation(), section + 1, getScreenName());
            showDialogFragment(pickerFragment, PICKER_TAG, getChildFragmentManager());
        }
    }

    private void showVariationsPicker() {
        boolean shouldShow = (getChildFragmentManager().findFragmentByTag(PICKER_TAG) == null);
        if (shouldShow) {
            Product product = mShoppingCartProduct.getProduct();
            // The variations picker opens only when there is more than one variation to choose
            // from.
            if (product != null && product.getProductVariations() != null && product.getProductVariations().size() > 1) {
             /* index 0 is for product variations during manual selection of product variations */
                ToppingPagerPickerFragment pickerFragment =
                        ToppingPagerPickerFragment.getInstance(mChoicesHandler,
                                mShoppingCartProduct.getProduct().getProductVariations(),
                                mShoppingCartProduct.getProductVariation(), 0, getScreenName());
                showDialogFragment(pickerFragment, PICKER_TAG, getChildFragmentManager());
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.productVariationsLine:
                showVariationsPicker();
                break;

            case R.id.minusButton:
                updateQuantityAndTotalPrice(mShoppingCartProduct.getQuantity() - 1);
                break;

            case R.id.plusButton:
                // The quantity is capped at 20.
                if (mShoppingCartProduct.getQuantity() < 20) {
                    updateQuantityAndTotalPrice(mShoppingCartProduct.getQuantity() + 1);
                }
                break;

            case R.id.addToCartButton:
                // A non-negative result is treated as the index of a section that still needs
                // selections. The picker opens at that section and the result is not returned.
                int section = ProductChoicesHandler.mustAddMoreItems(mChoicesHandler);
                if (section >= 0) {
                    showToppingPicker(section);
                    Utils.showToast(getActivity(), R.string.NEXTGEN_SELECT_MANDATORY_CHOICES);
                } else {
                    // The result carries the configured cart product, plus the original identifier
                    // when an existing entry was being edited.
                    Intent intent = new Intent();
                    intent.putExtra(BUNDLE_RESULT, mShoppingCartProduct);
                    if (getArguments() != null && getArguments().containsKey(BUNDLE_INITIAL_IDENTIFIER)) {
                        intent.putExtra(BUNDLE_INITIAL_IDENTIFIER,
                                (getArguments().getString(BUNDLE_INITIAL_IDENTIFIER)));
                    }
                    if (getActivity() != null) {
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                }
                break;

            default:
                // Option lines built by addItemToGroup land here, and their id is the section
                // position for the picker.
                if (view.getTag() != null) {
                    if (ProductChoicesHandler.CHOICE_TYPES.contains(view.getTag())) {
                        showToppingPicker(view.getId());
                    }
                }
                break;
        }
    }

    /**
     * The picker's handler replaces the current one. For the same variation, only the lines are
     * refreshed. Otherwise the variation is set directly rather than through
     * updateProductVariation, so the picker's handler is kept instead of being reset, and the
     * views are rebuilt. productVariation must be non-null since equals is called on it.
     */
    @Override
    public void onChoicesSelected(ProductChoicesHandler pChoicesHandler,
                                  ProductVariation productVariation) {
        mChoicesHandler = pChoicesHandler;
        if (productVariation.equals(mShoppingCartProduct.getProductVariation())) {
            updateToppingsView(getView());
        } else {
            mShoppingCartProduct.setProductVariation(productVariation);
            createChoicesAndVariations(getView());
        }

        // The handler's merged choices become the cart product's choices, then the cached price is
        // marked stale so the total includes the new toppings.
        mShoppingCartProduct.updateChoices(ProductChoicesHandler.mergeCartChoices(mChoicesHandler));
        mToppingsPrice = -1;
        updateQuantityAndTotalPrice(mShoppingCartProduct.getQuantity());
    }

    @Override
    public boolean onOverScroll(int deltaY, int where) {
        boolean processed = false;
        if (mSwipeView != null) {
            processed = mSwipeView.onTranslationY(deltaY, where);
        }
        return processed;
    }

    @Override
    public void onTouchStopped() {
        // Lets the header image close once the touch ends.
        if (mSwipeView != null) {
            mSwipeView.closeView();
        }
    }

    @Override
    public void onTouchStarted() {
        // Tells the header image a touch has begun.
        if (mSwipeView != null) {
            mSwipeView.onTouch();
        }
    }
}
