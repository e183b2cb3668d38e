/*
 * Fills a product menu list in which each normal row is a SwipeableView showing a product's title,
 * description, image and price, with an add-to-basket view revealed by swiping. The price fields
 * depend on the ShoppingCart. Products already in the cart show their quantity and cart price, and
 * the rest show the cheapest variation's price, with a "from" label when there are several
 * variations. Which rows are open is kept per product id in mOpenedProducts, set through
 * setItemOpened and applied again each time a row is bound, so a recycled row does not keep
 * another product's state.
 */
package com.taltavik.tastykhana.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.images.FPImageView;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.SwipeableView;
import com.taltavik.tastykhana.custom.views.SwipeableView.SwipeListenerInterface;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.vendors.Product;
import com.taltavik.tastykhana.data.models.vendors.ProductVariation;
import com.taltavik.tastykhana.utils.Utils;

import java.text.NumberFormat;
import java.util.List;

public class ProductsListAdapter extends LocalEventsAdapter<Product> {
    private LayoutInflater mInflater;
    private SwipeListenerInterface mSwipeListener;
    private OnClickListener mAddToBasketListener;

    /**
     * Keyed by product id rather than position, so the state stays with the product when rows are
     * recycled or events shift positions.
     */
    private SparseArrayCompat<Boolean> mOpenedProducts = new SparseArrayCompat<>();

    public ProductsListAdapter(List<Product> objects, SwipeListenerInterface swipeListenerInterface, OnClickListener addToBasket) {
        super(objects);
        this.mSwipeListener = swipeListenerInterface;
        this.mAddToBasketListener = addToBasket;
    }

    private void updateQuantityRelatedFields(final View view, Product item) {
        int quantity;
        // With no cart instance the quantity counts as 0, which selects the menu-price branch
        // below.
        if (ShoppingCart.getInstance() != null) {
            quantity = ShoppingCart.getInstance().getQuantityForProduct(item);
        }
        else {
            quantity = 0;
        }

        TextView fromLabel = (TextView) view.findViewById(R.id.fromLabel);
        FoodPandaTextView oldPrice = (FoodPandaTextView) view.findViewById(R.id.oldPriceTextView);
        FoodPandaTextView newPrice = (FoodPandaTextView) view.findViewById(R.id.reducedPriceTextView);
        View productImage = view.findViewById(R.id.boughtProductImage);
        FoodPandaTextView productCount = (FoodPandaTextView) view.findViewById(R.id.boughtProductsCount);
        View productImageHolder = view.findViewById(R.id.productImageHolder);
        NumberFormat numberFormat = NumberFormat.getNumberInstance();

        // In-cart branch: the price line shows quantity and cart price in green, and the old price
        // and "from" label are hidden.
        if (quantity > 0) {
            productImageHolder.setVisibility(View.VISIBLE);
            fromLabel.setVisibility(View.GONE);
            oldPrice.setVisibility(View.GONE);
            double price = 0;
            if (ShoppingCart.getInstance() != null) {
                price = ShoppingCart.getInstance().getPriceForProduct(item);
            }

            newPrice.setCustomText(R.string.NEXTGEN_PRICE_QUANTITY_PARAMETERS, numberFormat.format(quantity), Utils.formatCurrency(price));
            newPrice.setVisibility(View.VISIBLE);
            newPrice.setTextColor(view.getContext().getResources().getColor(R.color.normal_green));
            productImage.setVisibility(View.VISIBLE);
            productCount.setVisibility(View.VISIBLE);
            productCount.setCustomText(R.string.NEXTGEN_quantity_number_parameter,numberFormat.format(quantity));
        }
        else {
            productImage.setVisibility(View.GONE);
            productCount.setVisibility(View.GONE);
            productImageHolder.setVisibility(View.GONE);
            newPrice.setTextColor(view.getContext().getResources().getColor(R.color.grey_products_price));

            ProductVariation minVariation = null;
            // "from" appears only with two or more variations; a single variation's price is shown
            // without it.
            if (item.getProductVariations() != null && item.getProductVariations().size() > 1) {
                fromLabel.setVisibility(View.VISIBLE);
            }
            else {
                fromLabel.setVisibility(View.GONE);
            }
            if (item.getProductVariations() != null) {
                // Picks the cheapest variation, and a tie keeps the earlier one: with prices 5.0,
                // 4.0 and 4.0 the second variation wins.
                for (ProductVariation pv : item.getProductVariations()) {
                    if (minVariation == null) {
                        minVariation = pv;
                    }
                    else if (pv.getPrice() < minVariation.getPrice()) {
                        minVariation = pv;
                    }
                }
            }

            // Strike-through is added to the label's current paint flags; the old price stays
            // hidden unless the check below shows it.
            oldPrice.setPaintFlags(fromLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            oldPrice.setVisibility(View.GONE);

            if (minVariation != null) {
                // The old price is shown only when price differs from priceWithoutDiscount and
                // priceWithoutDiscount is non-zero, e.g. 4.0 against 5.0.
                if (minVariation.getPrice() != minVariation.getPriceWithoutDiscount()) {
                    if (minVariation.getPriceWithoutDiscount() != 0.0) {
                        oldPrice.setVisibility(View.VISIBLE);
                        
                        oldPrice.setText(minVariation.getPriceFormatted());
                    }
                }

                newPrice.setText(minVariation.getDiscountPriceFormatted());
                newPrice.setVisibility(View.VISIBLE);
            }
            else {
                // Without any variation there is no price to show, so the price line is hidden.
                newPrice.setVisibility(View.GONE);
            }
        }
    }

    private void updateAddToBasketButton(SwipeableView  swipeableView, int position, Product item) {
        View addToBasketView = swipeableView.findViewById(R.id.rightView);
        // Both views carry the adapter position so mSwipeListener and mAddToBasketListener can
        // find the row's product.
        swipeableView.setTag(position);
        addToBasketView.setTag(position);
        swipeableView.setSwipeListener(mSwipeListener);
        // Products never recorded through setItemOpened default to false.
        boolean isOpened = mOpenedProducts.get(item.getId(), false);
        swipeableView.setState(isOpened ? 2 : 0, false);
        addToBasketView.setOnClickListener(mAddToBasketListener);
    }

    @Override
    public View getNormalView(int position, View convertView, ViewGroup parent) {
        View result = convertView;

        if (result == null) {
            // The products_list_item_holder root must be a SwipeableView, because
            // updateAddToBasketButton casts it.
            result = getLayoutInflater(parent.getContext()).inflate(R.layout.products_list_item_holder, parent, false);
        }

        final Product item = (Product) getItem(position);

        // Fill the view
        TextView productTitle = (TextView)result.findViewById(R.id.productTitle);
        productTitle.setText(item.getTitle());

        TextView description = (TextView) result.findViewById(R.id.productDescription);
        if ((item.getDescription() != null) && (item.getDescription().length() > 0)) {
            description.setVisibility(View.VISIBLE);
            description.setText(item.getDescription());
        }
        else {
            description.setVisibility(View.GONE);
        }

        // Runs before the image step, which shows the image holder again when the product has an
        // image, even if this step hid it.
        updateQuantityRelatedFields(result, item);
        FPImageView image = (FPImageView)result.findViewById(R.id.productImage);
        String imageUrl = item.getFilePath();

        if (imageUrl != null) {
            View imageHolder = result.findViewById(R.id.productImageHolder);
            imageHolder.setVisibility(View.VISIBLE);
            image.setVisibility(View.VISIBLE);
            image.loadUrl(imageUrl);
        }
        else {
            image.setVisibility(View.GONE);
        }

        // Background alternates by adapter position, so any event rows above count toward the
        // parity.
        if (position % 2 == 1) {
            result.setBackgroundResource(R.drawable.selector_products_list_darken);
        }
        else {
            result.setBackgroundResource(R.drawable.selector_products_list_row);
        }

        updateAddToBasketButton((SwipeableView)result, position, item);

        return result;
    }

    /**
     * The inflater is created from the first context seen and reused for every later row.
     */
    private LayoutInflater getLayoutInflater(Context context) {
        if (mInflater == null) {
            mInflater = LayoutInflater.from(context);
        }
        return mInflater;
    }

    /**
     * Only records the state; it takes effect the next time that product's row is bound.
     */
    public void setItemOpened(int itemId, boolean open){
        mOpenedProducts.put(itemId, open);
    }
}
