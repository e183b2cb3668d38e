/*
 * Holds a versioned list of group-order carts, filled by Gson from the "group_order_version" and
 * "products" keys and passed between Android components as a Parcelable. The Parcel constructor
 * reads back exactly what writeToParcel writes, version first and then the list, so the two must
 * change together.
 */
package com.taltavik.tastykhana.data.models.checkout;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GroupOrderShoppingCartWrapper implements Parcelable {

    @SerializedName("group_order_version")
    private int mVersion;

    @SerializedName("products")
    private ArrayList<GroupOrderShoppingCart> mGroupShoppingCartProducts;

    /**
     * Rebuilds from a Parcel. Passing GroupOrderShoppingCart's class loader lets readArrayList
     * restore the list elements as that type.
     */
    public GroupOrderShoppingCartWrapper(Parcel parcel) {
        this.mVersion = parcel.readInt();
        mGroupShoppingCartProducts = parcel.readArrayList(GroupOrderShoppingCart.class.getClassLoader());
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    public ArrayList<GroupOrderShoppingCart> getGroupShoppingCartProducts() {
        return mGroupShoppingCartProducts;
    }

    public void setGroupShoppingCartProducts(ArrayList<GroupOrderShoppingCart> groupShoppingCartProducts) {
        this.mGroupShoppingCartProducts = groupShoppingCartProducts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mVersion);
        dest.writeList(this.mGroupShoppingCartProducts);
    }

    /**
     * Android uses this to recreate instances and arrays when unparcelling, delegating to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<GroupOrderShoppingCartWrapper> CREATOR = new Parcelable.Creator<GroupOrderShoppingCartWrapper>() {
        @Override
        public GroupOrderShoppingCartWrapper createFromParcel(Parcel source) {
            return new GroupOrderShoppingCartWrapper(source);
        }

        @Override
        public GroupOrderShoppingCartWrapper[] newArray(int size) {
            return new GroupOrderShoppingCartWrapper[size];
        }
    };
}
