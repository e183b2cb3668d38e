/*
 * Volley callback that drops the group cart wrapper from the ShoppingCart singleton and posts a
 * GroupOrderEvent on the default EventBus. It does this when a remove-users request succeeds, or
 * when it fails with one of three group-related API exception types. Unlike
 * RemoveSeflFromGroupOrderListener, it leaves the cart's group order itself in place.
 */
package com.taltavik.tastykhana.net.listeners;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.callbacks.GroupOrderEvent;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.VolleyListener;

import de.greenrobot.event.EventBus;

public class RemoveUsersFromGroupOrderListener implements VolleyListener<Void> {
    @Override
    public void onResponse(Void response) {
        removeUser();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (error instanceof ApiError) {
            //TODO CHANGE TO CONSTANTS
            String exceptionType = ((ApiError) error).getExceptionType();
            // Same three exception types (compared ignoring case) lead to the same cleanup as
            // success. Other errors change nothing.
            if (exceptionType != null && (exceptionType.equalsIgnoreCase("ApiInvalidOwnerCodeException") || exceptionType.equalsIgnoreCase("ApiGroupClosedException") || exceptionType.equalsIgnoreCase("ApiObjectDoesNotExistException"))) {
                removeUser();
            }
        }

    }

    private void removeUser(){
        ShoppingCart shoppingCart = ShoppingCart.getInstance();

        // Without a cart instance nothing is cleared and no event is posted.
        if(shoppingCart != null) {
            shoppingCart.setGroupShoppingCartWrapper(null);
            EventBus.getDefault().post(new GroupOrderEvent());
        }
    }
}
