/*
 * Carries one conversion request: an amount, the currency it is in, the currency to convert it
 * into, and the same order code and guest flag that ConversionResult also holds.
 */
package com.taltavik.tastykhana.analytics.conversion;

public class CurrencyConversionInput {
    private Double value;
    private String currencyCode;
    private String targetCurrencyCode;
    private String orderCode;
    private boolean isGuest;

    /**
     * No argument is checked, so a null amount or currency code is stored as given.
     */
    public CurrencyConversionInput(
            Double value,
            String currencyCode,
            String targetCurrencyCode,
            String orderCode,
            boolean isGuest) {
        this.value = value;
        this.currencyCode = currencyCode;
        this.targetCurrencyCode = targetCurrencyCode;
        this.orderCode = orderCode;
        this.isGuest = isGuest;
    }

    public Double getValue() {
        return value;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getTargetCurrencyCode() {
        return targetCurrencyCode;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public boolean isGuest() {
        return isGuest;
    }
}
