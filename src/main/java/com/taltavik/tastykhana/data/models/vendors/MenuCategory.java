/*
 * Holds a menu category mapped from JSON by Gson. It owns its list of Product items and exposes
 * its id through the ListElement interface. Parcelling writes the id, the name and then the
 * products as a generic list. Reading back uses Product's class loader so each item is recreated
 * through its creator.
 */
package com.taltavik.tastykhana.data.models.vendors;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A category of a menu (e.g. "Pizzas") with its products.
 */
public class MenuCategory implements Parcelable, ListElement {
    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    /**
     * Iterated without null checks, so it starts empty; only a JSON null replaces it with null.
     */
    @SerializedName("products")
    private ArrayList<Product> mProducts = new ArrayList<>();

    public MenuCategory() {
    }

    @Override
    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public ArrayList<Product> getProducts() {
        return mProducts;
    }

    @Override
    public String toString() {
        return mName;
    }

    public MenuCategory(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        // The parcel replaces the starting empty list, and a null written by writeList comes back
        // as null.
        mProducts = in.readArrayList(Product.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        // writeList writes each Product as a Parcelable, so Product must keep a public CREATOR.
        dest.writeList(mProducts);
    }

    public static final Parcelable.Creator<MenuCategory> CREATOR = new Parcelable.Creator<MenuCategory>() {
        public MenuCategory createFromParcel(Parcel in) {
            return new MenuCategory(in);
        }

        public MenuCategory[] newArray(int size) {
            return new MenuCategory[size];
        }
    };
}
