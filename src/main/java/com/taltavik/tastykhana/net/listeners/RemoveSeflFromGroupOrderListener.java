/*
 * Volley callback that clears local group-order state once a remove-self request finishes. It
 * reacts both to success and to three specific API exception types, and handles both through
 * leaveGrouporder. That method removes the group order from the ShoppingCart singleton. If the
 * user owned the group, it also drops the group cart wrapper and posts a GroupOrderEvent;
 * otherwise it posts a LeaveGroupOrderEvent on the default EventBus.
 */
package com.taltavik.tastykhana.net.listeners;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.callbacks.GroupOrderEvent;
import com.taltavik.tastykhana.callbacks.LeaveGroupOrderEvent;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.VolleyListener;

import de.greenrobot.event.EventBus;

public class RemoveSeflFromGroupOrderListener implements VolleyListener<Void> {
    @Override
    public void onResponse(Void response) {
        leaveGrouporder();
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        if (error instanceof ApiError) {
            //TODO CHANGE TO CONSTANTS
            String exceptionType = ((ApiError) error).getExceptionType();
            // These three server exception types are handled as if the user were already out of
            // the group, so local state is cleared just as on success. Matching ignores case. Any
            // other ApiError type, a null type or a non-ApiError leaves the cart untouched.
            if (exceptionType != null && (exceptionType.equalsIgnoreCase("ApiInvalidOwnerCodeException") || exceptionType.equalsIgnoreCase("ApiGroupClosedException") || exceptionType.equalsIgnoreCase("ApiObjectDoesNotExistException"))) {
                leaveGrouporder();
            }
        }

    }

    private void leaveGrouporder(){
        ShoppingCart shoppingCart = ShoppingCart.getInstance();

        // Ownership must be read here, before the group order is set to null on the next lines.
        boolean isOwner = (shoppingCart != null && shoppingCart.getGroupOrder() != null && shoppingCart.getGroupOrder().isGroupOwner());

        if(shoppingCart != null) {
            shoppingCart.setGroupOrder(null);
        }

        // An owner leaving also drops the whole group cart
        if(isOwner){
            // isOwner can only be true when shoppingCart is non-null, so this call cannot hit a
            // null cart.
            shoppingCart.setGroupShoppingCartWrapper(null);
            EventBus.getDefault().post(new GroupOrderEvent());
        } else {
            EventBus.getDefault().post(new LeaveGroupOrderEvent());
        }
    }
}
