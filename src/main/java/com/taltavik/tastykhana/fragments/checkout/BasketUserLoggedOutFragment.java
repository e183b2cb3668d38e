/*
 * Runs the guest checkout step for a user who is not logged in: it shows user and address form
 * fields and a terms-and-conditions checkbox that config can hide, then validates them. isValid
 * checks every input and the terms box, builds a JSON body with "customer_address" and "customer"
 * parts, and starts a CreateGuestAccount request. isValid itself always returns false, so the page
 * only moves on through CreateGuestUserListener. On a complete response that listener stores the
 * GuestUser in mGuestData and hands it to onAddressReadyForCheckout. addLocalParams later reads
 * the ids and email from mGuestData, so it depends on that response having arrived.
 */
package com.taltavik.tastykhana.fragments.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.CustomClickableSpan;
import com.taltavik.tastykhana.custom.views.CheckableImageView;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.account.AddressFormView;
import com.taltavik.tastykhana.custom.views.account.BaseAccountView;
import com.taltavik.tastykhana.custom.views.account.UserFormView;
import com.taltavik.tastykhana.custom.views.address.AddressView;
import com.taltavik.tastykhana.data.models.checkout.GuestUser;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.CreateGuestAccount;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.Utils;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout step for a user who is not logged in: collects the guest user and address details and creates a guest account.
 */

public class BasketUserLoggedOutFragment extends BasketUserLoggedBaseFragment implements View.OnClickListener {

	/**
	 * Set only when a guest-account response holds address id, user id and email; addLocalParams
	 * dereferences it, so it must not run before that.
	 */
	private GuestUser mGuestData;
	private UserFormView mUserView;
	private FoodPandaTextView mTermsAndCondText;
	private CheckableImageView mTermsCheckBox;
	private View mTermsAndConditionsView;
	/**
	 * Opens the help screen with the "terms-and-conditions" extra set to true when the link span
	 * inside the terms text is tapped.
	 */
	private CustomClickableSpan mTermsClick = new CustomClickableSpan(false) {

		@Override
		public void onClick(View widget) {
			Intent intent = NavigationUtils.goToHelp(getActivity());
			intent.putExtra("terms-and-conditions", true);
			startActivity(intent);
		}
	};

	/**
	 * Re-validates on every toggle, so the not-checked error shows or clears at once rather than
	 * waiting for the next button.
	 */
	private CheckableImageView.OnCheckedChangeListener mTermsCheckedChangedListener = new CheckableImageView.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CheckableImageView buttonView, boolean isChecked) {
			checkTermsView();
		}
	};

	/**
	 * Arguments are an empty Bundle; the fragment reads nothing from them.
	 */
	public static BasketUserLoggedOutFragment getInstance() {
		BasketUserLoggedOutFragment fragment = new BasketUserLoggedOutFragment();

		Bundle bundle = new Bundle();

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.basket_user_logged_out, container, false);

		//initialise the Terms and Conditions CheckableImageView field.
		mTermsCheckBox = (CheckableImageView) view.findViewById(R.id.checkBoxTermsAndConditions);

		mTermsCheckBox.setOnCheckedChangeListener(mTermsCheckedChangedListener);

		// Must be assigned before setupInitiallyCheckbox, because updateTermsAndCondVisibility
		// sets this view's visibility.
		mTermsAndConditionsView = view.findViewById(R.id.viewTermsAndConditions);
		setupInitiallyCheckbox(mTermsCheckBox);

		//initialise the View that contains the user details.
		mUserView = (UserFormView) view.findViewById(R.id.userDataFields);

		view.findViewById(R.id.signInCheckout).setOnClickListener(BasketUserLoggedOutFragment.this);

		mTermsAndCondText = (FoodPandaTextView) view.findViewById(R.id.buttonTermsAndConditions);
		mTermsAndCondText.setClickableText(R.string.NEXTGEN_I_HAVE_READ_CLICK);
		mTermsAndCondText.setClickSpanListener(mTermsClick);
		// The error text view lives inside the terms container, so it is hidden together with the
		// checkbox.
		mTermsAndCondText.setErrorTextView((TextView) mTermsAndConditionsView.findViewById(R.id.errorView));
		// Checkbox errors are routed through the terms text view, which writes them into the error
		// view set above.
		mTermsCheckBox.setErrorHandler(mTermsAndCondText);

		return view;
	}

	/**
	 * Applies the configured default checked state only when the terms block is shown and the API
	 * configuration exists; otherwise the checkbox keeps its layout state.
	 */
	private void setupInitiallyCheckbox(CheckableImageView checkImage) {

		if (updateTermsAndCondVisibility() && ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getApiConfiguration() != null) {
			checkImage.setChecked(ConfigurationStore.getConfiguration().getApiConfiguration().isAreTermsCheckedDefault());
		}
	}

	/**
	 * Decides and applies the terms block visibility. With no configuration loaded it is shown;
	 * with configuration it follows isShowTermsCheckbox. The decision is returned so callers can
	 * act on it.
	 */
	private boolean updateTermsAndCondVisibility() {
		boolean visible = false;
		if (mTermsAndConditionsView != null) {
			if (ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getApiConfiguration() != null) {
				if (ConfigurationStore.getConfiguration().getApiConfiguration().isShowTermsCheckbox()) {
					visible = true;
				} else {
					visible = false;
				}
			} else {
				visible = true;
			}

		}

		if (visible) {
			mTermsAndConditionsView.setVisibility(View.VISIBLE);
		} else {
			mTermsAndConditionsView.setVisibility(View.GONE);
		}

		return visible;
	}

	/**
	 * Returns null when the fragment has no view. Otherwise it starts from the area frame's
	 * params, or an empty map if that view is missing or gives null, and passes the map to the
	 * additional address form.
	 */
	public TreeMap<String, String> getParams() {
		TreeMap<String, String> params = null;

		if (getView() != null) {
			AddressView addressView = (AddressView) getView().findViewById(R.id.areaFrame);

			if (addressView != null) {
				params = addressView.getParams();
			}
			if (params == null)
				params = new TreeMap<>();
			AddressFormView addressFrom = (AddressFormView) getView().findViewById(R.id.additionalAddressForm);
			addressFrom.getParams(params);
		}

		return params;
	}

	/**
	 * Terms are only enforced while their block is visible; when hidden this returns true. Valid
	 * calls displayError with 0, invalid with the not-checked message.
	 */
	private boolean checkTermsView() {
		boolean valid = true;

		if (mTermsAndConditionsView.getVisibility() == View.VISIBLE) {

			valid = mTermsCheckBox.isChecked();
			if (valid) {
				mTermsCheckBox.displayError(0);
			} else {
				mTermsCheckBox.displayError(R.string.NEXTGEN_ERROR_TERMS_AND_CONDITIONS_NOT_CHECKED);
			}

		}

		return valid;
	}

	@Override
	boolean isValid() {
		boolean isDataValid = BaseAccountView.validateInputs((ViewGroup) this.getView());

		// checkTermsView is the first operand, so it always runs and shows its error even when
		// other inputs already failed.
		isDataValid = (checkTermsView() && isDataValid) ? true : false;

		if (isDataValid) {
			JSONObject params = new JSONObject();
			// A JSONException is swallowed, and the request is still sent with whichever parts
			// were added.
			try {
				if (mAddressView != null) {
					// The address view's params are passed into the address fields view, and the
					// combined result becomes "customer_address".
					TreeMap<String, String> userParams = mAddressView.getParams();
					JSONObject addressParams = new JSONObject(mAddressFieldsView.getParams(userParams));
					params.put("customer_address", addressParams);
				}

				if (mUserView != null) {
					JSONObject customerParams = new JSONObject(mUserView.getParams(null));
					params.put("customer", customerParams);
				}
			} catch (JSONException e) {
			}

			new CreateGuestAccount(params, this, new CreateGuestUserListener())
					.withLoadingForced()
					.start();
		} else {
			if (mBasketListener != null) {
				// Error type 2 is what this screen reports for both validation and request
				// failures.
				mBasketListener.checkoutErrorOnScreen(2);
			}
		}
		// Always false; success is signalled later through onAddressReadyForCheckout.
		return false;
	}

	@Override
	public String getCurrentEmailAddress() {
		String email = null;
		Map<String, String> map = null;
		if (mUserView != null) {
			map = mUserView.getParams(null);
		} else {
			map = ConfigurationStore.getGuestCustomerData();
		}

		if (map != null && map.containsKey("email")) {
			email = map.get("email");
		}

		return email;
	}

	@Override
	public JSONObject addLocalParams(JSONObject params) {
		try {
			if (params == null) {
				params = new JSONObject();
			}
			params.put("customer_address_id", Integer.parseInt(mGuestData.getAddress().get("id")));
			params.put("customer_id", Integer.parseInt(mGuestData.getUser().get("id")));
			params.put("customer_mail", mGuestData.getUser().get("email"));
		} catch (NumberFormatException | JSONException e) {
		}

		return params;
	}

	private class CreateGuestUserListener implements VolleyListener<GuestUser> {

		@Override
		public void onResponse(GuestUser data) {
			// Checks exactly the keys addLocalParams later reads, so a stored mGuestData always
			// has address id, user id and email.
			if (data == null || data.getAddress() == null || data.getUser() == null ||
					!data.getAddress().containsKey("id") ||
					!data.getUser().containsKey("id")	|| !data.getUser().containsKey("email")) {
				Utils.showToast(getActivity(), R.string.NEXTGEN_UNKNOWN_ERROR_APPEARED);
				if (mBasketListener != null) {
					mBasketListener.checkoutErrorOnScreen(2);
				}
			} else {
				mGuestData = data;

				if (mBasketListener != null) {
					mBasketListener.onAddressReadyForCheckout(data);
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {

			// Exception types are compared ignoring case. An existing account goes to login, with
			// the boolean true for the Facebook variant. Field errors from the list are then shown
			// on the form.
			if (error instanceof ApiError) {
				ApiError apiError = (ApiError) error;

				if (apiError != null && apiError.getExceptionType() != null && mBasketListener != null) {
					if ("ApiCustomerAlreadyExistsException".equalsIgnoreCase(apiError.getExceptionType()) && mBasketListener != null) {
						mBasketListener.goToLogin(getCurrentEmailAddress(), false);
					}

					if ("ApiFacebookCustomerAlreadyExistsException".equalsIgnoreCase(apiError.getExceptionType()) && mBasketListener != null) {
						mBasketListener.goToLogin(getCurrentEmailAddress(), true);
					}

					if (apiError.getErrorList() != null) {
						UserFormView.setErrorMessages((ViewGroup) getView(), apiError.getErrorList());
					}
				}
			}

			// Runs for every error, including non-API errors and the login redirects above.
			if (mBasketListener != null) {
				mBasketListener.checkoutErrorOnScreen(2);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Only the sign-in button is registered with this listener.
		switch (view.getId()) {
			case R.id.signInCheckout:
				if (mBasketListener != null)
					mBasketListener.goToLogin(getCurrentEmailAddress(), false);
				break;
		}
	}
}
