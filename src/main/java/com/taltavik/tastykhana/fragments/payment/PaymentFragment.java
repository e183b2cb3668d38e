/*
 * Holds the flow shared by the card payment screens: unpacking cost, order and guest data from
 * arguments, handling the pay response and recovering from a logout during payment. Subclasses
 * build and start the request and pass mPayResponse, which records the card type from getCardType
 * and then opens the 3D Secure screen, or finishes the activity with a result code. An error
 * response sends the user to login only if they were logged in when the fragment was created and
 * no longer are.
 */
package com.taltavik.tastykhana.fragments.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.ActionBarFragment;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.payment.PayResponse;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.Utils;

/**
 * This fragment provides functionality that is common for all
 * of the Payment methods (i.e. Credit card payment)
 */
public abstract class PaymentFragment extends ActionBarFragment {
    /**
     * Argument keys shared by the subclasses' getInstance factories and read in onCreate.
     */
    protected static final String BUNDLE_COST = "cost";
    protected static final String BUNDLE_ORDER = "order";
    protected static final String BUNDLE_GUEST_ID = "guest_id";
    protected static final String BUNDLE_GUEST_EMAIL = "guest_email";
    /**
     * Compared against PayResponse.getStatus to choose between 3D Secure, success and failure.
     */
    private static final String SECURE_PAYMENT = "3d-secure";
    private static final String SUCCESS_MESSAGE = "successful";
    private static final int LOGIN_REQUEST_CODE = 1;
    protected String mGuestEmail;
    protected int mGuestId;
    protected double mCost;
    /**
     * Captured once in onCreate, so a later logout can be told apart from a guest checkout.
     */
    private boolean mWasLoggedInInitially = false;
    protected String mOrder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults, so mGuestId is 0 and mGuestEmail null,
        // which selects the non-guest path.
        if (getArguments() != null) {
            mCost = getArguments().getDouble(BUNDLE_COST);
            mOrder = getArguments().getString(BUNDLE_ORDER);
            mGuestEmail = getArguments().getString(BUNDLE_GUEST_EMAIL);
            mGuestId = getArguments().getInt(BUNDLE_GUEST_ID);
        }

        mWasLoggedInInitially = ConfigurationStore.isUserLoggedIn();
    }

    /**
     * Shared response listener that subclasses hand to their pay requests.
     */
    protected VolleyListener<PayResponse> mPayResponse = new VolleyListener<PayResponse>() {
        @Override
        public void onResponse(PayResponse response) {
            // Responses arriving after the fragment is detached, or null responses, are ignored.
            if (getActivity() != null && response != null) {

                if (ShoppingCart.getInstance() != null) {
                    // The card type is recorded for every handled response, before the status is
                    // checked.
                    ShoppingCart.getInstance().setCardTypeUsed(getCardType());
                }

                if (SECURE_PAYMENT.equals(response.getStatus())) {
                    // The response HTML and the order code are handed on so the 3D Secure step can
                    // continue the same order.
                    SecureFragment fragment = SecureFragment.getInstance(null, response.getHtml(), mOrder);
                    replaceFragment(fragment, true);
                } else if (SUCCESS_MESSAGE.equals(response.getStatus())) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    // Any status other than the two known ones finishes the activity with result
                    // code 88.
                    getActivity().setResult(88);
                    getActivity().finish();
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            onErrorOccurred();
        }
    };

    /**
     * Supplies the card type stored in the shopping cart once a response arrives.
     */
    protected abstract String getCardType();

    protected void onErrorOccurred() {
        // Acts only when the user was logged in at creation and is now logged out; every other
        // error leaves the screen as it is.
        if (mWasLoggedInInitially && !ConfigurationStore.isUserLoggedIn()) {
            // See if the error was due to a failed login
            Utils.showToast(getActivity(), R.string.NEXTGEN_LOGGED_OUT);
            Intent loggingIn = NavigationUtils.goToLoginOrRegister(getActivity());
            loggingIn.putExtra("screen_tag", "checkout");
            startActivityForResult(loggingIn, LOGIN_REQUEST_CODE);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login launched by onErrorOccurred is handled here; a failed or cancelled login
        // ends checkout.
        if (requestCode == LOGIN_REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                // User failed to login again - end check out
                getActivity().finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
