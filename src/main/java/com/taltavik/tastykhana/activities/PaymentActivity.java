/*
 * Chooses the first payment page for an order from the intent extras and the login state. A
 * provider URL goes straight to the web page; a logged-in customer triggers a saved-cards request
 * whose result picks the saved cards or the new-card form; everyone else gets the form. The
 * amount, order code and guest data are read on every creation, so the pages always get them.
 */
package com.taltavik.tastykhana.activities;

import android.os.Bundle;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.data.models.payment.RecurringCreditCard;
import com.taltavik.tastykhana.fragments.payment.NewCreditCardFragment;
import com.taltavik.tastykhana.fragments.payment.SavedCreditCards;
import com.taltavik.tastykhana.fragments.payment.SecureFragment;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetCustomerCreditCardsRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;

import java.util.ArrayList;

/**
 * Card payment of an order. Extras: "cost", "order_code", optional "external_url" (the payment
 * provider's page), "guest_email" and "guest_id". With a URL the page is shown in the web view;
 * otherwise a logged-in customer gets the saved cards (when there are any) and everyone else the
 * new-card form. The pages finish this activity with RESULT_OK, or 88 when the payment failed.
 */
public class PaymentActivity extends FoodPandaActivity implements VolleyListener<ArrayList<RecurringCreditCard>> {

    /**
     * Order amount from "cost"; 0 when the extra is missing.
     */
    private double mCost;
    private String mOrderCode;
    private int mGuestId;
    private String mGuestEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_container);
        mCost = getIntent().getDoubleExtra("cost", 0);
        // The basket sends "order_code"; the pages get it as their order argument
        mOrderCode = getIntent().getStringExtra("order_code");
        // 0 when the extra is missing, as for a logged-in customer.
        mGuestId = getIntent().getIntExtra("guest_id", 0);
        mGuestEmail = getIntent().getStringExtra("guest_email");
        // Only on first creation, so a recreated activity neither repeats the request nor adds a
        // second page.
        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra("external_url");
            if (url != null) {
                // No saved card or form is offered for a provider page; the second argument is
                // passed as null.
                showFragment(SecureFragment.getInstance(url, null, mOrderCode), null, false, R.id.screenContainer);
            } else if (ConfigurationStore.isUserLoggedIn()) {
                // The answer comes back to onResponse or onErrorResponse on this activity.
                new GetCustomerCreditCardsRequest(this, this).start();
            } else {
                showNewCardForm();
            }
        }
    }

    private void showNewCardForm() {
        showFragment(NewCreditCardFragment.getInstance(mCost, mOrderCode, mGuestId, mGuestEmail), null, false,
                R.id.screenContainer);
    }

    @Override
    public void onResponse(ArrayList<RecurringCreditCard> cards) {
        // Null or an empty list both lead to the new-card form.
        if (cards != null && !cards.isEmpty()) {
            showFragment(SavedCreditCards.getInstance(cards, mCost, mOrderCode), null, false, R.id.screenContainer);
        } else {
            showNewCardForm();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed lookup does not block payment; the customer can still enter a new card.
        showNewCardForm();
    }
}
