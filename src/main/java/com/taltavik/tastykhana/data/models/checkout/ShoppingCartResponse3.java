/*
 * Holds the cart totals and the per-vendor cart lists that Gson fills from a JSON response, using
 * the SerializedName strings as keys, and lets the whole object pass between Android components as
 * a Parcelable. The double amounts are stored as received; nothing here computes one total from
 * another or checks them against each other. writeToParcel and the Parcel constructor work as a
 * pair. They must move the same fields in the same order: fifteen doubles, then the vendor list,
 * then the voucher list, then one last double. Otherwise every later value is read into the wrong
 * field.
 */
package com.taltavik.tastykhana.data.models.checkout;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ShoppingCartResponse3 implements Parcelable {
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
     * No constructor gives this list a starting value, so after the no-arg constructor it stays
     * null until Gson or setVouchers supplies one.
     */
    @SerializedName("voucher")
    private ArrayList<Voucher> mVouchers;

    @SerializedName("group_joiner_total")
    private double mGroupJoinerTotal;

    /**
     * The JSON key is camel-case "vendorCart", unlike the snake-case keys around it, so this exact
     * string must match the response.
     */
    @SerializedName("vendorCart")
    private ArrayList<VendorCartResult> mResults;

    /**
     * Starts the vendor list empty so a fresh object iterates as having no items instead of
     * holding null. Gson builds the object through this constructor, so the empty list also
     * remains when the response has no "vendorCart" key.
     */
    public ShoppingCartResponse3() {
        mResults = new ArrayList<>();
    }

    /**
     * Each read takes the next value from the stream, so these reads mirror writeToParcel one for
     * one.
     */
    public ShoppingCartResponse3(Parcel in) {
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
        mDiscountTotal = in.readDouble();
        // readArrayList uses the class loader to find the element classes as it recreates them. A
        // list written as null comes back as null, so mResults can be null here even though the
        // no-arg constructor starts it empty.
        mResults = in.readArrayList(VendorCartResult.class.getClassLoader());
        // Read after the vendor list because writeToParcel writes it after; swapping the order on
        // only one side would hand vendor entries to mVouchers.
        mVouchers = in.readArrayList(Voucher.class.getClassLoader());
        // This double follows both variable-length lists, so it is only reached once both have
        // been consumed.
        mGroupJoinerTotal = in.readDouble();
    }

    public double getSubtotal() {
        return mSubtotal;
    }

    public void setSubtotal(double subtotal) {
        mSubtotal = subtotal;
    }

    public double getSubtotalBeforeDiscount() {
        return mSubtotalBeforeDiscount;
    }

    public void setSubtotalBeforeDiscount(double subtotalBeforeDiscount) {
        mSubtotalBeforeDiscount = subtotalBeforeDiscount;
    }

    public double getSubtotalAfterDiscount() {
        return mSubtotalAfterDiscount;
    }

    public void setSubtotalAfterDiscount(double subtotalAfterDiscount) {
        mSubtotalAfterDiscount = subtotalAfterDiscount;
    }

    public double getSubTotalAfterDiscountAndDeliveryFee() {
        return mSubTotalAfterDiscountAndDeliveryFee;
    }

    public void setSubTotalAfterDiscountAndDeliveryFee(double subTotalAfterDiscountAndDeliveryFee) {
        mSubTotalAfterDiscountAndDeliveryFee = subTotalAfterDiscountAndDeliveryFee;
    }

    public double getSubtotalAfterDiscountAndServiceFee() {
        return mSubtotalAfterDiscountAndServiceFee;
    }

    public void setSubtotalAfterDiscountAndServiceFee(double subtotalAfterDiscountAndServiceFee) {
        mSubtotalAfterDiscountAndServiceFee = subtotalAfterDiscountAndServiceFee;
    }

    public double getSubtotalAfterDiscountAndDeliveryFeeAndServiceFee() {
        return mSubtotalAfterDiscountAndDeliveryFeeAndServiceFee;
    }

    public void setSubtotalAfterDiscountAndDeliveryFeeAndServiceFee(double subtotalAfterDiscountAndDeliveryFeeAndServiceFee) {
        mSubtotalAfterDiscountAndDeliveryFeeAndServiceFee = subtotalAfterDiscountAndDeliveryFeeAndServiceFee;
    }

    public double getTotal() {
        return mTotal;
    }

    public void setTotal(double total) {
        mTotal = total;
    }

    public double getContainerCharge() {
        return mContainerCharge;
    }

    public void setContainerCharge(double containerCharge) {
        mContainerCharge = containerCharge;
    }

    public double getDeliveryFee() {
        return mDeliveryFee;
    }

    public void setDeliveryFee(double deliveryFee) {
        mDeliveryFee = deliveryFee;
    }

    public double getVatTotal() {
        return mVatTotal;
    }

    public ArrayList<Voucher> getVouchers() {
        return mVouchers;
    }

    public void setVouchers(ArrayList<Voucher> voucher) {
        mVouchers = voucher;
    }

    public void setVatTotal(double vatTotal) {
        mVatTotal = vatTotal;
    }

    public double getVoucherTotal() {
        return mVoucherTotal;
    }

    public void setVoucherTotal(double voucherTotal) {
        mVoucherTotal = voucherTotal;
    }

    public double getDeliveryFeeDiscount() {
        return mDeliveryFeeDiscount;
    }

    public void setDeliveryFeeDiscount(double deliveryFeeDiscount) {
        mDeliveryFeeDiscount = deliveryFeeDiscount;
    }

    public double getServiceTaxTotal() {
        return mServiceTaxTotal;
    }

    public void setServiceTaxTotal(double serviceTaxTotal) {
        mServiceTaxTotal = serviceTaxTotal;
    }

    public double getServiceFeeTotal() {
        return mServiceFeeTotal;
    }

    public void setServiceFeeTotal(double serviceFeeTotal) {
        mServiceFeeTotal = serviceFeeTotal;
    }

    /**
     * Returns the held list itself, so adding to or removing from it changes this object's cart
     * contents directly.
     */
    public ArrayList<VendorCartResult> getResults() {
        return mResults;
    }

    /**
     * Stores the given reference as is, null included, so later changes to the caller's list show
     * through here.
     */
    public void setResults(ArrayList<VendorCartResult> results) {
        mResults = results;
    }

    public double getDiscountTotal() {
        return mDiscountTotal;
    }

    public void setDiscountTotal(double discountTotal) {
        mDiscountTotal = discountTotal;
    }

    public double getGroupJoinerTotal() {
        return mGroupJoinerTotal;
    }

    public void setGroupJoinerTotal(double groupJoinerTotal) {
        mGroupJoinerTotal = groupJoinerTotal;
    }

    /**
     * Returns 0 because none of the written fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs a public static field with this exact name; Android looks it up by
     * reflection to rebuild objects, so a rename breaks unparcelling.
     */
    public static final Creator<ShoppingCartResponse3> CREATOR = new Creator<ShoppingCartResponse3>() {
        @Override
        public ShoppingCartResponse3 createFromParcel(Parcel source) {
            return new ShoppingCartResponse3(source);
        }

        @Override
        public ShoppingCartResponse3[] newArray(int size) {
            return new ShoppingCartResponse3[size];
        }
    };

    /**
     * The flags argument is ignored, so the output is the same for every flag value.
     */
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
        // writeList writes each element with Parcel's generic value writer, so every element must
        // be a type Parcel can write, such as a Parcelable.
        dest.writeList(mResults);
        dest.writeList(mVouchers);
        dest.writeDouble(mGroupJoinerTotal);
    }
}
