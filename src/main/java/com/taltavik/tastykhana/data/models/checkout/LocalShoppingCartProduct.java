/*
 * Models one line of a local shopping cart: a product, its chosen variation, a quantity, the
 * options picked under each choice, and options flagged unavailable. The identifier joins the
 * variation id with the sorted option ids. hashCode and equals build on it, so lines with the same
 * variation and options match whatever order the options were picked in. toJson produces the
 * request shape, and mustAddMoreItems checks the variation's mandatory choices against the picks.
 */
package com.taltavik.tastykhana.data.models.checkout;

import android.os.Parcel;
import android.os.Parcelable;

import com.taltavik.tastykhana.data.models.vendors.Choice;
import com.taltavik.tastykhana.data.models.vendors.Product;
import com.taltavik.tastykhana.data.models.vendors.ProductVariation;
import com.taltavik.tastykhana.fragments.pickers.restaurant.ToppingPickerFragment;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalShoppingCartProduct implements Parcelable {

    private Product mProduct;
    private ProductVariation mProductVariation;
    private int mQuantity;

    private ArrayList<CartChoice> mChoices = new ArrayList<CartChoice>();
    /**
     * Only set through setUnavailableChoices or a Parcel; the other constructors leave it empty.
     */
    private ArrayList<CartOption> mUnavailableOptions = new ArrayList<CartOption>();

    /**
     * A new line starts at quantity 1, with product and variation null until set.
     */
    public LocalShoppingCartProduct() {
        mQuantity = 1;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: product, variation, quantity,
     * choices, unavailable options.
     */
    public LocalShoppingCartProduct(Parcel parcel) {
        this.mProduct = parcel.readParcelable(Product.class.getClassLoader());
        this.mProductVariation = parcel.readParcelable(ProductVariation.class.getClassLoader());
        this.mQuantity = parcel.readInt();
        mChoices = parcel.readArrayList(CartChoice.class.getClassLoader());
        mUnavailableOptions = parcel.readArrayList(CartOption.class.getClassLoader());
    }

    /**
     * A null choice list becomes an empty one. A non-null list is kept as the same reference, not
     * copied, so later updateChoices calls clear and refill the caller's list.
     */
    public LocalShoppingCartProduct(Product product, ProductVariation productVariation, ArrayList<CartChoice> cartChoices, int quantity) {
        mProduct = product;
        mProductVariation = productVariation;
        if (cartChoices != null) {
            mChoices = cartChoices;
        } else {
            mChoices = new ArrayList<CartChoice>();
        }
        mQuantity = quantity;
    }

    public Product getProduct() {
        return mProduct;
    }

    public void setProduct(Product mProduct) {
        this.mProduct = mProduct;
    }

    public ProductVariation getProductVariation() {
        return mProductVariation;
    }

    public void setProductVariation(ProductVariation mProductVariation) {
        this.mProductVariation = mProductVariation;
    }

    /**
     * Edits the existing list in place, so a reference obtained earlier from getChoices sees the
     * new contents; null leaves it empty.
     */
    public void updateChoices(ArrayList<CartChoice> choices) {
        mChoices.clear();
        if (choices != null) {
            mChoices.addAll(choices);
        }
    }

    public ArrayList<CartChoice> getChoices() {
        return mChoices;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int qty) {
        mQuantity = qty;
    }

    public void addQuantity(int qty) {
        mQuantity = mQuantity + qty;
    }

    /**
     * Collects the options of every choice and sorts them by CartOption's natural order, so the
     * string does not depend on pick order. It then prefixes each id with an underscore; null or
     * empty input gives "".
     */
    private String getOptionsAsString(ArrayList<CartChoice> cartChoices) {
        String cartOptionIds = "";
        if (cartChoices != null) {
            ArrayList<CartOption> sortedOptions = new ArrayList<CartOption>();
            for (CartChoice choice : cartChoices) {
                sortedOptions.addAll(choice.getCartOptions());
            }
            Collections.sort(sortedOptions);
            for (CartOption option : sortedOptions) {
                cartOptionIds = cartOptionIds + "_" + option.getId();
            }
        }
        return cartOptionIds;
    }

    @Override
    public int hashCode() {
        if (mProductVariation != null) {
            return getIdentifier().hashCode();
        }
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LocalShoppingCartProduct) {
            return this.hashCode() == o.hashCode();
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.mProduct, flags);
        dest.writeParcelable(this.mProductVariation, flags);
        dest.writeInt(this.mQuantity);
        dest.writeList(this.mChoices);
        dest.writeList(this.mUnavailableOptions);
    }

    public static final Parcelable.Creator<LocalShoppingCartProduct> CREATOR = new Parcelable.Creator<LocalShoppingCartProduct>() {
        @Override
        public LocalShoppingCartProduct createFromParcel(Parcel source) {
            return new LocalShoppingCartProduct(source);
        }

        @Override
        public LocalShoppingCartProduct[] newArray(int size) {
            return new LocalShoppingCartProduct[size];
        }
    };

    /**
     * Variation 12 with options whose natural order puts id 3 before id 7 gives "12_3_7". With no
     * options it gives "12", and without a variation it gives "".
     */
    public String getIdentifier() {
        String identifier = "";
        if (mProductVariation != null) {
            identifier = mProductVariation.getId() + getOptionsAsString(mChoices);
        }
        return identifier;
    }

    /**
     * Options of a choice with type 1 go into "choices" and all others into "toppings"; null
     * options are skipped. On a JSONException the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonProduct = new JSONObject();

        try {

            jsonProduct.put("variation_id", getProductVariation().getId());
            jsonProduct.put("quantity", getQuantity());

            JSONArray toppingsArray = new JSONArray();
            JSONArray choicesArray = new JSONArray();

            for (CartChoice choice : mChoices) {
                for (CartOption option : choice.getCartOptions()) {
                    if (option != null) {
                        if (choice.getType() == 1) {
                            choicesArray.put(option.toJson());
                        } else {
                            toppingsArray.put(option.toJson());
                        }
                    }
                }
            }

            jsonProduct.put("toppings", toppingsArray);
            jsonProduct.put("choices", choicesArray);

        } catch (JSONException e) {

        }
        return jsonProduct;
    }

    public ArrayList<CartOption> getUnavailableOptions() {
        return mUnavailableOptions;
    }

    public void setUnavailableChoices(ArrayList<CartOption> unavailableChoices) {
        this.mUnavailableOptions = unavailableChoices;
    }

    /**
     * A missing product or variation counts as needing more items. Otherwise each mandatory choice
     * is checked through ToppingPickerFragment.mustAddMoreItems, and the first one still short
     * returns true.
     */
    public boolean mustAddMoreItems() {
        boolean mustAddMoreItems = false;
        if (mProductVariation == null || mProduct == null) {
            return true;
        } else {
            boolean isHalfAvailable = mProduct.hasHalf();
            for (Choice itemChoice : mProductVariation.getMenuOptionals()) {
                if (itemChoice.isMandatory()) {
                    // Split halves apply only when both the product and this choice allow them;
                    // then a shortfall on either the left or the right side is enough.
                    boolean isHalf = isHalfAvailable && itemChoice.isHalfHalfAvailable();
                    if (isHalf) {
                        mustAddMoreItems =  ToppingPickerFragment.mustAddMoreItems(itemChoice, mChoices, "left") ||
                                ToppingPickerFragment.mustAddMoreItems(itemChoice, mChoices, "right");
                    } else {
                        mustAddMoreItems = ToppingPickerFragment.mustAddMoreItems(itemChoice, mChoices, "full");
                    }

                    if (mustAddMoreItems) {
                        return mustAddMoreItems;
                    }
                }
            }
            return mustAddMoreItems;
        }
    }
}
