/*
 * Logged-in basket section that shows the user's delivery address and phone number. On start, with
 * no address chosen, it loads the customer's addresses for the current vendor and picks the first
 * one that can be delivered to. If there is none, it shows the area picker and address form
 * instead. isValid either confirms the chosen address and phone or starts requests whose replies
 * continue checkout through the parent listener. Addresses picked elsewhere arrive through
 * EventBus while the view exists.
 */
package com.taltavik.tastykhana.fragments.checkout;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.basket.NewAddressSelectedEvent;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.account.BaseAccountView;
import com.taltavik.tastykhana.data.models.Address;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.CreateUserAddress;
import com.taltavik.tastykhana.net.requests.GetCustomerAddressesRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BasketUserLoggedInFragment extends BasketUserLoggedBaseFragment implements View.OnClickListener {
	private static final String BUNDLE_SELECTED_ADDRESS = "selected_address";
	/**
	 * The chosen delivery address. It is restored from the bundle, taken from the cart, or set
	 * from loaded addresses and events.
	 */
	private Address mSelectedAddress;
	private FoodPandaEditText mMobileCountryCode, mPhoneNumber;
	private FoodPandaTextView mUserAddress;
	private View mAddressLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			mSelectedAddress = savedInstanceState.getParcelable(BUNDLE_SELECTED_ADDRESS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.basket_user_logged_in, container, false);

		view.findViewById(R.id.buttonDeliveryAddress).setOnClickListener(this);
		mMobileCountryCode = (FoodPandaEditText) view.findViewById(R.id.mobileCountryCodeUserData);
		mUserAddress = (FoodPandaTextView) view.findViewById(R.id.deliveryAddress);
		mPhoneNumber = (FoodPandaEditText) view.findViewById(R.id.phoneNumber);
		mPhoneNumber.setDrawAtStartOfParent(true);
		mAddressLayout = view.findViewById(R.id.addressLayout);
		// May find no address yet. onActivityCreated calls this again after filling
		// mSelectedAddress.
		updateAddress();
		// Registration lasts from view creation to onDestroyView, so events arrive only while the
		// views exist.
		if(!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Without a cart the screen cannot work, so the activity is closed.
		if (ShoppingCart.getInstance() == null) {
			getActivity().finish();
		} else if (mSelectedAddress == null) {
			mSelectedAddress = ShoppingCart.getInstance().getUserAddress();
		}

		updateAddress();
	}

	@Override
	public void onStart() {
		super.onStart();
		updateAddresses();
	}

	@Override
	protected String getScreenName() {
		return null;
	}

	/**
	 * Called through EventBus for an address picked on another screen. event.newAddress must be
	 * non-null, because setSelectedAddress converts it.
	 */
	@SuppressWarnings("unused")
	public void onEvent(NewAddressSelectedEvent event) {
		setSelectedAddress(event.newAddress);
	}

	/**
	 * With views present it reads the phone fields and expects mSelectedAddress to be set, which
	 * isValid guarantees when it returns true. Without views it falls back to stored customer data
	 * and the cart's user address. A JSONException leaves params only partly filled.
	 */
	@Override
	public JSONObject addLocalParams(JSONObject params) {

		try {

			if(mPhoneNumber != null) {

				params.put("mobile_number", mPhoneNumber.getText().toString());
				params.put("mobile_country_code",  mMobileCountryCode.getText().toString());
				params.put("customer_address_id", Integer.toString(mSelectedAddress.getId()));

			} else {

				TreeMap<String, String> data = ConfigurationStore.getCustomerData();
				
				if (data != null) {
					params.put("mobile_number", data.get("mobile_number"));
					params.put("mobile_country_code", data.get("mobile_country_code"));
					params.put("customer_address_id", Integer.toString(ShoppingCart.getInstance().getUserAddress().getId()));
				}
			}
		} catch (JSONException ignored) {}
		
		return params;
	}
	
	
	/**
	 * Returns true only when nothing is loading, an address is chosen and the phone checks pass.
	 * In the other cases it may start requests and return false. Their replies move checkout on
	 * through onAddressReadyForCheckout or report error 2.
	 */
	@Override
	boolean isValid() {
		boolean valid = false;
		if (getLoadingCount() <= 0) {
			if (mSelectedAddress == null) {
				if (mAddressView != null) {
					if (BaseAccountView.validateInputs((ViewGroup) getView())) {
						TreeMap<String, String> userParams = mAddressView.getParams();
						JsonRequest<?> request = new CreateUserAddress(new JSONObject(
								mAddressFieldsView.getParams(userParams)), this,
								mCreateAddressListener).withLoadingForced();
						startLocalRequest(request);
					} else if (mBasketListener != null) {
						mBasketListener.checkoutErrorOnScreen(2);
					}
				}else {
					// Reached when no address view exists. It reloads addresses with the checkout
					// flag so a deliverable one continues checkout.
					new GetCustomerAddressesRequest(ShoppingCart
							.getInstance().getCurrentVendor().getId(),
							this,
							new GetAddressesListener(true))
						.withLoadingForced()
						.start();	
				}
			} else {
				valid = checkCustomerPhoneAndOrder();
			}
		}
		return valid;
	}

	@Override
    String getCurrentEmailAddress() {
		String email = null;
		if (ConfigurationStore.getCustomerData() != null) {
			email = ConfigurationStore.getCustomerData()
					.get("email");
		}
		return email;
	}

	/**
	 * Loads addresses only when none is chosen, using the non-checkout flag so a miss shows no
	 * toast. Stored phone values overwrite the fields only when non-null and different.
	 */
	private void updateAddresses() {

		ShoppingCart cart = ShoppingCart.getInstance();
		if (cart != null && cart.getCurrentVendor() != null) {
			if (mSelectedAddress == null) {
				JsonRequest<?> request = new GetCustomerAddressesRequest(cart.getCurrentVendor().getId(), this,
                        new GetAddressesListener(false));
                startLocalRequest(request);
			} else {
				showSelectedAddress();
			}
			
			if (ConfigurationStore.getCustomerData() != null) {
				String phone = ConfigurationStore.getCustomerData()
						.get("mobile_number");
				String countryCode = ConfigurationStore.getCustomerData().get(
						"mobile_country_code");

				if (phone != null
						&& !TextUtils.equals(phone, mPhoneNumber.getText()
								.toString())) {
					mPhoneNumber.setText(phone);
				}

				if (countryCode != null
						&& !TextUtils.equals(countryCode,
								mMobileCountryCode.getText().toString())) {
					mMobileCountryCode.setText(countryCode);
				}
			}
		}
	}
	
    /**
     * On success it reloads the list with the checkout flag instead of using the created address
     * directly, because only addresses marked deliverable are accepted. On error it reports error
     * 2, refreshes the list and switches fragments if the user is no longer logged in.
     */
    private VolleyListener<Address> mCreateAddressListener = new VolleyListener<Address>() {
		
		@Override
		public void onResponse(Address response) {
			if (isAdded() && !isDetached()) {
				ShoppingCart cart = ShoppingCart.getInstance();
				if (cart != null && cart.getCurrentVendor() != null) {
					new GetCustomerAddressesRequest(cart.getCurrentVendor().getId(), 
							BasketUserLoggedInFragment.this,
							new GetAddressesListener(true)).withLoadingForced()
							.start();
				} else if(getActivity() != null) {
					getActivity().finish();
				}
			}	
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {

			if(mBasketListener != null) {
				mBasketListener.checkoutErrorOnScreen(2);
			}
			updateAddresses();
			changesOnLoginLogout();
		}
	};
	
	/**
	 * Remembers whether the load was started by a checkout attempt, which decides the toast and
	 * listener calls in onAddressesLoaded.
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

			// A failed load while logged out logs the user out. The failure is then treated as an
			// empty list.
			if(!ConfigurationStore.isUserLoggedIn()) {
				logout();
			}

			if (isAdded() && !isDetached()) {
				onAddressesLoaded(null, mIsCheckoutStarted);
			}
		}
	}

	/**
	 * Takes the first deliverable address. For example, from [A not deliverable, B deliverable, C
	 * deliverable] it picks B. With none, it shows the entry form, and during checkout it also
	 * shows a toast and reports error 2. With one, it shows the address summary and, during
	 * checkout, tells the listener the address is ready.
	 */
	private void onAddressesLoaded(ArrayList<Address> addresses, boolean isCheckoutStarted) {
		if (getActivity() != null && !isDetached()) {
			Address address = null;
			if (addresses != null && addresses.size() > 0) {
				for (Address addr : addresses) {
					if (addr.isDeliveryAvailable()) {
						address = addr;
						break;
					}
				}
			}

			if (address == null) {
				showAddressEmptyOrNotLogedIn();
				if(isCheckoutStarted) {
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
				if(isCheckoutStarted && mBasketListener != null) {
					mBasketListener.onAddressReadyForCheckout(null);
				}
			}

		}
	}

	/**
	 * The address must be non-null. It is stored in the cart, shown in the label and turned into
	 * an area, which may reload the vendor and cart cost.
	 */
	private void setSelectedAddress(Address selectedAddress) {
		mSelectedAddress = selectedAddress;
		if(ShoppingCart.getInstance() != null) {
			ShoppingCart.getInstance().setUserAddress(selectedAddress);
		}
		updateAddress();
		onAreaUpdated(selectedAddress.convertAddress());
	}

	/**
	 * The label is rewritten only when its text differs. A null formatted address becomes an empty
	 * string.
	 */
	private void updateAddress() {
		if (mUserAddress != null && mSelectedAddress != null
				&& !TextUtils.equals(mUserAddress.getText(), mSelectedAddress.getFormattedAddress())) {
			mUserAddress
					.setText(mSelectedAddress.getFormattedAddress() != null ? mSelectedAddress.getFormattedAddress() : "");
		}
	}

	private void showAddressEmptyOrNotLogedIn() {
		mAddressLayout.setVisibility(View.GONE);
		mAddressView.setVisibility(View.VISIBLE);

		mAddressFieldsView.setVisibility(View.VISIBLE);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonDeliveryAddress:
			selectAnotherAddress(mSelectedAddress, null);
			break;
		}
	}

	/**
	 * Requires an attached parent listener, because there is no null check.
	 */
	private void selectAnotherAddress(Address address, ArrayList<Address> addresses) {
		mBasketListener.onAddressClicked(address, addresses);
	}

	private void showSelectedAddress() {
		mAddressLayout.setVisibility(View.VISIBLE);
		mAddressView.setVisibility(View.GONE);
		mAddressFieldsView.setVisibility(View.GONE);
		updateAddress();
	}


	/**
	 * Fails on an empty number, an empty country code or a number rejected by Utils.isPhoneValid.
	 * The error is always shown on the number field.
	 */
	private boolean checkCustomerPhoneAndOrder() {

		boolean isValid = true;
		String newCountryCode = mMobileCountryCode.getText().toString();
		String newNumber = mPhoneNumber.getText().toString();

		if (TextUtils.isEmpty(newNumber) || TextUtils.isEmpty(newCountryCode)
				|| !Utils.isPhoneValid(newNumber)) {
			mPhoneNumber.setCustomError(R.string.NEXTGEN_ERROR_FIELD_MANDATORY);
			isValid = false;
			if(mBasketListener != null) {
				mBasketListener.checkoutErrorOnScreen(2);
			}
		}
		return isValid;
	}
}
