/*
 * Holds a menu product that adds a list of priced variations to its base class fields and can look
 * up a variation by id. Parcelling lets the base class write first and then appends the variation
 * list. The static CREATOR builds Product instances, so a parcelled list of products comes back as
 * this subclass.
 */
package com.taltavik.tastykhana.data.models.vendors;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A menu product with its priced variations (the vendor request includes product_variations).
 */
public class Product extends ProductBase implements ListElement {

    @SerializedName("product_variations")
    private ArrayList<ProductVariation> mProductVariations;

    public Product() {
    }

    public ArrayList<ProductVariation> getProductVariations() {
        return mProductVariations;
    }

    /**
     * The variation with this id, or null when the product has none such.
     */
    public ProductVariation getVariationById(int variationId) {
        if (mProductVariations != null) {
            // A linear search that returns the first match, so with duplicate ids the earliest
            // variation wins; a null list also gives null.
            for (ProductVariation variation : mProductVariations) {
                if (variation.getId() == variationId) {
                    return variation;
                }
            }
        }
        return null;
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * The base class fields are read first, then the variations, in writeToParcel's order.
     */
    public Product(Parcel in) {
        super(in);
        // Uses ProductVariation's class loader to recreate the items, and a list written as null
        // stays null.
        mProductVariations = in.readArrayList(ProductVariation.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(mProductVariations);
    }
}
