/*
 * Shows the products of one menu category, taken from the shopping cart's current vendor, in a
 * list, and adds products to the cart by two paths. Tapping a row opens the product details
 * activity for a result, and the returned cart product is added. Tapping a row's cart button adds
 * the product's first variation directly or, if that variation has optionals, first shows a
 * topping picker whose choices return through onChoicesSelected. mCurrentProduct carries the
 * product from the button tap to the picker callback, and a positive product id in the arguments
 * opens that product automatically once the activity is created.
 */
package com.taltavik.tastykhana.fragments.restaurant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.ProductsListAdapter;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.custom.views.SwipeableView;
import com.taltavik.tastykhana.data.models.checkout.CartChoice;
import com.taltavik.tastykhana.data.models.checkout.LocalShoppingCartProduct;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.vendors.Menu;
import com.taltavik.tastykhana.data.models.vendors.MenuCategory;
import com.taltavik.tastykhana.data.models.vendors.Product;
import com.taltavik.tastykhana.data.models.vendors.ProductVariation;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.fragments.pickers.restaurant.ToppingPagerPickerFragment;
import com.taltavik.tastykhana.fragments.tutorial.HelpDialogFragment;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.ProductChoicesHandler;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A Fragment for showing restaurant products. The user can tap a product or
 * its cart button; the host receives callbacks through the RestaurantListener.
 */
public class RestaurantProductsFragment extends RestaurantFragmentWithSearch<Product>
        implements AdapterView.OnItemClickListener, View.OnClickListener, SwipeableView.SwipeListenerInterface,
        ToppingPagerPickerFragment.ChoicesPickerListener {
    public static final String BUNDLE_MENU_CATEGORY_ID = "menu_category_id";
    public static final String BUNDLE_PRODUCT = "product";
    public static final String BUNDLE_PRODUCT_ID = "product_id";
    public static final String BUNDLE_MENU_ID = "menu_id";
    public static final String BUNDLE_PRODUCT_VARIATION = "product_variation";
    public static final String TAG = "RestaurantProductsFragment";
    public static final String SCREEN_NAME = "Restaurant Products Screen";
    /**
     * Tag used to find a showing topping picker, so a second picker or a details screen is not
     * opened over it.
     */
    private static final String PICKER_TAG = "picker_tag";
    /**
     * Request code that onActivityResult matches to recognise a reply from the product details
     * activity.
     */
    private static final int PRODUCT_DETAILS_CODE = 1;
    private ProductsListAdapter mAdapter;
    private ListView mListView;
    private int mMenuCategoryId;
    private int mMenuId;
    private MenuCategory mMenuCategory;
    /**
     * Product and variation ids to open automatically; zero means none, and both are reset to zero
     * after the one automatic opening.
     */
    private int mProductId, mProductVariationId;
    /**
     * Product whose cart button was tapped, kept until onToppingsSelected clears it and saved with
     * the instance state.
     */
    private Product mCurrentProduct;

    /**
     * Builds the arguments that onCreate reads, e.g. getParameters(3, 12, 0, 0) shows category 12
     * of menu 3 without opening any product.
     */
    public static final Bundle getParameters(int menuId, int menuCategoryId, int productId, int variationId) {
        Bundle parameterBundle = new Bundle();
        parameterBundle.putInt(BUNDLE_MENU_ID, menuId);
        parameterBundle.putInt(BUNDLE_MENU_CATEGORY_ID, menuCategoryId);
        parameterBundle.putInt(BUNDLE_PRODUCT_ID, productId);
        parameterBundle.putInt(BUNDLE_PRODUCT_VARIATION, variationId);
        return parameterBundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created empty before any view exists so onCreateView can hand it to the list;
        // updateAdapterProducts fills it later.
        mAdapter = new ProductsListAdapter(new ArrayList<Product>(), this, this);
        // Saved state wins over arguments, and it restores only menu, category and current
        // product, so the product ids stay zero and no automatic opening follows a recreation.
        if (savedInstanceState != null) {
            mMenuId = savedInstanceState.getInt(BUNDLE_MENU_ID);
            mMenuCategoryId = savedInstanceState.getInt(BUNDLE_MENU_CATEGORY_ID);
            mCurrentProduct = savedInstanceState.getParcelable(BUNDLE_PRODUCT);
        } else if (getArguments() != null) {
            mMenuId = getArguments().getInt(BUNDLE_MENU_ID);
            mMenuCategoryId = getArguments().getInt(BUNDLE_MENU_CATEGORY_ID);
            mProductId = getArguments().getInt(BUNDLE_PRODUCT_ID);
            mProductVariationId = getArguments().getInt(BUNDLE_PRODUCT_VARIATION);
        }

        // Each level is null-checked; if the menu or category is not found, mMenuCategory stays
        // null, the list stays empty and the title falls back to the categories string.
        Menu menu = null;
        if (ShoppingCart.getInstance() != null) {
            if (ShoppingCart.getInstance().getCurrentVendor() != null) {
                if (ShoppingCart.getInstance().getCurrentVendor().getMenus() != null)
                    menu = Utils.getListElementViaId(ShoppingCart.getInstance().getCurrentVendor().getMenus(), mMenuId);
            }
        }

        if (menu != null)
            mMenuCategory = Utils.getListElementViaId(menu.getMenuCategories(), mMenuCategoryId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The vendor comes from the host listener, which is dereferenced without a check and so
        // must be set by this point.
        if (mMenuCategory != null) {
            Vendor vendor = mRestaurantListener.getCurrentVendor();
            updateAdapterProducts(mMenuCategory.getProducts(), vendor);
        }

        // The variation id is still set when onProductTapped passes it to the details screen, and
        // only then are both ids zeroed.
        if (mProductId > 0 && mMenuCategory != null) {
            Product product = Utils.getListElementViaId(mMenuCategory.getProducts(), mProductId);
            if (product != null) {
                onProductTapped(product);
                mProductId = 0;
                mProductVariationId = 0;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.products_list_fragment_layout, container, false);
        mListView = (ListView) v.findViewById(android.R.id.list);

        setListHeader(mListView, inflater, mAdapter);

        mListView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws every row each time the fragment starts, so changes made while another screen
        // was in front are shown.
        mAdapter.notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    private void updateAdapterProducts(List<Product> products, Vendor vendor) {
        // Needs a non-empty list and a vendor; otherwise, e.g. for a category with zero products,
        // the adapter is cleared and onDataChanged is not called.
        if (products != null && !products.isEmpty() && vendor != null) {
            if (mAdapter != null) {
                mAdapter.clear();
                mAdapter.addAll(products);
                mAdapter.notifyDataSetChanged();
            } else {
                // Reached only when the adapter is null; it is set on the list only if the view
                // already exists.
                mAdapter = new ProductsListAdapter(products, this, this);
                if (mListView != null)
                    mListView.setAdapter(mAdapter);
            }
            onDataChanged(products);
        } else if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getTitle(Context context) {
        // Without a category, the translated categories string is shown as the title.
        if (mMenuCategory == null)
            return TranslationUtils.getInstance().loadString(context, null, mTitleListener, R.string.NEXTGEN_CATEGORIES);
        else
            return mMenuCategory.getName();
    }

    @Override
    protected String getScreenName() {
        return SCREEN_NAME;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(BUNDLE_MENU_ID, mMenuId);
        outState.putInt(BUNDLE_MENU_CATEGORY_ID, mMenuCategoryId);
        outState.putInt(BUNDLE_PRODUCT_ID, mProductId);
        outState.putParcelable(BUNDLE_PRODUCT, mCurrentProduct);
        outState.putInt(BUNDLE_PRODUCT_VARIATION, mProductVariationId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Set a new MenuCategory for this Fragment. It will refresh data in order
     * to show it
     *
     * @param menuCat MenuCategory to show
     */
    public void setMenuCategory(MenuCategory menuCat) {
        // Passing null clears the list, since products stays null and updateAdapterProducts takes
        // its clearing branch.
        mMenuCategory = menuCat;
        List<Product> products = null;
        if (mMenuCategory != null)
            products = mMenuCategory.getProducts();
        Vendor vendor = mRestaurantListener.getCurrentVendor();
        updateAdapterProducts(products, vendor);
    }

    private void onProductTapped(Product product) {
        TrackingMaster.addTrackingParam("p", "" + product.getId());
        TrackingMaster.trackProductOpened(product.getTitle());
        // Taps are ignored while the topping picker is showing.
        Fragment fr = getChildFragmentManager().findFragmentByTag(PICKER_TAG);
        if (fr == null) {
            // Needs mMenuCategory to be set; its name is copied onto the product before the
            // product is bundled for the details screen.
            product.setProductCategoryName(mMenuCategory.getName());
            Intent i = NavigationUtils.goToProductDetailsActivity(getActivity());
            // The variation id is nonzero only during the automatic opening from the arguments.
            i.putExtras(ProductDetailsFragment.getBundle(product, mProductVariationId));
            startActivityForResult(i, PRODUCT_DETAILS_CODE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When the position yields no product, the list is only redrawn.
        Product product = (Product) parent.getItemAtPosition(position);
        if (product != null)
            onProductTapped(product);
        else if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(Object item) {
        if (item instanceof Product) {
            Product product = (Product) item;
            onProductTapped(product);
        }
    }

    private void showToppingPicker(Product product, ProductVariation productVariation) {
        // Checks for a showing picker so repeated taps cannot stack pickers.
        boolean pickerIsShown = getChildFragmentManager().findFragmentByTag(PICKER_TAG) != null;
        if (!pickerIsShown && product != null && productVariation != null) {
            // The handler starts from the variation's optionals and the product's half flag; the
            // picker also gets every variation with this one preselected.
            ProductChoicesHandler handler = new ProductChoicesHandler(productVariation.getMenuOptionals(), product.hasHalf(), null);
            ToppingPagerPickerFragment fragment = ToppingPagerPickerFragment.getInstance(handler, product.getProductVariations(), productVariation, 0, this.getScreenName());
            showDialogFragment(fragment, PICKER_TAG, getChildFragmentManager());
        }
    }

    @Override
    public void onClick(View v) {
        // The cart button's tag holds its row's adapter position as an Integer.
        if (v.getId() == R.id.rightView) {
            mCurrentProduct = (Product) mAdapter.getItem((Integer) v.getTag());

            // Only the first variation is used; a product with no variations gets an error toast
            // instead.
            if (mCurrentProduct != null && mCurrentProduct.getProductVariations() != null && mCurrentProduct.getProductVariations().size() > 0) {
                ProductVariation productVariation = mCurrentProduct.getProductVariations().get(0);
                if (productVariation.hasMenuOptionals())
                    showToppingPicker(mCurrentProduct, productVariation);
                else
                    onToppingsSelected(null, productVariation);
            } else
                Utils.showToast(getActivity(), R.string.NEXTGEN_STRING_ERROR_OCCURRED);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The details activity returns the chosen cart product under the extra "result"; any other
        // reply is ignored.
        if (requestCode == PRODUCT_DETAILS_CODE && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            Object productTmp = data.getExtras().getParcelable("result");
            LocalShoppingCartProduct product = (LocalShoppingCartProduct) productTmp;
            addToCart(product);
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
    }

    private boolean addToCart(LocalShoppingCartProduct product) {
        if (ShoppingCart.getInstance() != null) {
            // Utils.checkClosed runs before every add attempt.
            Utils.checkClosed(this);
            // Returns true whenever the cart accepts the product, even when no listener is set to
            // show the basket help or hear of the update.
            if (ShoppingCart.getInstance().addToCart(product)) {
                // Help overlay for the basket
                if (mRestaurantListener != null) {
                    HelpDialogFragment.showHelpDialogIfNeeded(HelpDialogFragment.BASKET_KEY, this);
                    mRestaurantListener.onCartUpdated();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the current product with the given choices to the cart and closes
     * its swiped row on success
     *
     * @param choices        List of the selected toppings
     * @param productVariation The Product Variation of the new item
     */
    private void onToppingsSelected(ArrayList<CartChoice> choices, ProductVariation productVariation) {
        if (mCurrentProduct != null) {
            LocalShoppingCartProduct product = new LocalShoppingCartProduct(mCurrentProduct, productVariation, choices, 1);
            boolean added = addToCart(product);
            if (added) {
                if (mListView != null && mAdapter != null) {
                    // Converts an adapter position to a child index: with the first visible
                    // position 5 and one header, firstPosition is 4, so a product at adapter
                    // position 6 is child 2.
                    int firstPosition = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
                    int position = mAdapter.getPosition(mCurrentProduct) - firstPosition;
                    // A row outside the visible children is off screen and is left as it is.
                    if ((position >= 0) && (position < mListView.getChildCount())) {
                        SwipeableView wantedView = ((SwipeableView) mListView.getChildAt(position));
                        if (wantedView != null)
                            wantedView.setState(0, true);
                    }
                }
            }
            // Cleared whether or not the add succeeded, so a later picker callback cannot reuse
            // it.
            mCurrentProduct = null;
        }
    }

    @Override
    public void onViewTranslated(final View view, final boolean isOpened) {
        if (mListView != null) {
            // Deferred to the list's queue, so the run first checks that the fragment is still
            // added and the view still attached.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter == null || view == null || view.getParent() == null || !isAdded() || isRemoving())
                        return;

                    Product product = null;
                    try {
                        // The tag gives the adapter position; if it yields no product, the
                        // position is looked up from the view in the list.
                        if (view.getTag() instanceof Integer)
                            product = (Product) mAdapter.getItem((Integer) view.getTag());

                        if (product == null) {
                            int pos = mListView.getPositionForView(view);
                            product = (Product) mListView.getItemAtPosition(pos);
                        }

                        // Records the open or closed state against the product id; a null product
                        // ends this silently through the catch.
                        mAdapter.setItemOpened(product.getId(), isOpened);
                        mAdapter.notifyDataSetChanged();
                    } catch (NullPointerException e) {

                    }
                }
            });
        }
    }

    @Override
    public void performClick(View view) {
        if (mListView != null) {
            // Turns a tap on the swipeable row into a list item click, which arrives in
            // onItemClick.
            int pos = mListView.getPositionForView(view);
            mListView.performItemClick(view, pos, view.getId());
        }
    }

    @Override
    public void onChoicesSelected(ProductChoicesHandler choiceHandler, ProductVariation productVariation) {
        // Merges the picker's choices into one list, then takes the same path as a variation
        // without optionals.
        ArrayList<CartChoice> cartChoices = ProductChoicesHandler.mergeCartChoices(choiceHandler);
        onToppingsSelected(cartChoices, productVariation);
    }
}
