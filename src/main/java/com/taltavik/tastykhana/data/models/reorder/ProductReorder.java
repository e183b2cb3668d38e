/*
 * Extends the vendor product base with the single variation chosen in a past order. Parcel reading
 * runs the base constructor first and then reads the variation, which matches writeToParcel
 * writing the base fields before the variation.
 */
package com.taltavik.tastykhana.data.models.reorder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.data.models.vendors.ProductBase;

public class ProductReorder extends ProductBase {

    @SerializedName("product_variation")
    private ProductVariationReorder mProductVariation;

    public ProductVariationReorder getProductVariation() {
        return mProductVariation;
    }

    public void setProductVariations(ProductVariationReorder productVariation) {
        mProductVariation = productVariation;
    }

    public static final Parcelable.Creator<ProductReorder> CREATOR = new Parcelable.Creator<ProductReorder>() {
        @Override
        public ProductReorder createFromParcel(Parcel source) {
            return new ProductReorder(source);
        }

        @Override
        public ProductReorder[] newArray(int size) {
            return new ProductReorder[size];
        }
    };

    public ProductReorder(Parcel in) {
        super(in);
        // A variation that was written as null reads back as null, and getProductIdentifier allows
        // for that.
        mProductVariation = in.readParcelable(ProductVariationReorder.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mProductVariation, flags);
    }

    /**
     * Builds a key from the inherited id and the variation id. For example, id 12 with variation 5
     * gives "12_5", and with no variation it gives "12_". The same product with different
     * variations therefore gets different keys.
     */
    public String getProductIdentifier() {
        String key = mId + "_";
        if (mProductVariation != null) key += mProductVariation.getId();
        return key;
    }
}
