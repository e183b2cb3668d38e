/*
 * Loads one vendor for an id and area, then hands the result to GetVendorMetaData instead of
 * delivering it, so the listener receives the vendor only after its metadata is attached. For
 * group joiners, discounted prices are first reset to their undiscounted values. A null vendor
 * skips both steps and goes straight to the base delivery.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.vendors.Choice;
import com.taltavik.tastykhana.data.models.vendors.Menu;
import com.taltavik.tastykhana.data.models.vendors.MenuCategory;
import com.taltavik.tastykhana.data.models.vendors.Option;
import com.taltavik.tastykhana.data.models.vendors.Product;
import com.taltavik.tastykhana.data.models.vendors.ProductVariation;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

public class GetVendorRequest extends JsonRequest<Vendor> {

    /**
     * When true, deliverResponse passes the vendor through removeDiscounts.
     */
    private boolean mIsGroupJoiner;

    private int mVendorId;

    private Area mArea;


    public GetVendorRequest(boolean isGroupJoiner, int vendorId, Area area, Listeners.FPLoadingListener loadingListener, VolleyListener<Vendor> listener) {
        super(Request.Method.GET, APIUrls.getVendorUrl(vendorId, area), null, listener, loadingListener, new TypeToken<Vendor>(){}.getType());
        mVendorId = vendorId;
        mArea = area;
        mIsGroupJoiner = isGroupJoiner;
    }

    @Override
    protected void deliverResponse(Vendor data) {

        if (data != null) {
            if (mIsGroupJoiner) {
                data = removeDiscounts(data);
            }

            // The follow-up request reuses this request's loading and result listeners.
            // hideLoading then ends this request's own loading after the next request has been
            // started.
            new GetVendorMetaData(data, mLoadingListener, mVolleyListener).start();

            hideLoading();

        } else {
            // Null data is not chained, since GetVendorMetaData would read its id.
            super.deliverResponse(data);
        }

    }

    @Override
    protected JsonRequest<Vendor> copy() {
        return new GetVendorRequest(mIsGroupJoiner, mVendorId, mArea, mLoadingListener, mVolleyListener);
    }

    @Override
    protected int getLoadingMessageResource() {
        return R.string.NEXTGEN_DOWNLOADING_RESTAURANT;
    }

    /**
     * Walks menus, categories, products, variations and their choices, editing prices in place. A
     * variation with price 8 and priceWithoutDiscount 10 ends with price 10 and
     * priceWithoutDiscount 0; options use priceBeforeDiscount the same way. Null menus, variation
     * lists, optional lists and choices are skipped, but categories, products and options are
     * iterated without a null check.
     */
    private Vendor removeDiscounts(Vendor data) {

        if (data.getMenus() != null) {

            for (Menu menu : data.getMenus()) {

                for (MenuCategory menuCategory : menu.getMenuCategories()) {

                    for (Product product : menuCategory.getProducts()) {

                        if (product.getProductVariations() != null) {

                            for (ProductVariation variation : product.getProductVariations()) {

                                // Zero marks an undiscounted price, which is left as is.
                                if (variation.getPriceWithoutDiscount() > 0) {

                                    variation.setPrice(variation.getPriceWithoutDiscount());
                                    variation.setPriceWithoutDiscount(0);
                                }

                                if (variation.getMenuOptionals() != null) {

                                    for (Choice choice : variation.getMenuOptionals()) {

                                        if (choice != null) {
                                            for (Option option : choice.getOptions()) {

                                                if (option.getPriceBeforeDiscount() > 0) {

                                                    option.setPrice(option.getPriceBeforeDiscount());
                                                    option.setPriceBeforeDiscount(0);
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        return data;
    }
}
