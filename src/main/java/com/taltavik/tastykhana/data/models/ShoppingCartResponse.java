/*
 * Holds the price breakdown and product lines of a shopping cart as Gson reads them from JSON,
 * with each field bound to a response key by its @SerializedName annotation. Every value is a
 * plain field with a getter and a setter, and nothing here derives one total from another. A key
 * missing from the JSON leaves its field at the Java default: 0, false or null. Implementing
 * Serializable lets the whole object, including the product list, be passed with Java
 * serialization.
 */
package com.taltavik.tastykhana.data.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ShoppingCartResponse implements Serializable {

	/**
	 * Fixed explicitly so that serialized copies of this class stay readable after fields are
	 * added or reordered. Without it, the JVM computes an id from the class shape, and any change
	 * would break deserialization of stored copies.
	 */
	private static final long serialVersionUID = -1206701932983718523L;
	/**
	 * The JSON key is spelled "commission" but the field and accessors are spelled "Commision".
	 * Renaming the field is safe for Gson, because the annotation decides the key, but renaming it
	 * would change Java serialization.
	 */
	@SerializedName("commission")
	private double mCommision;

	/**
	 * The getter and setter for this field sit further down the class, after the delivery-fee
	 * accessors.
	 */
	@SerializedName("container_price")
	private double mContainerPrice;

	public double getCommision() {

		return mCommision;
	}

	public void setCommision(double commision) {
		this.mCommision = commision;
	}

	@SerializedName("service_fee")
	private double mServiceFee;

	public double getServiceFee() {
		return mServiceFee;
	}

	public void setServiceFee(double serviceFee) {
		mServiceFee = serviceFee;
	}

	/**
	 * Read as a double, so a fractional duration from the server is kept as-is. The code does not
	 * fix the unit.
	 */
	@SerializedName("expected_delivery_duration")
	private double mDeliveryTime;

	public double getDeliveryTime() {
		return mDeliveryTime;
	}

	public void setDeliveryTime(double deliveryTime) {
		this.mDeliveryTime = deliveryTime;
	}

	@SerializedName("vat")
	private double mVat;

	public double getVat() {
		return mVat;
	}

	public void setVat(double vat) {
		this.mVat = vat;
	}

	@SerializedName("service_tax")
	private double mServiceTax;

	public double getServiceTax() {
		return mServiceTax;
	}

	public void setServiceTax(double serviceTax) {
		this.mServiceTax = serviceTax;
	}

	@SerializedName("subtotal_before_discount")
	private double mSubtotalBeforeDiscount;

	public double getSubtotalBeforeDiscount() {
		return mSubtotalBeforeDiscount;
	}

	public void setSubtotalBeforeDiscount(double subtotalBeforeDiscount) {
		this.mSubtotalBeforeDiscount = subtotalBeforeDiscount;
	}

	/**
	 * The flag is read straight from JSON and is not checked against the subtotal fields, so the
	 * two can disagree.
	 */
	@SerializedName("has_discount")
	private boolean mHasDiscount;

	public boolean isHasDiscount() {
		return mHasDiscount;
	}

	public void setHasDiscount(boolean hasDiscount) {
		this.mHasDiscount = hasDiscount;
	}

	@SerializedName("subtotal")
	private double mSubTotal;

	public double getSubTotal() {
		return mSubTotal;
	}

	public void setSubTotal(double subTotal) {
		this.mSubTotal = subTotal;
	}

	@SerializedName("subtotal_after_discount")
	private double mSubtotalAfterDiscount;

	public double getSubtotalAfterDiscount() {
		return mSubtotalAfterDiscount;
	}

	public void setSubtotalAfterDiscount(double subtotalAfterDiscount) {
		this.mSubtotalAfterDiscount = subtotalAfterDiscount;
	}

	@SerializedName("service_fee_total")
	private double mServiceFeeTotal;

	public double getServiceFeeTotal() {
		return mServiceFeeTotal;
	}

	public void setServiceFeeTotal(double serviceFeeTotal) {
		this.mServiceFeeTotal = serviceFeeTotal;
	}

	/**
	 * Reported separately from has_discount, and with its own voucher_discount and
	 * subtotal_after_voucher amounts.
	 */
	@SerializedName("has_voucher")
	private boolean mHasVoucher;

	public boolean isHasVoucher() {
		return mHasVoucher;
	}

	public void setHasVoucher(boolean hasVoucher) {
		this.mHasVoucher = hasVoucher;
	}

	@SerializedName("voucher_discount")
	private double mVoucherDiscount;

	public double getVoucherDiscount() {
		return mVoucherDiscount;
	}

	public void setVoucherDiscount(double voucherDiscount) {
		this.mVoucherDiscount = voucherDiscount;
	}

	@SerializedName("subtotal_after_voucher")
	private double mSubtotalAfterVoucher;

	public double getSubtotalAfterVoucher() {
		return mSubtotalAfterVoucher;
	}

	public void setSubtotalAfterVoucher(double subtotalAfterVoucher) {
		this.mSubtotalAfterVoucher = subtotalAfterVoucher;
	}

	@SerializedName("total_value")
	private double mTotalValue;

	public double getTotalValue() {
		return mTotalValue;
	}

	public void setTotalValue(double totalValue) {
		this.mTotalValue = totalValue;
	}

	@SerializedName("delivery_fee_discount")
	private double mDeliveryFeeDiscount;

	public double getDeliveryFeeDiscount() {
		return mDeliveryFeeDiscount;
	}

	public void setDeliveryFeeDiscount(double deliveryFeeDiscount) {
		this.mDeliveryFeeDiscount = deliveryFeeDiscount;
	}

	@SerializedName("delivery_fee_after_discount")
	private double mDeliveryFeeAfterDiscount;

	public double getDeliveryFeeAfterDiscount() {
		return mDeliveryFeeAfterDiscount;
	}

	public void setDeliveryFeeAfterDiscount(double deliveryFeeAfterDiscount) {
		this.mDeliveryFeeAfterDiscount = deliveryFeeAfterDiscount;
	}

	public double getContainerPrice() {
		return mContainerPrice;
	}

	public void setContainerPrice(double containers) {
		this.mContainerPrice = containers;
	}

	@SerializedName("vat_total")
	private double mVatTotal;

	public double getVatTotal() {
		return mVatTotal;
	}

	public void setVatTotal(double vatTotal) {
		this.mVatTotal = vatTotal;
	}

	/**
	 * The JSON key has no underscore between "service" and "tax", unlike service_tax. Keep the key
	 * as written, or Gson will leave this field at 0.
	 */
	@SerializedName("servicetax_total")
	private double mServiceTaxTotal;

	public double getServiceTaxTotal() {
		return mServiceTaxTotal;
	}

	public void setServiceTaxTotal(double serviceTaxTotal) {
		this.mServiceTaxTotal = serviceTaxTotal;
	}

	@SerializedName("delivery_fee_total")
	private double mDeliveryFeeTotal;

	public double getDeliveryFeeTotal() {
		return mDeliveryFeeTotal;
	}

	public void setDeliveryFeeTotal(double deliveryFeeTotal) {
		this.mDeliveryFeeTotal = deliveryFeeTotal;
	}

	/**
	 * Stays null when the response has no order_products key.
	 */
	@SerializedName("order_products")
	private List<ShoppingCartProduct> mProducts;

	/**
	 * Returns the stored list itself, so changes a caller makes show up in this response.
	 */
	public List<ShoppingCartProduct> getProducts() {
		return mProducts;
	}

	public void setProducts(List<ShoppingCartProduct> products) {
		this.mProducts = products;
	}
}
