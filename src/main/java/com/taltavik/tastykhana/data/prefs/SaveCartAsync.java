/*
 * Saves a shopping cart as the current country's abandoned cart on a background thread, skipping
 * the write when no cart is given.
 */
package com.taltavik.tastykhana.data.prefs;

import android.os.AsyncTask;

import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;

/**
 * Stores, off the main thread, the cart the user leaves behind as the abandoned cart of the
 * current country. The restaurant screen opened with "s"="b" restores it.
 */
public class SaveCartAsync extends AsyncTask<ShoppingCart, Void, Void> {

    /**
     * The country is read when the task is constructed on the calling thread, so the cart goes to
     * the country that was active then, even if it changes before the task runs.
     */
    private final String mCountryCode = SharedPreferencesData.getCountryCode();

    @Override
    protected Void doInBackground(ShoppingCart... carts) {
        // An empty call or a null cart writes nothing, so an abandoned cart already stored is kept
        // rather than cleared.
        if (carts.length > 0 && carts[0] != null) {
            SharedPreferencesData.putLastAbandonedCart(mCountryCode, carts[0]);
        }
        return null;
    }
}
