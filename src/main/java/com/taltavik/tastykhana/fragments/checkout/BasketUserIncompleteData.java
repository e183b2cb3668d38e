/*
 * Child screen for a logged-in user whose stored data lacks required fields. It shows the user
 * form pre-filled with the stored data, plus either the selected delivery address or fields for
 * entering a new one. isValid starts an asynchronous chain: create an address or fetch the saved
 * addresses, select the first one that can be delivered to, then PUT the customer data. On success
 * the data is saved, the basket listener is told the address is ready, and AccountDataUpdated is
 * posted, which makes BasketUserFragment re-check which child to show. Failures report
 * checkoutErrorOnScreen(2). mSelectedAddress is the shared state; it comes from the saved instance
 * state, the cart or a NewAddressSelectedEvent.
 */
package com.taltavik.tastykhana.fragments.checkout;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.basket.AccountDataUpdated;
import com.taltavik.tastykhana.callbacks.basket.NewAddressSelectedEvent;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.account.AddressFormView;
import com.taltavik.tastykhana.custom.views.account.BaseAccountView;
import com.taltavik.tastykhana.custom.views.account.UserFormView;
import com.taltavik.tastykhana.custom.views.address.AddressView;
import com.taltavik.tastykhana.data.models.Address;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.CreateUserAddress;
import com.taltavik.tastykhana.net.requests.GetCustomerAddressesRequest;
import com.taltavik.tastykhana.net.requests.PutCustomerRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.serverUtils.Network;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BasketUserIncompleteData extends BasketUserLoggedBaseFragment implements View.OnClickListener {
    private UserFormView mUserView;
    private FoodPandaTextView mUserAddress;
    private View mAddressLayout;

    private static final String BUNDLE_SELECTED_ADDRESS = "selected_address";
    private Address mSelectedAddress;

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static BasketUserIncompleteData getInstance() {
        BasketUserIncompleteData fragment = new BasketUserIncompleteData();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An address restored here takes precedence over the cart's address in onActivityCreated.
        if (savedInstanceState != null) {
            mSelectedAddress = savedInstanceState.getParcelable(BUNDLE_SELECTED_ADDRESS);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a cart the hosting activity is finished; updateAddress still runs but does
        // nothing while its views or address are null.
        if (ShoppingCart.getInstance() == null) {
            getActivity().finish();
        } else {
            if (mSelectedAddress == null) {
                mSelectedAddress = ShoppingCart.getInstance().getUserAddress();
            }
        }
        updateAddress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.basket_user_incomplete_user, container, false);

        rootView.findViewById(R.id.buttonDeliveryAddress).setOnClickListener(this);
        mUserView = (UserFormView) rootView.findViewById(R.id.userDataFields);
        // Pre-filling with the stored customer data means only the missing fields need to be
        // entered.
        mUserView.setValues(ConfigurationStore.getCustomerData());

        mAddressLayout = rootView.findViewById(R.id.addressLayout);
        mUserAddress = (FoodPandaTextView) rootView.findViewById(R.id.deliveryAddress);

        // After a restore, mSelectedAddress is already set from onCreate, so the text is filled
        // here. On a fresh creation it is filled later in onActivityCreated.
        updateAddress();

        // Events are received only while the view exists: registration happens here and is undone
        // in onDestroyView.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On each start, addresses are fetched if none is selected; otherwise the selected address
        // is shown.
        updateAddresses();
    }

    /**
     * Returns null while there is no view. Otherwise it starts from the area view's parameters, or
     * from an empty map, and lets the additional address form add its fields to the same map.
     */
    public TreeMap<String, String> getParams() {
        TreeMap<String, String> params = null;
        if (getView()!= null) {
            AddressView addressFragment = ((AddressView) getView().findViewById(R.id.areaFrame));
            if (addressFragment != null) {
                params = addressFragment.getParams();
            }
            if (params == null) {
                params = new TreeMap<>();
            }
            AddressFormView formView = (AddressFormView) getView().findViewById(R.id.additionalAddressForm);
            formView.getParams(params);
        }
        return params;
    }

    // Always false: the checkout continues asynchronously through the request listeners.
    @Override
    boolean isValid() {
        // Any pending local request blocks a new checkout attempt.
        if (getLoadingCount() > 0) {
            return false;
        }
        // Valid inputs lead to one of three paths: create the entered address, fetch the saved
        // addresses, or save the user directly when an address is already selected.
        if (BaseAccountView.validateInputs((ViewGroup) getView())) {
            if (mSelectedAddress == null) {
                if (mAddressView != null) {
                    TreeMap<String, String> params = mAddressView.getParams();
                    // Merges the area parameters with the additional address fields into one JSON
                    // body. On success, mCreateAddressListener fetches the addresses again with
                    // the checkout flag set.
                    JsonRequest<?> request = new CreateUserAddress(new JSONObject(mAddressFieldsView.getParams(params)), this, mCreateAddressListener).withLoadingForced();
                    startLocalRequest(request);
                } else {
                    // Passes true so that the address result carries on to updateUser.
                    new GetCustomerAddressesRequest(ShoppingCart.getInstance().getCurrentVendor().getId(), this, new GetAddressesListener(true)).withLoadingForced().start();
                }
            } else {
                updateUser();
            }
        } else {
            if (mBasketListener != null) {
                mBasketListener.checkoutErrorOnScreen(2);
            }
        }
        return false;
    }

    /**
     * Reads the email from the form when the view exists, otherwise from the guest customer data;
     * returns null when there is no "email" key.
     */
    @Override
    public String getCurrentEmailAddress() {
        String email = null;
        Map<String, String> params = null;
        if (mUserView != null) {
            params = mUserView.getParams(null);
        } else {
            params = ConfigurationStore.getGuestCustomerData();
        }
        if (params != null && params.containsKey("email")) {
            email = params.get("email");
        }
        return email;
    }

    @Override
    public JSONObject addLocalParams(JSONObject params) {
        try {
            // Adds the mobile number, its country code and the selected address id to the given
            // params. A JSONException leaves params with whatever keys were added before it.
            TreeMap<String, String> userData = mUserView.getParams(null);
            if (userData != null) {
                params.put("mobile_number", userData.get("mobile_number"));
                params.put("mobile_country_code", userData.get("mobile_country_code"));
                params.put("customer_address_id", Integer.toString(mSelectedAddress.getId()));
            }

        } catch (JSONException e) {

        }
        return params;
    }

    /**
     * The address is also stored in the cart, so a new instance picks it up in onActivityCreated.
     * The area view is updated through onAreaUpdated.
     */
    private void setSelectedAddress(Address address) {
        mSelectedAddress = address;
        if (ShoppingCart.getInstance() != null) {
            ShoppingCart.getInstance().setUserAddress(address);
        }
        updateAddress();
        onAreaUpdated(address.convertAddress());
    }

    private void updateAddress() {
        // The text is set only when it differs, and a null formatted address shows as "".
        if (mUserAddress != null && mSelectedAddress != null && !TextUtils.equals(mUserAddress.getText(), mSelectedAddress.getFormattedAddress())) {
            mUserAddress.setText(mSelectedAddress.getFormattedAddress() != null ? mSelectedAddress.getFormattedAddress() : "");
        }
    }

    /**
     * Hides the selected-address block and shows the fields for entering a new address.
     */
    private void showAddressEmptyOrNotLogedIn() {
        mAddressLayout.setVisibility(View.GONE);

        mAddressView.setVisibility(View.VISIBLE);
        mAddressFieldsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonDeliveryAddress: {
                selectAnotherAddress(mSelectedAddress, null);
                break;
            }
        }
    }

    /**
     * The address list is passed as null when the press comes from onClick.
     */
    private void selectAnotherAddress(Address selectedAddress, ArrayList<Address> addresses) {
        mBasketListener.onAddressClicked(selectedAddress, addresses);
    }

    private VolleyListener<Address> mCreateAddressListener = new VolleyListener<Address>() {

        @Override
        public void onResponse(Address data) {
            // The response can arrive after the fragment is removed, so nothing is touched unless
            // it is still added. A missing cart or vendor finishes the activity.
            if (BasketUserIncompleteData.this.isAdded() && !BasketUserIncompleteData.this.isDetached()) {
                ShoppingCart cart = ShoppingCart.getInstance();
                if (cart != null && cart.getCurrentVendor() != null) {
                    new GetCustomerAddressesRequest(cart.getCurrentVendor().getId(), BasketUserIncompleteData.this, new GetAddressesListener(true)).withLoadingForced().start();
                } else {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mBasketListener != null) {
                mBasketListener.checkoutErrorOnScreen(2);
            }
            // After a failed creation the addresses are reloaded and the login-dependent views are
            // refreshed.
            updateAddresses();
            changesOnLoginLogout();
        }
    };

    private void showSelectedAddress() {
        mAddressLayout.setVisibility(View.VISIBLE);

        mAddressView.setVisibility(View.GONE);
        mAddressFieldsView.setVisibility(View.GONE);
        updateAddress();
    }

    @SuppressWarnings("unused")
    public void onEvent(NewAddressSelectedEvent event) {
        setSelectedAddress(event.newAddress);
    }

    /**
     * The flag is true for loads started from the checkout path and false for the load in
     * updateAddresses. Only a true flag lets the result continue to updateUser, or show the toast
     * and report the error.
     */
    private class GetAddressesListener implements VolleyListener<ArrayList<Address>> {
        private boolean mIsCheckoutStarted = false;

        public GetAddressesListener(boolean isCheckoutStarted) {
            mIsCheckoutStarted = isCheckoutStarted;
        }

        @Override
        public void onResponse(ArrayList<Address> data) {
            onAddressesLoaded(data, mIsCheckoutStarted);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed fetch logs out if the store no longer has a logged-in user, then is handled
            // like an empty address list.
            if (!ConfigurationStore.isUserLoggedIn()) {
                logout();
            }
            if (isAdded() && !isDetached()) {
                onAddressesLoaded(null, mIsCheckoutStarted);
            }
        }
    }

    /**
     * Selects the first address with delivery available. For example, [A without delivery, B with,
     * C with] selects B; null or an empty list selects nothing.
     */
    private void onAddressesLoaded(ArrayList<Address> data, boolean isCheckoutStarted) {
        if (getActivity() != null && !isDetached()) {
            Address address = null;
            if (data != null && data.size() > 0) {
                for (Address addr : data) {
                    if (addr.isDeliveryAvailable()) {
                        address = addr;
                        break;
                    }
                }
            }

            if (address == null) {
                showAddressEmptyOrNotLogedIn();

                // An empty result reports an error only when the checkout was in progress. The
                // plain load from onStart just shows the entry fields.
                if (isCheckoutStarted) {
                    Utils.showToast(getActivity(), R.string.NEXTGEN_ADDRESS_SAVED_NOT_DELIVERS);
                    if (mBasketListener != null) {
                        mBasketListener.checkoutErrorOnScreen(2);
                    }
                }
            } else {
                mAddressLayout.setVisibility(View.VISIBLE);
                mAddressView.setVisibility(View.GONE);
                mAddressFieldsView.setVisibility(View.GONE);
                setSelectedAddress(address);
                if (isCheckoutStarted) {
                    updateUser();
                }
            }
        }
    }

    private void updateAddresses() {

        ShoppingCart cart = ShoppingCart.getInstance();
        if (cart != null && cart.getCurrentVendor() != null) {
            if (mSelectedAddress == null) {
                // Passes false, so the loaded address is shown without starting the user save.
                JsonRequest<?> request = new GetCustomerAddressesRequest(cart.getCurrentVendor().getId(), this, new GetAddressesListener(false));
                startLocalRequest(request);
            } else {
                showSelectedAddress();
            }
        }
    }

    /**
     * Sends every value from the user form as the JSON body of the customer update.
     */
    private void updateUser() {
        JSONObject json = new JSONObject(mUserView.getParams(null));
        new PutCustomerRequest(json, mSaveResponseListener, this).start();
    }

    private VolleyListener<TreeMap<String, String>> mSaveResponseListener = new VolleyListener<TreeMap<String, String>>() {
        @Override
        public void onResponse(TreeMap<String, String> data) {
            // A "token" in the response replaces the token in the stored OAuth data, which is then
            // stored again.
            if (data != null && data.containsKey("token")) {
                Network.getOAuthData().setToken(data.get("token"));
                Network.setOAuthData(Network.getOAuthData());
            }
            // Saving the response as customer data, then posting AccountDataUpdated, lets
            // BasketUserFragment swap this screen for the logged-in one once the data is complete.
            ConfigurationStore.saveCustomerData(data);

            mUserView.checkState();
            if (mBasketListener != null) {
                mBasketListener.onAddressReadyForCheckout(null);
            }
            EventBus.getDefault().post(new AccountDataUpdated());
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (!ConfigurationStore.isUserLoggedIn()) {
                logout();
            }
            // Field error messages are shown and the error is reported only for ApiError. Other
            // errors stop after the logout check.
            if (error instanceof ApiError) {
                ApiError response = (ApiError) error;
                if (response != null && response.getErrorList() != null) {
                    BaseAccountView.setErrorMessages((ViewGroup)getView(), ((ApiError) error).getErrorList());
                }
                if (mBasketListener != null) {
                    mBasketListener.checkoutErrorOnScreen(2);
                }
            }
        }
    };
}
