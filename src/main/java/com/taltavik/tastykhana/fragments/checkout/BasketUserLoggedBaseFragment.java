/*
 * Base for the checkout basket screens. It keeps the delivery area chosen through a country-data
 * picker and checks it against the cart's current vendor. A changed area goes into the shared
 * ShoppingCart singleton, the vendor is fetched again for that area and the parent fragment is
 * asked to recompute the cart cost. Form fields travel through the cart's user data across state
 * saves, and the local data is saved in the instance bundle. Subclasses supply the checkout
 * parameters, the validity check and the email.
 */
package com.taltavik.tastykhana.fragments.checkout;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.custom.fragments.FoodpandaFragment;
import com.taltavik.tastykhana.custom.views.account.BaseAccountView;
import com.taltavik.tastykhana.custom.views.account.UserFormView;
import com.taltavik.tastykhana.custom.views.address.AddressView;
import com.taltavik.tastykhana.data.models.Address;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.fragments.pickers.area.CountryDataPickerFragment;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetVendorRequest;
import com.taltavik.tastykhana.net.requests.ValidateAreaForVendorRequest;
import com.taltavik.tastykhana.utils.AddressUtils;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class BasketUserLoggedBaseFragment extends FoodpandaFragment implements
		AddressView.AreaFragmentListener, CountryDataPickerFragment.CountryDataPickerListener {

	/**
	 * Owns the current CountryLocalData. The area checks, the picker and state saving all read it
	 * from here.
	 */
	protected AddressUtils mAddressHandler;
	private static final String VENDOR_REQUEST_TAG = "vendor_request";
	private static final String COUNTRY_PICKER_TAG = "countryPicker";
	private static final String BUNDLE_SAVED_LOCAL_DATA = "local_data";

	protected AddressView mAddressView;
	protected UserFormView mAddressFieldsView;

	protected BasketUserLoggedBaseFragmentListener mBasketListener;

	/**
	 * A parent fragment that does not implement the listener interface throws ClassCastException
	 * here. With no parent the listener is null, which is why every use is null-checked.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mBasketListener = (BasketUserLoggedBaseFragmentListener) getParentFragment();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mBasketListener = null;
	}

	/**
	 * Starts from the global configuration. The bundle copy is used only when the cart has no
	 * current vendor and state is being restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CountryLocalData localData = ConfigurationStore.getConfiguration();

		if (getVendorId() <= 0) {
			if (savedInstanceState == null) {
				if (localData != null) {
					localData.clone();
				}
			} else {
				localData = savedInstanceState.getParcelable(BUNDLE_SAVED_LOCAL_DATA);
			}
		}
		mAddressHandler = new AddressUtils(localData, this, false);
	}

	/**
	 * Returns -1 when there is no cart or vendor, so callers test for a value above zero.
	 */
	private int getVendorId() {
		int vendorId = -1;

		ShoppingCart cart = ShoppingCart.getInstance();
		if (cart != null && cart.getCurrentVendor() != null) {
			vendorId = cart.getCurrentVendor().getId();
		}
		return vendorId;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The subclass layout must contain views with these ids, or the casts and calls below
		// fail.
		mAddressView = (AddressView) view.findViewById(getAddressViewId());
		mAddressView.initView(this, null);

		mAddressFieldsView = (UserFormView) view.findViewById(getAddressFieldsId());

		// Only on a fresh start does the form get refilled from user data kept in the cart. After
		// a restore, the views keep their own state.
		if (savedInstanceState == null && ShoppingCart.getInstance() != null
				&& ShoppingCart.getInstance().getUserData() != null) {

			BaseAccountView.setValues((ViewGroup) view, ShoppingCart.getInstance().getUserData());

		}
	}

	/**
	 * A null argument is ignored. Passing the same instance only resets it. A different instance
	 * cancels the handler's pending requests first, so replies for the old data cannot land on the
	 * new. onAreaUpdated then runs only when the selected area differs from the previous one.
	 */
	private void updateLocalData(CountryLocalData localData) {
		if (localData != null) {
			if (mAddressHandler.getLocalData() != localData) {
				boolean hasNewArea = false;

				if (mAddressHandler.getLocalData() != null && localData != null) {
					Area currentArea = mAddressHandler.getLocalData().getSelectedArea();
					hasNewArea = !Utils.areObjectsEqual(localData.getSelectedArea(), currentArea);
				}

				mAddressHandler.cancelAllLocalRequests();
				mAddressHandler.setLocalData(localData);

				if (hasNewArea) {
					onAreaUpdated(mAddressHandler.getLocalData().getSelectedArea());
				}

			} else {
				mAddressHandler.setLocalData(localData);
			}
		}
	}

	protected int getAddressViewId() {
		return R.id.areaFrame;
	}

	protected  int getAddressFieldsId() {
		return R.id.additionalAddressForm;
	}

	/**
	 * Returns true at once when there is no vendor or the area equals the current one. Otherwise
	 * it returns false and, for a non-null area, starts an asynchronous check. The result is
	 * applied by mValidateAreaRequest, not by the caller.
	 */
	private boolean validateArea(Area area) {
		boolean isValid = true;

		Area currentArea = mAddressHandler.getLocalData().getSelectedArea();

		int vendorId = getVendorId();

		if (vendorId > 0 && (currentArea == null || !currentArea.equals(area))) {
			isValid = false;
			if (area != null) {
				ValidateAreaForVendorRequest request = new ValidateAreaForVendorRequest(
						vendorId, area, this,mValidateAreaRequest);
				request.withLoadingForced().start();
			}
		}
		return isValid;
	}

	/**
	 * On a positive reply it applies the local data the open picker holds and detaches this
	 * fragment from it before dismissing it. On a negative or null reply it shows a toast and logs
	 * the same message to analytics, leaving the picker open.
	 */
	private VolleyListener<Boolean> mValidateAreaRequest = new VolleyListener<Boolean>() {
		@Override
		public void onResponse(Boolean response) {
			if (response != null && response) {
				if (getChildFragmentManager() != null) {
					CountryDataPickerFragment fragment = (CountryDataPickerFragment) getChildFragmentManager()
							.findFragmentByTag(COUNTRY_PICKER_TAG);
					if (fragment != null) {
						updateLocalData(fragment.getLocalData());
						fragment.setAddressSelectedListener(null);
						fragment.dismissAllowingStateLoss();
					}
				}
			} else {
				Utils.showToast(getActivity(),R.string.NEXTGEN_RESTAURANT_DOESNT_DELIVER_TO_LOCATION);

				GTMUtils.xORestaurantDoesntDeliver(TranslationUtils.getInstance().loadString(getActivity(),
                        null, null, R.string.NEXTGEN_RESTAURANT_DOESNT_DELIVER_TO_LOCATION));
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {

		}
	};

	/**
	 * Form fields are written into the cart before the bundle is saved. A missing view stores null
	 * user data.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (ShoppingCart.getInstance() != null) {
			HashMap<String, String> data = null;
			if (getView() != null ) {
				data = new HashMap<String, String>();
				BaseAccountView.saveAllFields((ViewGroup) getView(), data);
			}
			ShoppingCart.getInstance().setUserData(data);
		}
		super.onSaveInstanceState(outState);

		outState.putParcelable(BUNDLE_SAVED_LOCAL_DATA, mAddressHandler.getLocalData());
	}

	/**
	 * The tag lookup keeps a second picker from stacking on an open one. The picker gets a clone,
	 * so edits stay off the handler's data until validated.
	 */
	@Override
	public void showPicker(int picker) {
		CountryDataPickerFragment fr = (CountryDataPickerFragment) getChildFragmentManager()
				.findFragmentByTag(COUNTRY_PICKER_TAG);

		if (fr == null) {
			fr = CountryDataPickerFragment.getInstance(mAddressHandler.getLocalData().clone(),
					picker, new int[] { 2, 3, 4, 5 });
			
			showDialogFragment(fr, COUNTRY_PICKER_TAG, getChildFragmentManager());
		}
	}

	/**
	 * Only an address change with data is checked. When it returns false because validation is
	 * pending, the new data is applied later from the picker inside mValidateAreaRequest.
	 */
	@Override
	public boolean onItemSelected(CountryLocalData localData, boolean addressChanged) {
		boolean isValid = true;

		if (localData != null && addressChanged) {

			Area newArea = localData.getSelectedArea();
			isValid = validateArea(newArea);
			if (isValid) {
				updateLocalData(localData);
			}
		}
		return isValid;
	}

	@Override
	public void showRestaurants() {
		// NOT USED IN THIS FRAGMENT
	}

	@Override
	protected String getScreenName() {
		return null;
	}

	/**
	 * The cart's area is always overwritten. The vendor reload and cost update run only when it
	 * changed, for example from null to any area.
	 */
	protected void onAreaUpdated(Area area) {
		if (ShoppingCart.getInstance() != null) {
			Area currentArea = ShoppingCart.getInstance().getArea();

			// Must come before updateCurrentVendor, because that request reads the area back from
			// the cart rather than from the argument.
			ShoppingCart.getInstance().setArea(area);
			if (currentArea == null || !currentArea.equals(area)) {
				updateCurrentVendor(area);

				if (mBasketListener != null) {
					mBasketListener.updateCartCost();
				}
			}
		}
	}

	private void updateCurrentVendor(Area area) {
        ShoppingCart cart = ShoppingCart.getInstance();
		if (cart != null && cart.getCurrentVendor() != null) {
			// Cancelling the earlier tagged request means quick area changes leave only the newest
			// vendor request running.
			Utils.cancelAllRequests(VENDOR_REQUEST_TAG);
			JsonRequest<?> request = new GetVendorRequest(false,  cart.getCurrentVendor().getId(), cart.getArea(), this,mVendorListener);
			request.setTag(VENDOR_REQUEST_TAG);
			request.start();
		}
	}

	/**
	 * The web params of the vendor being replaced are copied onto the fresh vendor so they survive
	 * the swap.
	 */
	private VolleyListener<Vendor> mVendorListener = new VolleyListener<Vendor>() {

		@Override
		public void onResponse(Vendor response) {
			if(ShoppingCart.getInstance() != null && response != null) {
				if(ShoppingCart.getInstance().getCurrentVendor() != null) {
					HashMap<String, String> webparams = ShoppingCart.getInstance().getCurrentVendor().getWebParams();
					response.setWebParams(webparams);
				}
				ShoppingCart.getInstance().setCurrentVendor(response);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {

		}
	};

	/**
	 * Swaps this screen for the subclass matching the login state. Nothing happens when the right
	 * subclass is already showing.
	 */
	protected void changesOnLoginLogout(){

		if (ConfigurationStore.isUserLoggedIn()) {
			if(!(this instanceof BasketUserLoggedInFragment)) {
				BasketUserLoggedInFragment fragment = new BasketUserLoggedInFragment();
				replaceFragment(fragment, false);
			}
		} else {
			if(!(this instanceof BasketUserLoggedOutFragment)) {
				BasketUserLoggedOutFragment fragment = new BasketUserLoggedOutFragment();
				replaceFragment(fragment, false);
			}
		}
	}

	@Override
	public AddressUtils getAddressHandler() {
		return mAddressHandler;
	}

	abstract JSONObject addLocalParams(JSONObject params);

	abstract boolean isValid();
	
	abstract String getCurrentEmailAddress();

	/**
	 * Implemented by the parent fragment. It adds the callback for opening the address chooser.
	 */
	public interface BasketUserLoggedBaseFragmentListener extends NewBasketGenericFragment.NewBasketGenericFragmentListener {
		void onAddressClicked(Address address, ArrayList<Address> addresses);
	}
}
