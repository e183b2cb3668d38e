/*
 * Holds the outcome of converting one order value into another currency: the converted value or an
 * error, the order code, the value before conversion and a guest flag, all exposed through getters
 * only.
 */
package com.taltavik.tastykhana.analytics.conversion;

public class ConversionResult {
    private Double value;
    private Error error;
    private String orderCode;
    private Double originalValue;
    private boolean isGuest;

    private ConversionResult() {
    }

    public ConversionResult(Double value, Error error, String orderCode, Double originalValue, boolean isGuest) {
        // The private no-argument constructor does nothing, so this call only chains to it before
        // each field is assigned.
        this();
        this.value = value;
        this.error = error;
        this.orderCode = orderCode;
        this.originalValue = originalValue;
        this.isGuest = isGuest;
    }

    public Error getError() {
        return error;
    }

    public Double getValue() {
        return value;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public Double getOriginalValue() {
        return originalValue;
    }

    public boolean isGuest() {
        return isGuest;
    }
}
