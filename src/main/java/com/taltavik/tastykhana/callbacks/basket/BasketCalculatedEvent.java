/*
 * Result of a basket calculation: the ShoppingCartResponse3 or the Volley error; the constructor
 * does not enforce that only one of them is set.
 */
package com.taltavik.tastykhana.callbacks.basket;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCartResponse3;

public class BasketCalculatedEvent {

    public final ShoppingCartResponse3 response;
    public final VolleyError error;

    public BasketCalculatedEvent(ShoppingCartResponse3 resp, VolleyError err){
        response = resp;
        error = err;
    }
}
