/*
 * Computes the prices of cart lines and sections from the positions of the picked options.
 * getCostForLocalShoppingPr adds the variation price to getToppingsPrice and multiplies by the
 * quantity, while getToppingsPriceForHalf prices a single half for display. Both topping methods
 * sum options through getOptionsPrice, filtered by position tag.
 */
package com.taltavik.tastykhana.utils;

import android.text.TextUtils;

import com.taltavik.tastykhana.data.models.checkout.CartChoice;
import com.taltavik.tastykhana.data.models.checkout.CartOption;
import com.taltavik.tastykhana.data.models.checkout.LocalShoppingCartProduct;

import java.util.ArrayList;

/**
 * Prices of cart lines and their toppings. Options on the whole product cost their price. On a
 * half/half product the half options are priced by the product's half type: with "highest" the
 * dearer half counts in full, with any other type each half costs half of its options.
 */
public class ProductCostUtils {

    public static final String HALF_TYPE_HIGHEST = "highest";

    /**
     * Whole line: variation price plus toppings, times the quantity.
     */
    public static double getCostForLocalShoppingPr(LocalShoppingCartProduct product) {
        // Example: variation 10, full toppings 1, left 4 and right 2, with "highest", gives 10 + 1
        // + 4 = 15 per unit, so quantity 2 gives 30; with another half type the halves add (4 + 2)
        // / 2 = 3, so 14 per unit and 28 in all.
        double unitPrice = product.getProductVariation().getPrice()
                + getToppingsPrice(product.getChoices(), product.getProduct().getHalfType());
        return unitPrice * product.getQuantity();
    }

    /**
     * Price of one section's toppings: the whole-product options when there is no half type,
     * else the options of the first (left) or second (right) half, as that half is charged.
     */
    public static double getToppingsPriceForHalf(ArrayList<CartChoice> choices, String halfType, boolean firstHalf) {
        if (TextUtils.isEmpty(halfType)) {
            // Without a half type only full-tagged options count here, and options tagged left or
            // right are left out.
            return getOptionsPrice(choices, CartOption.PARAM_FULL_TAG);
        }
        double price = getOptionsPrice(choices, firstHalf ? CartOption.PARAM_LEFT_TAG : CartOption.PARAM_RIGHT_TAG);
        // Left options of 4 show as 4 with "highest" and as 2 otherwise.
        return HALF_TYPE_HIGHEST.equals(halfType) ? price : price / 2;
    }

    /**
     * Price of all toppings of one product unit.
     */
    public static double getToppingsPrice(ArrayList<CartChoice> choices, String halfType) {
        if (TextUtils.isEmpty(halfType)) {
            // A null position sums every option, whatever its tag.
            return getOptionsPrice(choices, null);
        }
        double left = getOptionsPrice(choices, CartOption.PARAM_LEFT_TAG);
        double right = getOptionsPrice(choices, CartOption.PARAM_RIGHT_TAG);
        // "highest" charges the dearer half, and any other type charges the average of the two
        // halves.
        double halves = HALF_TYPE_HIGHEST.equals(halfType) ? Math.max(left, right) : (left + right) / 2;
        return getOptionsPrice(choices, CartOption.PARAM_FULL_TAG) + halves;
    }

    /**
     * Sum of the options at the position, or of every option when the position is null.
     */
    private static double getOptionsPrice(ArrayList<CartChoice> choices, String position) {
        double price = 0;
        if (choices != null) {
            for (CartChoice choice : choices) {
                for (CartOption option : choice.getCartOptions()) {
                    // With a position given, an option whose tag differs, or is null, is not
                    // counted.
                    if (position == null || position.equals(option.getPosition())) {
                        price += option.getPrice();
                    }
                }
            }
        }
        return price;
    }
}
