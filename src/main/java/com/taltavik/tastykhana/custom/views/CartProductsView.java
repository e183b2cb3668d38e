/*
 * Shows the cart's line items as child rows of this layout and brings them in line with fresh data
 * on each call. addProductsToBasketView builds or reuses rows for products with no group user
 * code. addUnavailableProducts does the same for the cart singleton's invalid products. Each row
 * is found again by a view id derived from its product identifier and carries a holder in its tag;
 * rows whose id was not produced in the current pass are removed. One editing flag drives every
 * row's controls, and leaving edit mode through setIsEditing writes typed quantities back to the
 * cart.
 */
package com.taltavik.tastykhana.custom.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.CartProductsViewInterface;
import com.taltavik.tastykhana.data.models.checkout.LocalShoppingCartProduct;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.checkout.VendorCartProductResult;
import com.taltavik.tastykhana.data.models.reorder.ProductReorder;
import com.taltavik.tastykhana.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance is both the click listener and the text watcher for all of its rows, so events from
 * every row arrive at the same methods.
 */
public class CartProductsView extends LinearLayout implements View.OnClickListener, TextWatcher {
    /**
     * Read by every formatting pass and changed only through setIsEditing, so newly built rows
     * pick up the current mode.
     */
    private boolean mIsEditing;
    private CartProductsViewInterface mListener;

    /**
     * Caches a row's subviews and is stored as the row view's tag, which lets later passes
     * recognise a row, reuse it and tell the two row kinds apart.
     */
    static class ViewHolder {
        /**
         * Product identifier the row was built for; the row's view id is derived from it.
         */
        String identifier;
        EditText quantity;
        View quantityArea;
        View removeButton;
        TextView title;
        FoodPandaTextView toppings;
        View unavailableImage;
        TextView unavailableToppings;
        TextView price;
        TextView productQuantity;
        View separator;
    }

    /**
     * Row for an available product; the sweep in addProductsToBasketView removes only children
     * tagged with this type.
     */
    static class NormalViewHolder extends ViewHolder {
        VendorCartProductResult product;
    }

    /**
     * Row for a product the cart reports as invalid; swept only by addUnavailableProducts.
     */
    static class UnavailableViewHolder extends ViewHolder {
        ProductReorder product;
    }


    @SuppressLint("NewApi")
    public CartProductsView(Context context, AttributeSet attrs, int defStyle, int defStyleRez) {
        super(context, attrs, defStyle, defStyleRez);
    }

    @SuppressLint("NewApi")
    public CartProductsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CartProductsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CartProductsView(Context context) {
        super(context);
    }

    public void setListener(CartProductsViewInterface listener) {
        mListener = listener;
    }

    /**
     * Joins the string form of each optional with ", ", skipping empty ones: [cheese, "", olives]
     * gives "cheese, olives". A null or empty list gives "".
     */
    private String getToppingsText(List<?> optionals) {
        StringBuilder toppings = new StringBuilder();
        boolean first = true;
        if (optionals != null) {
            for (Object topping : optionals) {
                if (!TextUtils.isEmpty(topping.toString())) {
                    if (!first) {
                        toppings.append(", ");
                    }
                    toppings.append(topping.toString());
                    first = false;
                }
            }
        }
        return toppings.toString();
    }

    private void formatProductField(NormalViewHolder holder) {
        VendorCartProductResult product = holder.product;
        String title = product.getName();

        // A variation is added in parentheses, so "Pizza" with variation "Large" shows "Pizza
        // (Large)".
        if (!TextUtils.isEmpty(product.getVariationName())) {
            title += " (" + product.getVariationName() + ")";
        }
        holder.title.setText(title);

        String toppings = getToppingsText(product.getOptionals());

        // Outside edit mode visibility is not set here because updateEditingElements at the end
        // hides the toppings anyway.
        if (!TextUtils.isEmpty(toppings)) {
            if (mIsEditing) {
                holder.toppings.setVisibility(VISIBLE);
            }
            holder.toppings.setText(toppings);
        }
        else {
            holder.toppings.setVisibility(GONE);
        }

        String identifier = product.getProductIdentifier();
        // Unavailable options come from the local cart entry with the same identifier, not from
        // the product result, and are shown only when that entry exists and lists at least one.
        LocalShoppingCartProduct localProduct = null;
        if (ShoppingCart.getInstance() != null) {
            localProduct = ShoppingCart.getInstance().getCartProductWithIdentifier(identifier);
        }
        if (localProduct != null && localProduct.getUnavailableOptions().size() > 0) {
            toppings = getToppingsText(localProduct.getUnavailableOptions());
            if (!TextUtils.isEmpty(toppings)) {
                holder.unavailableToppings.setVisibility(VISIBLE);
                holder.unavailableToppings.setText(toppings);
            }
            else {
                holder.unavailableToppings.setVisibility(GONE);
            }
        }
        else {
            holder.unavailableToppings.setVisibility(GONE);
        }

        // The field is written only when the text differs, because setText fires this view's text
        // watcher and resets the cursor even when the value is unchanged.
        String oldText = holder.quantity.getText().toString();
        String text = NumberFormat.getNumberInstance().format(holder.product.getQuantity());

        if (!text.equals(oldText)) {
            holder.quantity.setText(text);
        }

        // The "N x " prefix appears only above one: quantity 3 shows "3 x ", while 1 or less
        // clears it.
        if (holder.product.getQuantity() > 1) {
            holder.productQuantity.setText(holder.product.getQuantity() + " x ");
        }
        else {
            holder.productQuantity.setText(null);
        }
        updateEditingElements(holder);
    }

    /**
     * An unavailable row gets a struck-through title and a fixed unavailable message in the
     * toppings line, shown only in edit mode.
     */
    private void formatProductField(UnavailableViewHolder holder) {
        ProductReorder product = holder.product;
        if (product.getProductVariation() != null && product.getProductVariation().getTitle() != null) {
            holder.title.setText(product.getTitle() + " (" + product.getProductVariation().getTitle() + ")");
        }
        else {
            holder.title.setText(product.getTitle());
        }
        // OR-ing adds strike-through while keeping the paint flags already set on the title.
        holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        holder.toppings.setCustomText(R.string.NEXTGEN_PRODUCT_UNAVAILABLE);
        if (mIsEditing) {
            holder.toppings.setVisibility(VISIBLE);
        }
        else {
            holder.toppings.setVisibility(GONE);
        }

        updateEditingElements(holder);
    }

    /**
     * Looks up every subview once per row; a layout missing one of these ids leaves that field
     * null.
     */
    private void initViewHolder(ViewHolder holder, View itemView, String identifier) {
        holder.identifier = identifier;
        holder.quantity = (EditText) itemView.findViewById(R.id.quantityEditText);
        holder.quantityArea = itemView.findViewById(R.id.itemQuantityArea);
        holder.productQuantity = (TextView) itemView.findViewById(R.id.productQuantity);
        holder.removeButton = itemView.findViewById(R.id.deleteProduct);
        holder.title = (TextView) itemView.findViewById(R.id.productTitle);
        holder.toppings = (FoodPandaTextView) itemView.findViewById(R.id.productToppings);
        holder.unavailableImage = itemView.findViewById(R.id.unavailableProduct);
        holder.unavailableToppings = (TextView) itemView.findViewById(R.id.productUnavailableToppings);
        holder.price = (TextView) itemView.findViewById(R.id.productPrice);
        holder.separator = itemView.findViewById(R.id.separator);
    }

    /**
     * Products that carry a group user code get no row here, and their ids stay out of idList, so
     * an earlier row for them is removed in the sweep.
     */
    public void addProductsToBasketView(List<VendorCartProductResult> products) {
        List<Integer> idList = new ArrayList<Integer>();
        if (products != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (VendorCartProductResult product : products) {
                if (product.getGroupUserCode() == null) {
                    String identifier = product.getProductIdentifier();

                    // Reuse depends on this id matching the id set on the row in an earlier call
                    // for the same identifier.
                    int localViewId = Utils.generateLocalViewId(identifier);
                    idList.add(localViewId);

                    View itemView = findViewById(localViewId);
                    NormalViewHolder holder;

                    // A row is reused only if its holder has the right kind; a row with this id
                    // but another holder is removed and inflated again.
                    if (itemView != null && itemView.getTag() instanceof NormalViewHolder) {
                        holder = (NormalViewHolder) itemView.getTag();
                        holder.identifier = identifier;
                        holder.product = product;
                    }
                    else {
                        if (itemView != null) {
                            removeView(itemView);
                        }
                        // Inflated without attaching, so the tag and id are set before addView.
                        itemView = inflater.inflate(R.layout.new_shopping_cart_product_item, this, false);
                        holder = new NormalViewHolder();
                        initViewHolder(holder, itemView, identifier);
                        holder.product = product;
                        itemView.setTag(holder);
                        itemView.setId(localViewId);
                    }

                    holder.unavailableImage.setVisibility(GONE);
                    formatProductField(holder);

                    ShoppingCart sp = ShoppingCart.getInstance();

                    // Total price is shown by default; in a group order where this user is not the
                    // owner, the price before discount replaces it.
                    holder.price.setText(Utils.formatCurrency(product.getTotalPrice()));

                    if (sp != null && sp.getGroupOrder() != null && !sp.getGroupOrder().isGroupOwner()) {
                        holder.price.setText(Utils.formatCurrency(product.getPriceBeforeDiscount()));
                    }

                    holder.separator.setVisibility(VISIBLE);
                    itemView.setOnClickListener(this);
                    holder.removeButton.setOnClickListener(this);
                    // Registered on every pass, including for reused rows.
                    holder.quantity.addTextChangedListener(this);
                    // The remove button carries the identifier so onClick can act without the
                    // holder.
                    holder.removeButton.setTag(identifier);
                    // Reused rows are already attached; only new rows are appended, so new
                    // products go to the end.
                    if (itemView.getParent() == null) {
                        addView(itemView);
                    }
                }
            }
        }

        // Stale rows are collected first and removed afterwards, because removing inside the index
        // loop would shift later children and skip some.
        int childCount = getChildCount();
        ArrayList<View> viewsToRemove = new ArrayList<View>();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null && !idList.contains(child.getId())) {
                if (child.getTag() instanceof NormalViewHolder) {
                    viewsToRemove.add(child);
                }
            }
        }
        if (viewsToRemove.size() > 0) {
            for (View view : viewsToRemove) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    try {
                        parent.removeView(view);
                    }
                    catch (Exception ex) {
                        //ignore any exception while removing the view
                    }
                }
            }
        }

        // Hides the separator of the last child so no line follows the final row; each normal row
        // set it visible above.
        if (getChildCount() > 0) {
            final View view = getChildAt(getChildCount() - 1);

            if (view.getTag() instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                viewHolder.separator.setVisibility(GONE);
            }
        }
    }

    /**
     * Does nothing when there is no cart; unlike the normal pass, rows here get no item click
     * listener or text watcher, so tapping them never reaches onProductClicked.
     */
    public void addUnavailableProducts() {
        if (ShoppingCart.getInstance() != null) {
            List<ProductReorder> products = ShoppingCart.getInstance().getInvalidShoppingCartProducts();
            List<Integer> idList = new ArrayList<Integer>();
            if (products != null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                for (ProductReorder product : products) {
                    String identifier = product.getProductIdentifier();

                    int localViewId = Utils.generateLocalViewId(identifier);
                    idList.add(localViewId);

                    View itemView = findViewById(localViewId);
                    UnavailableViewHolder holder;

                    if (itemView != null && itemView.getTag() instanceof UnavailableViewHolder) {
                        holder = (UnavailableViewHolder) itemView.getTag();
                        holder.identifier = identifier;
                        holder.product = product;
                    }
                    else {
                        if (itemView != null) {
                            removeView(itemView);
                        }
                        itemView = inflater.inflate(R.layout.new_shopping_cart_product_item, this, false);
                        holder = new UnavailableViewHolder();
                        initViewHolder(holder, itemView, identifier);
                        holder.product = product;
                        // Set only when the row is created; reused rows keep the colour.
                        holder.price.setTextColor(getResources().getColor(R.color.grey_cart_separator));
                        itemView.setTag(holder);
                        itemView.setId(localViewId);
                    }
                    formatProductField(holder);
                    holder.removeButton.setOnClickListener(this);
                    holder.removeButton.setTag(identifier);
                    if (itemView.getParent() == null) {
                        addView(itemView);
                    }
                }
            }

            // Same collect-then-remove sweep, limited to unavailable rows, so normal rows survive
            // this pass.
            int childCount = getChildCount();
            ArrayList<View> viewsToRemove = new ArrayList<View>();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child != null && !idList.contains(child.getId())) {
                    if (child.getTag() instanceof UnavailableViewHolder) {
                        viewsToRemove.add(child);
                    }
                }
            }
            if (viewsToRemove.size() > 0) {
                for (View view : viewsToRemove) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null) {
                        try {
                            parent.removeView(view);
                        }
                        catch (Exception ex) {
                            //ignore any exception while removing the view
                        }
                    }
                }
            }
        }
    }

    /**
     * The remove button first sets the quantity to 0 in the cart; if the cart reports a removal
     * the listener is told. Otherwise the identifier is tried as an invalid product, and on
     * success the unavailable rows are rebuilt. With no cart every click is ignored.
     */
    @Override
    public void onClick(View view) {
        if (ShoppingCart.getInstance() != null) {
            if (view.getId() == R.id.deleteProduct) {
                String identifier = (String) view.getTag();
                boolean shouldBeRemoved = ShoppingCart.getInstance().updateCartProduct(identifier, 0);
                if (shouldBeRemoved) {
                    if (mListener != null) {
                        mListener.onProductRemoved(identifier);
                    }
                }
                else {
                    if (ShoppingCart.getInstance().removeInvalidProduct(identifier)) {
                        addUnavailableProducts();
                    }
                }
            }
            else {
                // Only normal rows report item clicks.
                if (view.getTag() instanceof NormalViewHolder) {
                    final NormalViewHolder holder = (NormalViewHolder) view.getTag();
                    if (mListener != null) {
                        mListener.onProductClicked(holder.identifier);
                    }
                }
            }
        }
    }

    /**
     * In edit mode the quantity field and remove button show and the "N x " prefix hides; toppings
     * show only if they have text. Unavailable rows also hide their price and grey their title.
     * View mode reverses this.
     */
    private void updateEditingElements(ViewHolder holder) {
        if (mIsEditing) {
            holder.productQuantity.setVisibility(GONE);
            holder.quantityArea.setVisibility(View.VISIBLE);
            if (holder.toppings.getText().length() > 0) {
                holder.toppings.setVisibility(VISIBLE);
            }
            holder.removeButton.setVisibility(View.VISIBLE);
            if (holder instanceof UnavailableViewHolder) {
                holder.price.setVisibility(GONE);
                holder.title.setTextColor(getResources().getColor(R.color.grey_cart_toppings));
            }
        }
        else {
            holder.quantityArea.setVisibility(GONE);
            holder.removeButton.setVisibility(GONE);
            holder.toppings.setVisibility(GONE);
            holder.productQuantity.setVisibility(View.VISIBLE);
            if (holder instanceof UnavailableViewHolder) {
                holder.price.setVisibility(VISIBLE);
                holder.title.setTextColor(getResources().getColor(R.color.grey_text_product_details));
            }
        }
    }

    /**
     * Parses the typed quantity and sends it to the cart only if it differs from the product's;
     * returns the cart's answer. Unparsable text, such as an empty field, is reset to the stored
     * quantity and reports no change.
     */
    private boolean updateProductQuantityInCart(NormalViewHolder holder) {
        boolean changed = false;
        if (holder.product != null && ShoppingCart.getInstance() != null) {
            try {
                int quantity = Integer.parseInt(holder.quantity.getText().toString());
                if (quantity != holder.product.getQuantity()) {
                    changed = ShoppingCart.getInstance().updateCartProduct(holder.identifier, quantity);
                    // The local quantity follows the typed value whatever the cart returned, so
                    // the next comparison uses it.
                    holder.product.setQuantity(quantity);
                }
            }
            catch (NumberFormatException ex) {
                holder.quantity.setText(NumberFormat.getNumberInstance().format(holder.product.getQuantity()));
            }
        }
        return changed;
    }

    /**
     * Leaving edit mode commits the quantity of every normal row and returns true if any commit
     * reported a change; entering edit mode returns false.
     */
    public boolean setIsEditing(boolean isEditing) {
        boolean changed = false;
        mIsEditing = isEditing;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view.getTag() instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) view.getTag();
                updateEditingElements(holder);

                if (!isEditing) {
                    if (holder instanceof NormalViewHolder) {
                        // The commit is called before the flag is checked, so every row is
                        // committed even after an earlier one reported a change.
                        if (updateProductQuantityInCart((NormalViewHolder) holder) || changed) {
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Caps a quantity at 20. Non-digits are stripped only for parsing: "35" is replaced by "20",
     * "12" stays. The replacement fires this method again, which stops because 20 is not above 20;
     * text with no digits fails to parse and is left as it is.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s != null && s.length() > 0) {
            String sText = s.toString();
            sText = sText.replaceAll("\\D+", "");
            try {
                Integer nr = Integer.valueOf(sText);
                if (nr > 20) {
                    s.clear();
                    s.append(String.valueOf(20));
                }
            }
            catch (NumberFormatException ex) {
                //NumberFormatException may occur while parsing
            }
        }
    }
}
