package com.taltavik.tastykhana.fragments.checkout;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.CheckoutSteps.*;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.testing.AppTestRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    @Rule public AppTestRule app = new AppTestRule();

    @Test
    public void explore() {
        RestaurantActivity rest = openRestaurant(homeWithRestaurants(), "Karachi Biryani House", "Drinks");
        quickAdd(rest, "Soft drink");
        NewBasketFragment basket = openBasket(rest);
        idleFor(500);
        View page = basket.getView();
        System.out.println("P0>>\n" + texts(page));
        page.findViewById(R.id.editOrder).performClick();
        idleFor(100);
        EditText q = (EditText) page.findViewById(R.id.quantityEditText);
        System.out.println("EDIT>>\n" + texts(page) + " q=" + q);
        q.setText("5");
        tapNext(basket);
        idleFor(500);
        System.out.println("AFTEREDIT>>\n" + texts(page) + app.server.calls("POST", "calculate").size());
        tapNext(basket);
        page.findViewById(R.id.pickupView).performClick();
        idleFor(500);
        System.out.println("PICKUP>>\n" + texts(page) + app.server.calls("POST", "calculate"));
        tapNext(basket);
        tapNext(basket);
        EditText v = (EditText) page.findViewById(R.id.editTextVoucherCode);
        v.setText("OLD20");
        v.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0, KeyEvent.FLAG_EDITOR_ACTION));
        idleFor(800);
        System.out.println("OLD20>>\n" + texts(page) + app.server.calls("POST", "calculate").size());
        v.setText("KHANA10");
        v.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0, KeyEvent.FLAG_EDITOR_ACTION));
        idleFor(800);
        System.out.println("KHANA10>>\n" + texts(page) + app.server.calls("POST", "calculate").size());
        page.findViewById(R.id.buttonVouchers).performClick();
        idleFor(800);
        System.out.println("DIALOG>>\n" + basket.getChildFragmentManager().getFragments());
    }
}
