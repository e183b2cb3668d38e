/*
 * Holds the single app-wide checkout cart for one vendor, kept in a static instance that
 * initWithVendor replaces whenever the vendor id changes. Items enter through addToCart or
 * addAllFromReorder, and every quantity change passes through updateProductQuantity. That method
 * keeps the item list, the per-product quantity and price tallies and the running total in step,
 * and reports each change to TrackingMaster. The delivery type follows the vendor's metadata and
 * is pushed to registered listeners when it changes. toJson turns the cart, plus any group-order
 * items, into a JSON body, and the Parcel constructor and writeToParcel must handle fields in the
 * same order.
 */
package com.taltavik.tastykhana.data.models.checkout;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.SparseArrayCompat;

import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.data.models.Address;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.GroupOrder;
import com.taltavik.tastykhana.data.models.PaymentType;
import com.taltavik.tastykhana.data.models.Reorder3;
import com.taltavik.tastykhana.data.models.reorder.ProductReorder;
import com.taltavik.tastykhana.data.models.reorder.ProductVariationReorder;
import com.taltavik.tastykhana.data.models.reorder.VendorReorder;
import com.taltavik.tastykhana.data.models.vendors.Menu;
import com.taltavik.tastykhana.data.models.vendors.MenuCategory;
import com.taltavik.tastykhana.data.models.vendors.Product;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.utils.ParcelableUtils;
import com.taltavik.tastykhana.utils.ProductCostUtils;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCart implements Parcelable {

    public static final String DELIVERY_TYPE = "delivery";
    public static final String PICKUP_TYPE = "pickup";
    /**
     * Static, so every cart shares it; initWithVendor regenerates it when it creates a new cart,
     * and reading a cart from a Parcel overwrites it.
     */
    public static String mCartHash = "";

    public static final Creator<ShoppingCart> CREATOR = new Creator<ShoppingCart>() {
        @Override
        public ShoppingCart createFromParcel(Parcel in) {
            return new ShoppingCart(in);
        }

        @Override
        public ShoppingCart[] newArray(int size) {
            return new ShoppingCart[size];
        }
    };

    public interface DeliveryTypeListener {
        void onDeliveryTypeChanged(String deliveryType);
    }

    /**
     * The shared cart returned by getInstance; it stays null until initWithVendor or setInstance
     * sets it.
     */
    private static ShoppingCart mInstance;

    private Vendor mCurrentVendor;
    private ArrayList<LocalShoppingCartProduct> mShoppingCartProducts;
    /**
     * Running quantity per product id, summed over all cart entries of that product, so two
     * variations of product 7 with quantities 1 and 2 give 3.
     */
    private SparseArrayCompat<Integer> mQuantitiesForProduct = new SparseArrayCompat<>();
    /**
     * Running price per product id, built from the same deltas as mQuantitiesForProduct.
     */
    private SparseArrayCompat<Double> mPriceForProduct = new SparseArrayCompat<>();
    /**
     * Changed only by adding price deltas in updateProductQuantity, never recomputed from the
     * list.
     */
    private double mTotalCost;
    private String mDeliveryType = DELIVERY_TYPE;
    private PaymentType mSelectedPayment;
    private Voucher mVoucher;
    /**
     * -1 means no change amount set; toJson sends change_for only when this is zero or more.
     */
    private double mChangeFor = -1;
    /**
     * Registered by addDeliveryListener and not parcelled, so a cart rebuilt from a Parcel starts
     * with an empty list from this initializer.
     */
    private transient List<DeliveryTypeListener> mDeliveryListeners = new ArrayList<>();
    private ArrayList<ProductReorder> mInvalidShoppingCartProducts = new ArrayList<>();
    private Area mArea;
    private Address mUserAddress;
    private String mCardTypeUsed;
    private boolean mReplacementSelected;
    private String mAdditionalComment = null;

    /*
     * Order ID used to create this order that is no longer available
     */
    private String mOutDatedOrderCode;
    private GroupOrder mGroupOrder;
    private GroupOrderShoppingCartWrapper mGroupShoppingCartWrapper;
    private HashMap<String, String> mUserData;

    private ShoppingCart() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, including the payment type
     * appearing twice; any change on one side must be mirrored on the other or later fields read
     * the wrong bytes.
     */
    public ShoppingCart(Parcel in) {
        mCurrentVendor = in.readParcelable(Vendor.class.getClassLoader());
        mShoppingCartProducts = in.readArrayList(LocalShoppingCartProduct.class.getClassLoader());
        mQuantitiesForProduct = ParcelableUtils.readSparseArray(in, Integer.class.getClassLoader());
        mPriceForProduct = ParcelableUtils.readSparseArray(in, Double.class.getClassLoader());
        mTotalCost = in.readDouble();
        mDeliveryType = in.readString();
        mSelectedPayment = in.readParcelable(PaymentType.class.getClassLoader());
        mVoucher = in.readParcelable(Voucher.class.getClassLoader());
        mInvalidShoppingCartProducts = in.readArrayList(ProductVariationReorder.class.getClassLoader());
        mArea = in.readParcelable(Area.class.getClassLoader());
        mUserAddress = in.readParcelable(Address.class.getClassLoader());
        mSelectedPayment = in.readParcelable(PaymentType.class.getClassLoader());
        mCartHash = in.readString();
        mCardTypeUsed = in.readString();
        mChangeFor = in.readDouble();
        mReplacementSelected = in.readByte() == 1;
        mOutDatedOrderCode = in.readString();
        mAdditionalComment = in.readString();
        mGroupOrder = in.readParcelable(GroupOrder.class.getClassLoader());
        mGroupShoppingCartWrapper = in.readParcelable(GroupOrderShoppingCartWrapper.class.getClassLoader());
        mUserData = (HashMap<String,String>) in.readSerializable();
    }

    public static ShoppingCart getInstance() {
        return mInstance;
    }

    /**
     * A null vendor leaves the current cart untouched. A new cart, and a new hash from passing the
     * current time in milliseconds as text to Utils.encryptMD5, is made only when there is no
     * cart, no vendor, or a vendor with a different id. Re-entering the same vendor keeps its
     * items.
     */
    public static void initWithVendor(Vendor vendor) {
        if (vendor == null) {
            return;
        }
        if (mInstance == null || mInstance.getCurrentVendor() == null || mInstance.getCurrentVendor().getId() != vendor.getId()) {
            mCartHash = Utils.encryptMD5(new Date().getTime() + "");
            mInstance = new ShoppingCart();
            mInstance.setCurrentVendor(vendor);
        }
    }

    public static void setInstance(ShoppingCart pShoppingCart) {
        mInstance = pShoppingCart;
    }

    public static void clearInstance() {
        mInstance = null;
    }

    public Vendor getCurrentVendor() {
        return mCurrentVendor;
    }

    public boolean isReplacementSelected() {
        return mReplacementSelected;
    }

    public void setReplacementSelected(boolean pReplacementSelected) {
        this.mReplacementSelected = pReplacementSelected;
    }

    public void setAdditionalComment(String pAditionalComment) {
        this.mAdditionalComment = pAditionalComment;
    }

    public String getAdditionalComment() {
        return this.mAdditionalComment;
    }

    /**
     * Picks delivery when the vendor's metadata says delivery is available and pickup in every
     * other case, including a null vendor or missing metadata. Listeners hear of it only if the
     * type actually changes.
     */
    public void setCurrentVendor(Vendor currentVendor) {
        mCurrentVendor = currentVendor;
        if (mCurrentVendor != null && mCurrentVendor.getMetaData() != null && mCurrentVendor.getMetaData().isDeliveryAvailable()) {
            setDeliveryDelivering();
        } else {
            setDeliveryPickup();
        }
    }

    public PaymentType getSelectedPayment() {
        return mSelectedPayment;
    }

    public void setSelectedPayment(PaymentType selectedPayment) {
        mSelectedPayment = selectedPayment;
    }

    public Voucher getVoucher() {
        return mVoucher;
    }

    public void setVoucher(Voucher voucher) {
        mVoucher = voucher;
    }

    public ArrayList<LocalShoppingCartProduct> getShoppingCartProducts() {
        return mShoppingCartProducts;
    }

    public GroupOrderShoppingCartWrapper getGroupShoppingCartWrapper() {
        return mGroupShoppingCartWrapper;
    }

    public void setGroupShoppingCartWrapper(GroupOrderShoppingCartWrapper pGroupShoppingCartWrapper) {
        this.mGroupShoppingCartWrapper = pGroupShoppingCartWrapper;
    }

    /**
     * Linear search over every menu, category and product; the first product with the id wins. As
     * a side effect it stores that product's category id as tracking parameter "k". It returns
     * null when nothing matches.
     */
    private static Product getProductWithId(int pProductId, ArrayList<Menu> pMenus) {
        Product product;
        for (Menu menu : pMenus) {
            for (MenuCategory category : menu.getMenuCategories()) {
                for (Product p : category.getProducts()) {
                    if (p.getId() == pProductId) {
                        product = p;
                        TrackingMaster.addTrackingParam("k", category.getId() + "");
                        return product;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only the first vendor of the reorder is read; if it is unavailable nothing is added and
     * nothing is marked invalid. Entries with no variation are skipped silently. Unavailable
     * products, and products not found in pMenus, go to mInvalidShoppingCartProducts so they can
     * be shown and later dropped with removeInvalidProduct.
     */
    public void addAllFromReorder(Reorder3 pReorder3, ArrayList<Menu> pMenus) {

        if (pReorder3 != null) {

            VendorReorder vendorReorder = pReorder3.getVendors().get(0);

            if (vendorReorder.isAvailable()) {
                for (ProductReorder productReorder : vendorReorder.getProducts()) {
                    if (productReorder == null || productReorder.getProductVariation() == null) {
                        continue;
                    }
                    boolean isProductAvailable = productReorder.isAvailable() &&
                            productReorder.getProductVariation() != null;

                    if (isProductAvailable) {
                        Product product = getProductWithId(productReorder.getId(), pMenus);

                        if (product != null) {
                            LocalShoppingCartProduct localProduct = productReorder.getProductVariation().getShoppingCartProduct(product);
                            addToCart(localProduct);
                        } else {
                            mInvalidShoppingCartProducts.add(productReorder);
                        }
                    } else {
                        mInvalidShoppingCartProducts.add(productReorder);
                    }
                }
            }

        }
    }

    /**
     * Rejects entries without product or variation, or with quantity of zero or less, returning
     * false. An entry equal to one already in the cart is merged by summing quantities, and
     * updateProductQuantity caps the sum, so 15 plus 10 becomes 20.
     */
    public boolean addToCart(LocalShoppingCartProduct scProduct) {
        if (scProduct.getProduct() != null && scProduct.getProductVariation() != null && scProduct.getQuantity() > 0) {
            if (mShoppingCartProducts == null) {
                mShoppingCartProducts = new ArrayList<>();
            }
            // Checked before the item is added, so the order-started event fires only for the
            // first item in an empty cart.
            if (mShoppingCartProducts.size() == 0) {
                TrackingMaster.trackOnOrderStarted();
            }
            LocalShoppingCartProduct localProduct = null;
            for (LocalShoppingCartProduct product : mShoppingCartProducts) {
                if (product.equals(scProduct)) {
                    localProduct = product;
                    break;
                }
            }
            if (localProduct == null) {
                updateProductQuantity(scProduct, scProduct.getQuantity());
            } else {
                updateProductQuantity(localProduct, localProduct.getQuantity() + scProduct.getQuantity());
            }
            return true;
        }
        return false;
    }

    /**
     * Sets a cart entry to newQuantity and applies the change as deltas to the per-product tallies
     * and the total. For an entry of 2 units costing 10 raised to 5 units costing 25, it adds 15
     * to price and total, adds 3 to quantity and tracks 3 units at 5 each. Calling code must have
     * created mShoppingCartProducts and set mCurrentVendor, both used here without checks.
     */
    private void updateProductQuantity(LocalShoppingCartProduct pr, int newQuantity) {
        // Setting a zero-quantity entry to zero changes nothing. This guard also keeps newQuantity
        // non-zero in the division when oldQuantity is 0.
        if (pr == null || (pr.getQuantity() == 0 && newQuantity == 0)) {
            return;
        }

        /*
         * Max quantity is 20
         */
        if (newQuantity > 20) {
            newQuantity = 20;
        }
        boolean isProductInList = mShoppingCartProducts.contains(pr);
        int productId = pr.getProduct().getId();
        int oldQuantity = pr.getQuantity();
        // Cost taken before setQuantity, so it reflects the entry's quantity at the time of the
        // call.
        double oldPrice = ProductCostUtils.getCostForLocalShoppingPr(pr);
        double newPrice = oldPrice;
        double pricePerUnit;
        int newQuantityAdd = newQuantity;

        if (isProductInList) {

            /*
             * Delete if new Quantity is 0
             */
            if (newQuantity == 0) {
                // The entry leaves the list, but the code below still runs so the tallies and
                // total drop by its old quantity and price.
                mShoppingCartProducts.remove(pr);
            }

            pr.setQuantity(newQuantity);
            if (oldQuantity == 0) {
                pricePerUnit = ProductCostUtils.getCostForLocalShoppingPr(pr) / newQuantity;
            } else {
                // Unit price comes from the old cost, so a removal is tracked at the price the
                // items were added for.
                pricePerUnit = oldPrice / oldQuantity;
            }
            // Change in cost between the new and old quantity; negative when quantity falls.
            newPrice = ProductCostUtils.getCostForLocalShoppingPr(pr) - oldPrice;
            newQuantityAdd -= oldQuantity;

            // Tracks only the difference in units, and sends nothing when the quantity is
            // unchanged.
            if (oldQuantity > newQuantity) {
                TrackingMaster.trackRemovedFromCart(mCurrentVendor.getId(), pricePerUnit, pr.getProductVariation().getId(), oldQuantity - newQuantity);
            } else if (newQuantity > oldQuantity) {
                TrackingMaster.trackUpdateShoppingCart(mCurrentVendor.getId(), pricePerUnit, pr.getProductVariation().getId(), pr.getProduct().getTitle(), newQuantity - oldQuantity);
            }

        } else {
            // Entry not yet in the cart: it is added only with a positive quantity, and the whole
            // quantity and its cost count as the delta.
            pr.setQuantity(newQuantity);
            if (newQuantity > 0) {
                mShoppingCartProducts.add(pr);
                TrackingMaster.trackUpdateShoppingCart(mCurrentVendor.getId(), ProductCostUtils.getCostForLocalShoppingPr(pr) / newQuantity, pr.getProductVariation().getId(), pr.getProduct().getTitle(), newQuantity);
            }
        }

        mQuantitiesForProduct.put(productId, mQuantitiesForProduct.get(productId, 0) + newQuantityAdd);
        mPriceForProduct.put(productId, mPriceForProduct.get(productId, 0.0d) + newPrice);
        mTotalCost += newPrice;
    }

    /**
     * Returns the first entry whose identifier matches, or null when none matches or the list was
     * never created.
     */
    public LocalShoppingCartProduct getCartProductWithIdentifier(String pProductIdentifier) {
        LocalShoppingCartProduct product = null;
        if (mShoppingCartProducts != null) {
            for (LocalShoppingCartProduct productInList : mShoppingCartProducts) {
                if (productInList.getIdentifier().equals(pProductIdentifier)) {
                    product = productInList;
                    break;
                }
            }
        }
        return product;
    }

    /**
     * Removal is a quantity update to zero, so tallies, total and tracking stay consistent with
     * updates.
     */
    public boolean removeProduct(LocalShoppingCartProduct pr) {
        if (pr != null) {
            updateProductQuantity(pr, 0);
            return true;
        }
        return false;
    }

    /**
     * Returns false when the cart has no list yet or no entry has this identifier.
     */
    public boolean updateCartProduct(String pIdentifier, int pQuantity) {
        boolean isUpdated = false;
        if (mShoppingCartProducts != null) {
            LocalShoppingCartProduct product = getCartProductWithIdentifier(pIdentifier);
            isUpdated = updateCartProduct(product, pQuantity);
        }
        return isUpdated;
    }

    public boolean updateCartProduct(LocalShoppingCartProduct pProduct, int pQuantity) {
        if (pProduct != null) {
            updateProductQuantity(pProduct, pQuantity);
            return true;
        }
        return false;
    }

    /**
     * Removes only the first invalid reorder entry with this identifier and returns whether one
     * was found.
     */
    public boolean removeInvalidProduct(String pProductIdentifier) {
        if (mInvalidShoppingCartProducts != null) {
            ProductReorder productReorder = null;
            for (ProductReorder localProductReorder : mInvalidShoppingCartProducts) {
                if (localProductReorder.getProductIdentifier().equals(pProductIdentifier)) {
                    productReorder = localProductReorder;
                    break;
                }
            }
            if (productReorder != null) {
                mInvalidShoppingCartProducts.remove(productReorder);
                return true;
            }
        }
        return false;
    }

    public void setArea(Area pArea) {
        mArea = pArea;
    }

    public Area getArea() {
        return mArea;
    }

    public void setUserAddress(Address pUserAddress) {
        mUserAddress = pUserAddress;
    }

    public Address getUserAddress() {
        return mUserAddress;
    }

    /**
     * Reads the per-product tally by product id, so it covers every variation of the product; null
     * or unseen products give 0.
     */
    public int getQuantityForProduct(Product pProduct) {
        return pProduct != null ? mQuantitiesForProduct.get(pProduct.getId(), 0) : 0;
    }

    public double getPriceForProduct(Product pProduct) {
        return pProduct != null ? mPriceForProduct.get(pProduct.getId(), 0.0) : 0;
    }

    public String getDeliveryType() {
        return mDeliveryType;
    }

    /**
     * Notifies listeners only on an actual change, so repeated calls with the same type are
     * silent; setDeliveryPickup follows the same rule.
     */
    public void setDeliveryDelivering() {
        if (!DELIVERY_TYPE.equals(mDeliveryType)) {
            mDeliveryType = DELIVERY_TYPE;
            notifyDeliveryListeners();
        }
    }

    public void setDeliveryPickup() {
        if (!PICKUP_TYPE.equals(mDeliveryType)) {
            mDeliveryType = PICKUP_TYPE;
            notifyDeliveryListeners();
        }
    }

    /**
     * Listeners are called in the order they were added, each receiving the new type.
     */
    private void notifyDeliveryListeners() {
        if (mDeliveryListeners.size() > 0) {
            for (DeliveryTypeListener listener : mDeliveryListeners) {
                listener.onDeliveryTypeChanged(mDeliveryType);
            }
        }
    }

    /**
     * Drops both the group order and its wrapper, so toJson then sends only this cart's own
     * products.
     */
    public void clearGroupOrder() {
        mGroupOrder = null;
        mGroupShoppingCartWrapper = null;
    }

    public GroupOrder getGroupOrder() {
        return mGroupOrder;
    }

    public void setGroupOrder(GroupOrder pGroupOrder) {
        this.mGroupOrder = pGroupOrder;
    }

    public double getTotalCost() {
        return mTotalCost;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the contract read back by the Parcel constructor; the static cart
     * hash is written as well, so unparcelling changes it for all carts.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mCurrentVendor, flags);
        out.writeList(mShoppingCartProducts);
        ParcelableUtils.writeSparseArray(out, mQuantitiesForProduct);
        ParcelableUtils.writeSparseArray(out, mPriceForProduct);
        out.writeDouble(mTotalCost);
        out.writeString(mDeliveryType);
        out.writeParcelable(mSelectedPayment, flags);
        out.writeParcelable(mVoucher, flags);
        out.writeList(mInvalidShoppingCartProducts);
        out.writeParcelable(mArea, flags);
        out.writeParcelable(mUserAddress, flags);
        out.writeParcelable(mSelectedPayment, flags);
        out.writeString(mCartHash);
        out.writeString(mCardTypeUsed);
        out.writeDouble(mChangeFor);
        out.writeByte((byte) (mReplacementSelected ? 1 : 0));
        out.writeString(mOutDatedOrderCode);
        out.writeString(mAdditionalComment);
        out.writeParcelable(mGroupOrder, flags);
        out.writeParcelable(mGroupShoppingCartWrapper, flags);
        out.writeSerializable(mUserData);
    }

    /**
     * A null or empty code leaves cart as it was. Otherwise "vouchers" is set to a one-element
     * array, replacing any earlier value. A JSONException is ignored, and the same object is
     * returned.
     */
    public static JSONObject addVoucher(JSONObject cart, String voucher) {
        JSONArray vouchers = new JSONArray();
        if (voucher != null && voucher.length() > 0) {
            vouchers.put(voucher);
            try {
                cart.put("vouchers", vouchers);
            } catch (JSONException ex) {
            }
        }
        return cart;
    }

    /**
     * Returns an empty object unless vendor, area and either local products or a group wrapper are
     * present. Any JSONException stops filling, and the object built so far is returned; products
     * are put last, so they would be missing.
     */
    public JSONObject toJson() {
        JSONObject cart = new JSONObject();
        if (mCurrentVendor != null && mArea != null && (mShoppingCartProducts != null || mGroupShoppingCartWrapper != null)) {
            try {
                cart.put("location", mArea.toJson());
                cart.put("expedition_type", mDeliveryType);

                // Change is sent only for payment types that need it and when mChangeFor was set,
                // since the default -1 fails the test.
                if ((mSelectedPayment != null) && mSelectedPayment.hasNeedForChange() && (mChangeFor >= 0)) {
                    cart.put("change_for", Utils.formatCurrency((mChangeFor)));
                }

                JSONArray products = new JSONArray();

                // Local products get the current vendor id added; group products below are
                // appended exactly as their own toJson builds them.
                if (mShoppingCartProducts != null && !mShoppingCartProducts.isEmpty()) {
                    for (LocalShoppingCartProduct product : mShoppingCartProducts) {
                        JSONObject element = product.toJson();

                        /*
                         * Adding vendor id
                         */
                        element.put("vendor_id", mCurrentVendor.getId());
                        products.put(element);
                    }
                }

                if (mGroupShoppingCartWrapper != null && mGroupShoppingCartWrapper.getGroupShoppingCartProducts() != null && !mGroupShoppingCartWrapper.getGroupShoppingCartProducts().isEmpty()) {
                    for (GroupOrderShoppingCart product : mGroupShoppingCartWrapper.getGroupShoppingCartProducts()) {
                        JSONObject element = product.toJson();
                        products.put(element);
                    }
                }

                if (mGroupShoppingCartWrapper != null) {
                    cart.put("group_order_version", mGroupShoppingCartWrapper.getVersion());
                }

                if (mVoucher != null && mVoucher.getCode().length() > 0) {
                    cart = addVoucher(cart, mVoucher.getCode());
                }

                if (mSelectedPayment != null) {
                    cart.put("payment_type_id", mSelectedPayment.getId());
                }

                // Vendor web parameters, when present and non-empty, are sent as a nested object
                // under integration_info.
                if (!((mCurrentVendor.getWebParams() == null) || mCurrentVendor.getWebParams().isEmpty())) {
                    cart.put("integration_info", new JSONObject(mCurrentVendor.getWebParams()));
                }

                cart.put("products", products);

            } catch (JSONException e) {
            }
        }
        return cart;
    }

    /**
     * Lists only this cart's local products, each tagged with the vendor id, which must then be
     * set. Returns an empty object when no list exists yet.
     */
    public JSONObject getProductsToJson() {
        JSONObject cart = new JSONObject();
        // This local copy refers to the same list as the field, so checking it and looping over
        // the field see the same items.
        ArrayList<LocalShoppingCartProduct> mShoppingCartProducts = this.mShoppingCartProducts;
        try {
            if (mShoppingCartProducts != null) {

                JSONArray products = new JSONArray();

                for (LocalShoppingCartProduct product : this.mShoppingCartProducts) {

                    JSONObject element = product.toJson();

                    /*
                     * Adding vendor id
                     */
                    element.put("vendor_id", mCurrentVendor.getId());
                    products.put(element);

                }

                cart.put("products", products);

            }
        } catch (JSONException e) {
        }
        return cart;
    }

    /**
     * Ignores a listener that is already registered, so each listener is notified once per change.
     */
    public void addDeliveryListener(DeliveryTypeListener listener) {
        if (!mDeliveryListeners.contains(listener)) {
            mDeliveryListeners.add(listener);
        }
    }

    public void removeDeliveryListener(DeliveryTypeListener pListener) {
        mDeliveryListeners.remove(pListener);
    }

    public ArrayList<ProductReorder> getInvalidShoppingCartProducts() {
        return mInvalidShoppingCartProducts;
    }

    public String getCardTypeUsed() {
        return mCardTypeUsed;
    }

    public void setCardTypeUsed(String pCardTypeUsed) {
        mCardTypeUsed = pCardTypeUsed;
    }

    public void setChangeFor(double pChangeFor) {
        mChangeFor = pChangeFor;
    }

    public double getChangeFor() {
        return mChangeFor;
    }

    public String getOutDatedOrderCode() {
        return mOutDatedOrderCode;
    }

    public void setOutDatedOrderCode(String pOutDatedOrderCode) {
        this.mOutDatedOrderCode = pOutDatedOrderCode;
    }

    /**
     * After deserialization the stored quantity values may be Doubles despite the Integer type, so
     * each one is turned back into an int, for example 2.0 into 2. Values that are already
     * Integers are stored again unchanged.
     */
    public void fixGsonQuantities() {
        if (mQuantitiesForProduct != null) {
            int size = mQuantitiesForProduct.size();
            for (int i = 0; i < size; i++) {
                int key = mQuantitiesForProduct.keyAt(i);
                Object obj = mQuantitiesForProduct.get(key);
                int quantity;
                if (obj instanceof Double) {
                    Double doubleValue = (Double) obj;
                    quantity = doubleValue.intValue();
                } else {
                    quantity = (Integer)obj;
                }
                mQuantitiesForProduct.put(key, quantity);
            }
        }
    }

    public void setUserData(HashMap<String, String> pUserData) {
        mUserData = pUserData;
    }

    public HashMap<String, String> getUserData() {
        return mUserData;
    }
}
