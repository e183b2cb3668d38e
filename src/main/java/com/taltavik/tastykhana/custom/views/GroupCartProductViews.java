/*
 * Builds the rows of a group-order cart, one row per participant, inside this vertical layout.
 * sortProducts groups the incoming products by participant into copied carrier products with
 * joined text and summed price. It then hands that map to addProductsToBasketView, which reuses,
 * inflates or removes child rows keyed by a view id derived from each carrier's product
 * identifier. Each row keeps its child views in a NormalViewHolder stored as the view's tag, which
 * is also how row children are told apart from other children. The success-screen flag decides
 * both which products are shown and whether delete buttons appear, and a delete tap forwards the
 * row's identifier to the listener.
 */
package com.taltavik.tastykhana.custom.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.CartProductsViewInterface;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.checkout.VendorCartProductResult;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupCartProductViews extends LinearLayout implements View.OnClickListener {

    /**
     * Cached child views of one row plus the identifier of the product the row was built for; the
     * same identifier becomes the delete button's tag.
     */
    static class ViewHolder {
        TextView userName;
        FoodPandaTextView productLine;
        TextView price;
        View removeButton;
        View separator;
        String identifier;
    }

    static class NormalViewHolder extends ViewHolder {
        VendorCartProductResult product;
    }

    private CartProductsViewInterface mListener;
    /**
     * Read both while grouping and while formatting rows, so set it before calling sortProducts.
     */
    private boolean mIsSuccessScreen;

    public GroupCartProductViews(Context context) {
        super(context);
    }

    public GroupCartProductViews(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public GroupCartProductViews(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public GroupCartProductViews(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public void setListener(CartProductsViewInterface listener) {
        mListener = listener;
    }

    public void setIsSuccessScreen(boolean isSuccessScreen) {
        mIsSuccessScreen = isSuccessScreen;
    }

    /**
     * An empty user name or display text hides the matching view with GONE so it takes no space;
     * the delete button is hidden on the success screen.
     */
    private void formatProductField(NormalViewHolder holder) {
        VendorCartProductResult product = holder.product;

        String userName = product.getGroupUserName();
        if (!TextUtils.isEmpty(userName)) {
            holder.userName.setText(userName);
            holder.userName.setVisibility(View.VISIBLE);
        } else {
            holder.userName.setVisibility(View.GONE);
        }

        String productLine = product.getDisplayMsg();
        if (!TextUtils.isEmpty(productLine)) {
            holder.productLine.setText(productLine);
            holder.productLine.setVisibility(View.VISIBLE);
        } else {
            holder.productLine.setVisibility(View.GONE);
        }

        if (mIsSuccessScreen) {
            holder.removeButton.setVisibility(View.GONE);
        } else {
            holder.removeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the row's child views once at inflation, so redraws of a reused row go through the
     * holder instead.
     */
    private void initViewHolder(ViewHolder holder, View view, String productIdentifier) {
        holder.identifier = productIdentifier;
        holder.removeButton = view.findViewById(R.id.deleteProduct);
        holder.userName = (TextView) view.findViewById(R.id.userName);
        holder.productLine = (FoodPandaTextView) view.findViewById(R.id.productList);
        holder.price = (TextView) view.findViewById(R.id.productPrice);
        holder.separator = view.findViewById(R.id.separator);
    }

    /**
     * Merges products by group user code, so a map key holds one row and a copy of the first
     * product seen for a user becomes the carrier of every later product's text and price. The
     * products themselves stay unchanged, so drawing the same answer again gives the same rows.
     */
    public void sortProducts(List<VendorCartProductResult> products) {
        HashMap<String, VendorCartProductResult> mUserProducts = new HashMap<>();

        if (products != null) {
            for (VendorCartProductResult product : products) {

                // The first product for a code becomes a copied carrier whose display text is
                // reset to that product's toString() text; each later product appends its own text
                // and adds its total price to that carrier. Example: two items for one code priced
                // 4.00 and 6.00 yield one row totalling 10.00.
                if(product.getGroupUserCode()  != null) {
                    if (mUserProducts.containsKey(product.getGroupUserCode())) {
                        VendorCartProductResult mergeProduct = mUserProducts.get(product.getGroupUserCode());
                        mergeProduct.appendDisplayMsg(product.toString());
                        mergeProduct.addTotalPrice(product.getTotalPrice());
                    } else {
                        VendorCartProductResult carrier = copyOf(product);
                        carrier.setDisplayMsg(product.toString());
                        mUserProducts.put(product.getGroupUserCode(), carrier);
                    }
                } else {
                    // Products without a user code are left out of the cart screen and shown only
                    // on the success screen, where they are all gathered under the single "owner"
                    // key.
                    if(! mIsSuccessScreen) {
                        continue;
                    }

                    if (mUserProducts.containsKey("owner")) {
                        VendorCartProductResult mergeProduct = mUserProducts.get("owner");
                        mergeProduct.appendDisplayMsg(product.toString());
                        mergeProduct.addTotalPrice(product.getTotalPrice());
                    } else {
                        VendorCartProductResult carrier = copyOf(product);
                        carrier.setDisplayMsg(product.toString());
                        // The owner row gets a translated label in place of a user name, so
                        // formatProductField shows it like any other participant.
                        carrier.setGroupUserName(TranslationUtils.getInstance().loadString(
                                FoodpandaApplication.getAppContext(),
                                null,
                                null,
                                R.string.NEXTGEN_GROUP_ORDER_YOU));
                        mUserProducts.put("owner", carrier);
                    }
                }

            }
        }

        addProductsToBasketView(mUserProducts);
    }

    /**
     * Copies by writing the product into a pooled Parcel and reading it back through CREATOR, so
     * the carrier can be changed without touching the caller's product; recycle runs in finally so
     * the parcel returns to the pool even if serialization throws.
     */
    private static VendorCartProductResult copyOf(VendorCartProductResult product) {
        Parcel parcel = Parcel.obtain();
        try {
            product.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return VendorCartProductResult.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Rows are matched to children by view id rather than by position, and the id of every row
     * kept in this pass is collected in keys for the cleanup below. New rows are appended in the
     * map's iteration order, which for a HashMap does not follow the input list.
     */
    public void addProductsToBasketView(HashMap<String, VendorCartProductResult> products) {

        List<Integer> keys = new ArrayList<Integer>();

        if (products != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (Map.Entry<String, VendorCartProductResult> entry : products.entrySet()) {

                VendorCartProductResult product = entry.getValue();
                String productIdentifier = product.getProductIdentifier();
                // A carrier keeps the product identifier of the first product seen for its user,
                // so that user's row keeps its view id across redraws as long as the same product
                // comes first.
                int viewId = Utils.generateLocalViewId(productIdentifier);
                keys.add(viewId);
                View view = findViewById(viewId);

                NormalViewHolder holder;
                // A child with this id but without a NormalViewHolder tag is not a row built here,
                // so it is removed and replaced by a freshly inflated row.
                if (view != null && view.getTag() instanceof NormalViewHolder) {
                    holder = (NormalViewHolder) view.getTag();
                    holder.identifier = productIdentifier;
                    holder.product = product;
                } else {
                    if (view != null) {
                        removeView(view);
                    }

                    // Inflated with attachToRoot false so the row gets this layout's params but is
                    // attached only once, through addView below.
                    view = inflater.inflate(R.layout.new_shopping_cart_group_product, this, false);
                    holder = new NormalViewHolder();
                    initViewHolder(holder, view, productIdentifier);
                    holder.product = product;
                    view.setTag(holder);
                    view.setId(viewId);
                }

                formatProductField(holder);
                holder.price.setText(Utils.formatCurrency(product.getTotalPrice()));
                // Every row first shows its separator; the last child's separator is hidden after
                // cleanup.
                holder.separator.setVisibility(View.VISIBLE);
                holder.removeButton.setOnClickListener(this);
                holder.removeButton.setTag(productIdentifier);

                // Reused rows already have this layout as parent, and adding a child that has a
                // parent throws.
                if (view.getParent() == null) {
                    addView(view);
                }
            }

        }

        // clear views which no longer exist
        int count = getChildCount();
        // Stale rows are collected first and removed after the loop, since removing while indexing
        // with getChildAt would shift later children and skip some. Only NormalViewHolder-tagged
        // children are candidates, so other children stay.
        ArrayList<View> removeViews = new ArrayList<View>();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view != null && !keys.contains(view.getId()) && view.getTag() instanceof NormalViewHolder) {
                removeViews.add(view);
            }
        }
        if (removeViews.size() > 0) {
            for(View view : removeViews) {
                ViewGroup parent = (ViewGroup)view.getParent();
                if(parent != null) {
                    try {
                        parent.removeView(view);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Runs after cleanup so the separator is hidden on whichever child is last now.
        if (getChildCount() > 0) {
            final View lastView = getChildAt(getChildCount() - 1);
            if (lastView.getTag() instanceof ViewHolder) {
                ((ViewHolder) lastView.getTag()).separator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        ShoppingCart cart = ShoppingCart.getInstance();
        if (cart == null) {
            return;
        }
        // The listener receives the tapped row's identifier; nothing happens without a cart
        // instance or a listener.
        if (v.getId() == R.id.deleteProduct) {
            String tag = (String) v.getTag();
            if (mListener != null) {
                mListener.onUserRemoved(tag);
            }
        }
    }
}
