package com.taltavik.tastykhana.fragments.payment;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.CheckoutSteps.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.fragments.checkout.NewBasketFragment;
import com.taltavik.tastykhana.testing.AppTestRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @Rule public AppTestRule app = new AppTestRule();

    @Test
    public void exploreLogin() {
        RestaurantActivity rest = openRestaurant(homeWithRestaurants(), "Karachi Biryani House", "Drinks");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Mint Margarita");
        NewBasketFragment basket = openBasket(rest);
        org.robolectric.Shadows.shadowOf(rest).clickMenuItem(R.id.action_login);
        idleFor(300);
        System.out.println("LOGIN1>>\n" + screen(rest) + rest.getSupportFragmentManager().getFragments());
        rest.getSupportFragmentManager().getFragments().get(3).getView().findViewById(R.id.buttonLogin).performClick();
        Activity login = next(rest);
        idleFor(300);
        System.out.println("LOGIN2>>\n" + screen(login));
        ((EditText) login.findViewById(R.id.editTextEmail)).setText("ayesha@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret12");
        login.findViewById(R.id.buttonLogin).performClick();
        idleFor(1500);
        returnResult(login, rest);
        idleFor(1000);
        System.out.println("LOGIN3>>\n" + screen(rest) + rest.getSupportFragmentManager().getFragments());
    }

    @Test
    public void explore() {
        RestaurantActivity rest = openRestaurant(homeWithRestaurants(), "Karachi Biryani House", "Drinks");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Mint Margarita");
        quickAdd(rest, "Mint Margarita");
        NewBasketFragment basket = openBasket(rest);
        tapNext(basket);
        tapNext(basket);
        guestDetails(basket, "sara@example.com");
        choosePayment(basket, "Credit or debit card");
        System.out.println("P3>>\n" + texts(basket.getView().findViewById(R.id.nextButton)));
        tapNext(basket);
        Activity pay = next(rest);
        idleFor(300);
        System.out.println("PAY>>\n" + screen(pay));
        ((EditText) pay.findViewById(R.id.creditCardNumberInput)).setText("4111111111111111");
        ((EditText) pay.findViewById(R.id.creditCardCVCInput)).setText("737");
        ((EditText) pay.findViewById(R.id.creditCardHolderInput)).setText("Sara Khan");
        ((Spinner) pay.findViewById(R.id.expiryMonth)).setSelection(3);
        ((Spinner) pay.findViewById(R.id.expiryYear)).setSelection(4);
        pay.findViewById(R.id.saveCreditCardAndPayButton).performClick();
        idleFor(1500);
        System.out.println("PAYAFTER>> " + pay.isFinishing() + app.server.payments("pk") + ShadowToast.getTextOfLatestToast());
        returnResult(pay, rest);
        System.out.println("BACK>> " + ShadowToast.getTextOfLatestToast() + "\n" + screen(rest));
        app.server.setCardPayments(true);
        tapNext(basket);
        Activity pay2 = next(rest);
        idleFor(300);
        System.out.println("PAY2>>\n" + screen(pay2) + app.server.calls("POST", "orders"));
    }
}
