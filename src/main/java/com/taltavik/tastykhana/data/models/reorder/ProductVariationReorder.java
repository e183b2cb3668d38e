/*
 * Represents one variation of a product from a past order, with its chosen choices and toppings,
 * its quantity and its availability. getShoppingCartProduct rebuilds a cart entry from it against
 * the current menu. It finds the product's current variation with the same id, then places each
 * ordered option under the current menu choice that holds an option with the same id. Options that
 * match nothing and are marked unavailable are collected apart. Equality and hashing use only the
 * id, and parceling writes and reads the fields in one shared order.
 */
package com.taltavik.tastykhana.data.models.reorder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.data.models.checkout.CartChoice;
import com.taltavik.tastykhana.data.models.checkout.CartOption;
import com.taltavik.tastykhana.data.models.checkout.LocalShoppingCartProduct;
import com.taltavik.tastykhana.data.models.vendors.Choice;
import com.taltavik.tastykhana.data.models.vendors.Option;
import com.taltavik.tastykhana.data.models.vendors.Product;
import com.taltavik.tastykhana.data.models.vendors.ProductVariation;

import java.util.ArrayList;

public class ProductVariationReorder implements Parcelable {

    @SerializedName("is_available")
    private boolean mIsAvailable = true;

    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("choices")
    private ArrayList<CartOption> mChoices;

    @SerializedName("toppings")
    private ArrayList<CartOption> mToppings;

    /**
     * Not mapped from JSON. getMenuOptionals fills it lazily with the choices followed by the
     * toppings, and the filled list is kept and parceled.
     */
    private ArrayList<CartOption> mOptionals;

    @SerializedName("quantity")
    private int mQuantity;

    @SerializedName("error_message")
    private String mErrorMessage;

    public ProductVariationReorder() {
    }

    public ProductVariationReorder(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mIsAvailable = in.readByte() == 1;
        // A list written as null reads back as null. In that case mOptionals stays null after
        // unparceling, and getMenuOptionals rebuilds it on demand.
        mChoices = in.readArrayList(CartOption.class.getClassLoader());
        mToppings = in.readArrayList(CartOption.class.getClassLoader());
        mOptionals = in.readArrayList(CartOption.class.getClassLoader());
        mQuantity = in.readInt();
        mErrorMessage = in.readString();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getTitle() {
        return mName;
    }

    public void setTitle(String title) {
        mName = title;
    }

    public boolean isAvailable() {
        return mIsAvailable;
    }

    public void setIsAvailable(boolean isAvailable) {
        this.mIsAvailable = isAvailable;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        this.mQuantity = quantity;
    }


    /**
     * Builds the combined list only on the first call, so later changes to the choices or toppings
     * are not reflected. Both source lists must be non-null at that point, or addAll throws a
     * NullPointerException.
     */
    public ArrayList<CartOption> getMenuOptionals() {
        if (mOptionals == null) {
            mOptionals = new ArrayList<>();
            mOptionals.addAll(mChoices);
            mOptionals.addAll(mToppings);
        }

        return mOptionals;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public int hashCode() {
        // Uses the id alone, which matches equals. Two variations with the same id but different
        // options therefore hash the same and compare equal.
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ProductVariationReorder) {
            ProductVariationReorder pr = (ProductVariationReorder) o;
            return mId == pr.mId;
        } else {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeByte((byte) (mIsAvailable ? 1 : 0));
        dest.writeList(mChoices);
        dest.writeList(mToppings);
        dest.writeList(mOptionals);
        dest.writeInt(mQuantity);
        dest.writeString(mErrorMessage);
    }

    public static final Parcelable.Creator<ProductVariationReorder> CREATOR = new Parcelable.Creator<ProductVariationReorder>() {
        @Override
        public ProductVariationReorder createFromParcel(Parcel source) {
            return new ProductVariationReorder(source);
        }

        @Override
        public ProductVariationReorder[] newArray(int size) {
            return new ProductVariationReorder[size];
        }
    };


    /**
     * Linear search that returns the first variation whose id matches, or null if none does.
     */
    private static ProductVariation getRealProductVariation(int productVariationId,
                                                            ArrayList<ProductVariation> productVariations) {
        for (ProductVariation variation : productVariations) {
            if (variation.getId() == productVariationId) return variation;
        }

        return null;
    }

    /**
     * Returns the first choice that holds an option with the cart option's id. Choices without an
     * option list are skipped, and null means no option matched.
     */
    private static Choice getChoiceForCartOption(CartOption cartOption,
                                                 ArrayList<Choice> choices) {
        for (Choice c : choices) {
            if (c.getOptions() == null) continue;

            for (Option o : c.getOptions()) {
                if (o.getId() == cartOption.getId()) return c;
            }
        }

        return null;
    }

    /**
     * Finds a cart choice already made for the same menu choice id, so options of one choice share
     * a single entry instead of making duplicates.
     */
    private static CartChoice getCartChoiceForChoice(Choice choice,
                                                     ArrayList<CartChoice> choices) {
        for (CartChoice c : choices) {
            if (c.getId() == choice.getId()) return c;
        }

        return null;
    }

    /**
     * Always returns a cart product with the product set. If no current variation has this id, the
     * variation, quantity and choices are not set here.
     */
    public LocalShoppingCartProduct getShoppingCartProduct(Product product) {
        LocalShoppingCartProduct shoppingCartProduct = new LocalShoppingCartProduct();
        shoppingCartProduct.setProduct(product);

        ProductVariation productVariation = getRealProductVariation(mId, product.getProductVariations());
        if (productVariation != null) {
            shoppingCartProduct.setProductVariation(productVariation);
            shoppingCartProduct.setQuantity(mQuantity);
            ArrayList<CartChoice> choices = new ArrayList<>();
            ArrayList<CartOption> unavailableChoices = new ArrayList<>();
            // For example, if options A and B are both found in current choice 7, they give one
            // CartChoice for 7 that holds A and then B. An option found in no choice goes to the
            // unavailable list only if its own flag says it is unavailable; otherwise it is
            // dropped.
            for (CartOption option : getMenuOptionals()) {
                Choice choice = getChoiceForCartOption(option, productVariation.getMenuOptionals());
                if (choice != null) {
                    CartChoice cartChoice = getCartChoiceForChoice(choice, choices);
                    if (cartChoice == null) {
                        cartChoice = new CartChoice(choice);
                        choices.add(cartChoice);
                    }

                    cartChoice.getCartOptions().add(option);
                } else if(!option.isAvailable()) {
                    unavailableChoices.add(option);
                }
            }

            // The grouped choices are handed over only after every option has been placed, so each
            // CartChoice already holds all its options.
            shoppingCartProduct.updateChoices(choices);
            shoppingCartProduct.setUnavailableChoices(unavailableChoices);
        }

        return shoppingCartProduct;
    }
}
