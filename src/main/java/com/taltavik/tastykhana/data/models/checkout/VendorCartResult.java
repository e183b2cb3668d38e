/*
 * Holds one vendor's cart totals as the server sends them: Gson fills each field from the JSON key
 * in its annotation, and the class also carries a discount text and the list of cart products. No
 * method here calculates anything, so each amount is exactly the value received or set. The object
 * crosses Android component boundaries as a Parcelable. writeToParcel and the Parcel constructor
 * must handle the fields in the same order, and CREATOR rebuilds the object from that stream.
 */
package com.taltavik.tastykhana.data.models.checkout;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Model Class for Cart
 */
public class VendorCartResult implements Parcelable {

    /**
     * The subtotal variants below are separate values from the response. No method derives one
     * from another, so a setter on one leaves the others unchanged.
     */
    @SerializedName("subtotal")
    private double mSubtotal;

    @SerializedName("subtotal_before_discount")
    private double mSubtotalBeforeDiscount;

    @SerializedName("subtotal_after_discount")
    private double mSubtotalAfterDiscount;

    @SerializedName("subtotal_after_discount_and_delivery_fee")
    private double mSubTotalAfterDiscountAndDeliveryFee;

    @SerializedName("subtotal_after_discount_and_service_fee")
    private double mSubtotalAfterDiscountAndServiceFee;

    @SerializedName("subtotal_after_discount_and_delivery_fee_and_service_fee")
    private double mSubtotalAfterDiscountAndDeliveryFeeAndServiceFee;

    /**
     * Filled from the "total_value" key, not "total". The key in the annotation is what Gson
     * matches.
     */
    @SerializedName("total_value")
    private double mTotal;

    @SerializedName("container_charge")
    private double mContainerCharge;

    @SerializedName("delivery_fee")
    private double mDeliveryFee;

    @SerializedName("vat_total")
    private double mVatTotal;

    @SerializedName("voucher_total")
    private double mVoucherTotal;

    @SerializedName("delivery_fee_discount")
    private double mDeliveryFeeDiscount;

    @SerializedName("service_tax_total")
    private double mServiceTaxTotal;

    @SerializedName("service_fee_total")
    private double mServiceFeeTotal;

    @SerializedName("discount_total")
    private double mDiscountTotal;

    /**
     * Held and parcelled as a double like the amounts, so a caller that needs an integral id must
     * convert it.
     */
    @SerializedName("vendor_id")
    private double mVendorId;

    @SerializedName("minimum_order_amount")
    private double mMinOrderAmount;

    /**
     * Stored as received and never recomputed from mMinOrderAmount and a subtotal, so the two can
     * drift if only one is set.
     */
    @SerializedName("minimum_order_amount_difference")
    private double mMinOrderAmountDifference;

    /**
     * Null when the key is absent. writeString and readString carry the null through a parcel.
     */
    @SerializedName("discount_text")
    private String mDiscountText;

    /**
     * Null when "products" is absent. Parcel.writeList and readArrayList preserve a null list, and
     * each element goes through Parcel.writeValue, so elements must be of a type that method
     * supports.
     */
    @SerializedName("products")
    private ArrayList<VendorCartProductResult> mProducts;

    public double getSubtotal() {
        return mSubtotal;
    }

    public void setSubtotal(double subtotal) {
        this.mSubtotal = subtotal;
    }

    public double getSubtotalBeforeDiscount() {
        return mSubtotalBeforeDiscount;
    }

    public void setSubtotalBeforeDiscount(double subtotalBeforeDiscount) {
        this.mSubtotalBeforeDiscount = subtotalBeforeDiscount;
    }

    public double getSubtotalAfterDiscount() {
        return mSubtotalAfterDiscount;
    }

    public void setSubtotalAfterDiscount(double subtotalAfterDiscount) {
        this.mSubtotalAfterDiscount = subtotalAfterDiscount;
    }

    public double getSubTotalAfterDiscountAndDeliveryFee() {
        return mSubTotalAfterDiscountAndDeliveryFee;
    }

    public void setSubTotalAfterDiscountAndDeliveryFee(double subTotalAfterDiscountAndDeliveryFee) {
        this.mSubTotalAfterDiscountAndDeliveryFee = subTotalAfterDiscountAndDeliveryFee;
    }

    public double getSubtotalAfterDiscountAndServiceFee() {
        return mSubtotalAfterDiscountAndServiceFee;
    }

    public void setSubtotalAfterDiscountAndServiceFee(double subtotalAfterDiscountAndServiceFee) {
        this.mSubtotalAfterDiscountAndServiceFee = subtotalAfterDiscountAndServiceFee;
    }

    public double getSubtotalAfterDiscountAndDeliveryFeeAndServiceFee() {
        return mSubtotalAfterDiscountAndDeliveryFeeAndServiceFee;
    }

    public void setSubtotalAfterDiscountAndDeliveryFeeAndServiceFee(double subtotalAfterDiscountAndDeliveryFeeAndServiceFee) {
        this.mSubtotalAfterDiscountAndDeliveryFeeAndServiceFee = subtotalAfterDiscountAndDeliveryFeeAndServiceFee;
    }

    public double getTotal() {
        return mTotal;
    }

    public void setTotal(double total) {
        this.mTotal = total;
    }

    public double getContainerCharge() {
        return mContainerCharge;
    }

    public void setContainerCharge(double containerCharge) {
        this.mContainerCharge = containerCharge;
    }

    public double getDeliveryFee() {
        return mDeliveryFee;
    }

    public void setDeliveryFee(double deliveryFee) {
        this.mDeliveryFee = deliveryFee;
    }

    public double getVatTotal() {
        return mVatTotal;
    }

    public void setVatTotal(double vatTotal) {
        this.mVatTotal = vatTotal;
    }

    public double getVoucherTotal() {
        return mVoucherTotal;
    }

    public void setVoucherTotal(double voucherTotal) {
        this.mVoucherTotal = voucherTotal;
    }

    public double getDeliveryFeeDiscount() {
        return mDeliveryFeeDiscount;
    }

    public void setDeliveryFeeDiscount(double deliveryFeeDiscount) {
        this.mDeliveryFeeDiscount = deliveryFeeDiscount;
    }

    public double getServiceTaxTotal() {
        return mServiceTaxTotal;
    }

    public void setServiceTaxTotal(double serviceTaxTotal) {
        this.mServiceTaxTotal = serviceTaxTotal;
    }

    public double getServiceFeeTotal() {
        return mServiceFeeTotal;
    }

    public void setServiceFeeTotal(double serviceFeeTotal) {
        this.mServiceFeeTotal = serviceFeeTotal;
    }

    public double getVendorId() {
        return mVendorId;
    }

    public void setVendorId(double vendorId) {
        this.mVendorId = vendorId;
    }

    public double getMinOrderAmount() {
        return mMinOrderAmount;
    }

    public void setMinOrderAmount(double minOrderAmount) {
        this.mMinOrderAmount = minOrderAmount;
    }

    public double getMinOrderAmountDifference() {
        return mMinOrderAmountDifference;
    }

    public void setMinOrderAmountDifference(double minOrderAmountDifference) {
        this.mMinOrderAmountDifference = minOrderAmountDifference;
    }

    public String getDiscountText() {
        return mDiscountText;
    }

    public void setDiscountText(String discountText) {
        this.mDiscountText = discountText;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this object.
     */
    public ArrayList<VendorCartProductResult> getProducts() {
        return mProducts;
    }

    public void setProducts(ArrayList<VendorCartProductResult> products) {
        this.mProducts = products;
    }

    public double getDiscountTotal() {
        return mDiscountTotal;
    }

    public void setDiscountTotal(double discountTotal) {
        this.mDiscountTotal = discountTotal;
    }

    /**
     * Used by Gson and by callers; every amount starts at 0.0 and the text and product list start
     * as null.
     */
    public VendorCartResult() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added, removed or moved
     * in one method must change at the same position in the other, or every later value is read
     * into the wrong field.
     */
    public VendorCartResult(Parcel in) {
        mSubtotal = in.readDouble();
        mSubtotalBeforeDiscount = in.readDouble();
        mSubtotalAfterDiscount = in.readDouble();
        mSubTotalAfterDiscountAndDeliveryFee = in.readDouble();
        mSubtotalAfterDiscountAndServiceFee = in.readDouble();
        mSubtotalAfterDiscountAndDeliveryFeeAndServiceFee = in.readDouble();
        mTotal = in.readDouble();
        mContainerCharge = in.readDouble();
        mDeliveryFee = in.readDouble();
        mVatTotal = in.readDouble();
        mVoucherTotal = in.readDouble();
        mDeliveryFeeDiscount = in.readDouble();
        mServiceTaxTotal = in.readDouble();
        mServiceFeeTotal = in.readDouble();
        // mDiscountTotal sits between mServiceFeeTotal and mVendorId in the stream, not where its
        // getter appears in the class.
        mDiscountTotal = in.readDouble();
        mVendorId = in.readDouble();
        mMinOrderAmount = in.readDouble();
        mMinOrderAmountDifference = in.readDouble();
        mDiscountText = in.readString();
        // The class loader of VendorCartProductResult is used to resolve the classes of the list
        // elements as they are read.
        mProducts = in.readArrayList(VendorCartProductResult.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mSubtotal);
        dest.writeDouble(mSubtotalBeforeDiscount);
        dest.writeDouble(mSubtotalAfterDiscount);
        dest.writeDouble(mSubTotalAfterDiscountAndDeliveryFee);
        dest.writeDouble(mSubtotalAfterDiscountAndServiceFee);
        dest.writeDouble(mSubtotalAfterDiscountAndDeliveryFeeAndServiceFee);
        dest.writeDouble(mTotal);
        dest.writeDouble(mContainerCharge);
        dest.writeDouble(mDeliveryFee);
        dest.writeDouble(mVatTotal);
        dest.writeDouble(mVoucherTotal);
        dest.writeDouble(mDeliveryFeeDiscount);
        dest.writeDouble(mServiceTaxTotal);
        dest.writeDouble(mServiceFeeTotal);
        dest.writeDouble(mDiscountTotal);
        dest.writeDouble(mVendorId);
        dest.writeDouble(mMinOrderAmount);
        dest.writeDouble(mMinOrderAmountDifference);
        dest.writeString(mDiscountText);
        dest.writeList(mProducts);
    }

    /**
     * Android looks up this static field by name to rebuild instances; newArray supplies typed
     * arrays for parcelled collections.
     */
    public static final Creator<VendorCartResult> CREATOR = new Creator<VendorCartResult>() {
        @Override
        public VendorCartResult createFromParcel(Parcel in) {
            return new VendorCartResult(in);
        }

        @Override
        public VendorCartResult[] newArray(int size) {
            return new VendorCartResult[size];
        }
    };
}
