/*
 * Shows one of three child fragments in R.id.fragmentContainer, chosen by login state and by
 * whether the stored customer data fills every required field of the customer form configuration.
 * The choice is made in onCreate, then re-checked on every onStart and on each AuthenticationEvent
 * or AccountDataUpdated event from EventBus; the fragment is registered with EventBus from
 * onCreate until onDestroy. Most listener calls go straight to the parent fragment. Validation,
 * email and extra request parameters are answered by whichever child currently sits in the
 * container.
 */
package com.taltavik.tastykhana.fragments.checkout;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.AuthenticationEvent;
import com.taltavik.tastykhana.callbacks.basket.AccountDataUpdated;
import com.taltavik.tastykhana.custom.views.account.BaseAccountView;
import com.taltavik.tastykhana.data.models.Address;
import com.taltavik.tastykhana.data.models.checkout.GuestUser;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCartResponse3;
import com.taltavik.tastykhana.data.models.checkout.VoucherState;
import com.taltavik.tastykhana.data.models.configuration.FormConfiguration;
import com.taltavik.tastykhana.data.models.configuration.FormElement;
import com.taltavik.tastykhana.utils.ConfigurationStore;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONObject;

public class BasketUserFragment extends NewBasketGenericFragment implements BasketUserLoggedBaseFragment.BasketUserLoggedBaseFragmentListener {
    public static final String SCREEN_NAME = "User Details Screen";
    private BasketUserLoggedBaseFragment.BasketUserLoggedBaseFragmentListener mBasketListener;
    private Fragment mCurrentFragment;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment must implement the listener interface, or this cast throws. The
        // delegating methods below use mBasketListener without a null check, so they only work
        // between onAttach and onDetach.
        mBasketListener = (BasketUserLoggedBaseFragment.BasketUserLoggedBaseFragmentListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mBasketListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh creation adds a child. After a restore the child fragment manager brings
        // the old child back by itself, mCurrentFragment stays null, and updateCurrentFragment
        // falls back to findFragmentById.
        if (savedInstanceState == null) {
            mCurrentFragment = getCurrentFragment();
            addInnerFragment(R.id.fragmentContainer, mCurrentFragment, false);
        }

        // The guard stops a second register call for the same subscriber, which greenrobot
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Returns null until the configuration and its API configuration are loaded.
     * isLoggedInUserValid then counts any non-null customer data as valid.
     */
    private static FormConfiguration getFormConfig() {
        FormConfiguration conf = null;
        if (ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getApiConfiguration() != null)
            conf = ConfigurationStore.getConfiguration().getApiConfiguration().getCustomerConfiguration();
        return conf;
    }

    /**
     * A null map is invalid. If there is no form configuration, the data is valid. Otherwise every
     * required element needs a non-empty value. For example, a required "mobile_number" mapped to
     * "" gives false, while a missing optional field is ignored.
     */
    public static boolean isLoggedInUserValid(TreeMap<String, String> customerData) {
        boolean valid = true;
        if (customerData == null) {
            valid = false;
        } else {
            FormConfiguration conf = getFormConfig();
            if (conf != null) {
                for (FormElement formElement : conf.getFormElements()) {
                    if (TextUtils.isEmpty(customerData.get(formElement.getFieldName())) && formElement.getIsRequired()) {
                        valid = false;
                        break;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Logged in with complete data gives BasketUserLoggedInFragment. Logged in with missing
     * required data gives BasketUserIncompleteData. Logged out gives BasketUserLoggedOutFragment.
     */
    private Fragment getCurrentFragment() {
        Fragment fr;
        if (ConfigurationStore.isUserLoggedIn()) {
            if (isLoggedInUserValid(ConfigurationStore.getCustomerData())) {
                fr = new BasketUserLoggedInFragment();
            } else {
                fr = new BasketUserIncompleteData();
            }
        } else {
            fr = new BasketUserLoggedOutFragment();
        }
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.basket_user_fragment, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(AuthenticationEvent event) {
        updateCurrentFragment();
    }

    @SuppressWarnings("unused")
    public void onEvent(AccountDataUpdated event) {
        updateCurrentFragment();
    }

    /**
     * Applies the same three-way choice as getCurrentFragment, but replaces the child only when
     * its type differs from the target. Repeated events for an unchanged state therefore leave the
     * shown child and its input alone. For example, an AccountDataUpdated event that completes the
     * data while BasketUserIncompleteData is shown swaps in BasketUserLoggedInFragment.
     */
    private void updateCurrentFragment() {
        if (getChildFragmentManager() != null) {
            Fragment fr = mCurrentFragment;
            // mCurrentFragment is null after a restore, so the child found in the container is
            // compared instead.
            if (fr == null) {
                fr = getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
            }
            if (ConfigurationStore.isUserLoggedIn()) {
                if (isLoggedInUserValid(ConfigurationStore.getCustomerData())) {
                    if (!(fr instanceof BasketUserLoggedInFragment)) {
                        // Each switch clears the user data held by the cart before the new child
                        // is added, so the next child starts without details from the previous
                        // state.
                        ShoppingCart.getInstance().setUserData(null);
                        mCurrentFragment = new BasketUserLoggedInFragment();
                        addInnerFragment(R.id.fragmentContainer, mCurrentFragment, false);
                    }
                } else {
                    if (!(fr instanceof BasketUserIncompleteData)) {
                        ShoppingCart.getInstance().setUserData(null);
                        mCurrentFragment = new BasketUserIncompleteData();
                        addInnerFragment(R.id.fragmentContainer, mCurrentFragment, false);
                    }
                }
            } else {
                if (!(fr instanceof BasketUserLoggedOutFragment)) {
                    ShoppingCart.getInstance().setUserData(null);
                    mCurrentFragment = new BasketUserLoggedOutFragment();
                    addInnerFragment(R.id.fragmentContainer, mCurrentFragment, false);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-checking on each start makes the shown child match the current login and data state
        // even when that state changed without an event.
        updateCurrentFragment();
    }

    @Override
    int getPageTitle() {
        return R.string.NEXTGEN_CHOOSE_PAYMENT_METHOD;
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    public ShoppingCartResponse3 getLatestBasketResponse() {
        return mBasketListener.getLatestBasketResponse();
    }

    @Override
    public VolleyError getLatestBasketError() {
        return mBasketListener.getLatestBasketError();
    }

    @Override
    public boolean updateCartCost() {
        return mBasketListener.updateCartCost();
    }

    @Override
    public boolean onVoucherUpdated(String voucherText) {
        return mBasketListener.onVoucherUpdated(voucherText);
    }

    @Override
    public boolean onPaymentTypeChanged(String paymentType) {
        return mBasketListener.onPaymentTypeChanged(paymentType);
    }

    @Override
    public void setNextButtonText(int stringId, boolean removeBrackets, int currentScreen) {
        mBasketListener.setNextButtonText(stringId, removeBrackets, currentScreen);
    }

    @Override
    public void onAddressReadyForCheckout(GuestUser newHolder) {
        mBasketListener.onAddressReadyForCheckout(newHolder);
    }

    @Override
    public void goToLogin(String email, boolean fromBasket) {
        mBasketListener.goToLogin(email, fromBasket);
    }

    @Override
    public void checkoutErrorOnScreen(int currentScreen) {
        mBasketListener.checkoutErrorOnScreen(currentScreen);
    }

    /**
     * Returns null when the container holds no BasketUserLoggedBaseFragment.
     */
    public JSONObject addLocalParams(JSONObject params) {
        Fragment fr = getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
        return fr instanceof BasketUserLoggedBaseFragment? ((BasketUserLoggedBaseFragment)fr).addLocalParams(params) : null;
    }

    @Override
    boolean isValid() {
        // Once isSaveInstanceCalled() reports true, this answers false without looking at the
        // child fragments.
        if (!isSaveInstanceCalled()) {
            Fragment fr = getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
            return fr instanceof BasketUserLoggedBaseFragment && ((BasketUserLoggedBaseFragment)fr).isValid();
        }
        return false;
    }

    public String getCurrentEmailAddress() {
        if (!isSaveInstanceCalled()) {
            Fragment fr = getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
            // Returns null when the child is not a BasketUserLoggedBaseFragment or when
            // isSaveInstanceCalled() reports true.
            return fr instanceof BasketUserLoggedBaseFragment? ((BasketUserLoggedBaseFragment)fr).getCurrentEmailAddress() : null;
        }
        else {
            return null;
        }
    }

    @Override
    public void onAddressClicked(Address address, ArrayList<Address> addresses) {
        mBasketListener.onAddressClicked(address, addresses);
    }

    @Override
    public VoucherState getVoucherState() {
        return mBasketListener.getVoucherState();
    }

    @Override
    public boolean handleNextButtonLocally() {
        // Returns true when validateInputs fails over this fragment's view tree, so the Next press
        // is handled here instead of moving the checkout on.
        return !BaseAccountView.validateInputs((ViewGroup)getView());
    }

    @Override
    public void setIndicatorVisibility(boolean visible) {
        mBasketListener.setIndicatorVisibility(visible);
    }

    @Override
    public void checkGroupOrders() {
        mBasketListener.checkGroupOrders();
    }

    @Override
    public void checkoutErrorResolvedOnScreen(int currentScreen) {
        mBasketListener.checkoutErrorResolvedOnScreen(currentScreen);
    }
}
