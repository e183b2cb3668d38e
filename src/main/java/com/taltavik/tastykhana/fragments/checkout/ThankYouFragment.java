/*
 * Shows the order confirmation after checkout and offers a guest a way to register. The checkout
 * and calculate responses come from the arguments or from saved state. onCreate stores the guest
 * user, and onCreateView builds the delivery message and a collapsible list of group-order
 * products. A register click validates the password and posts the user with that password. The
 * save listener then logs in with the returned email and the same typed password, and the login
 * listener stores the token, clears the guest data and finishes the activity.
 */
package com.taltavik.tastykhana.fragments.checkout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.callbacks.ThankYouScreenClose;
import com.taltavik.tastykhana.custom.CustomClickableSpan;
import com.taltavik.tastykhana.custom.views.FoodPandaButton;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.GroupCartProductViews;
import com.taltavik.tastykhana.data.models.CheckoutResponse;
import com.taltavik.tastykhana.data.models.OAuthData;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCartResponse3;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.fragments.restaurant.RestaurantFragment;
import com.taltavik.tastykhana.fragments.restaurant.RestaurantHeaderFragment;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.PostCustomerRequest;
import com.taltavik.tastykhana.net.requests.UserTokenRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.DropDownAnimation;
import com.taltavik.tastykhana.utils.RateAppUtils;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.serverUtils.Network;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ThankYouFragment extends RestaurantFragment implements
		View.OnClickListener {
	public static final String TAG = ThankYouFragment.class.getSimpleName();

	private GroupCartProductViews mGroupProductsList;
	private View mRibbonOwnerLayout;
	private ImageView mArrow;

	/**
	 * Tapping the continue span closes the whole host activity, so the screen is left rather than
	 * popped back into checkout.
	 */
	private CustomClickableSpan mContinueClick = new CustomClickableSpan(true) {
		@Override
		public void onClick(View widget) {
			getActivity().finish();
		};
	};

	/**
	 * The login starts before the customer data is saved and tracked, but it runs asynchronously.
	 * It reads the password still typed in mPassword, so that field must not be cleared between
	 * the register click and this response. A null response does nothing.
	 */
	private VolleyListener<TreeMap<String, String>> mSaveResponseListener = new VolleyListener<TreeMap<String, String>>() {

		@Override
		public void onResponse(final TreeMap<String, String> responseObject) {
			if (responseObject != null) {
				// Automatically Log in the user
				UserTokenRequest loginRequest = new UserTokenRequest(
						mLoginResponseListener, ThankYouFragment.this,
						responseObject.get("email"),
						mPassword.getText().toString());
				loginRequest.withLoadingForced().start();
				ConfigurationStore.saveCustomerData(responseObject);
				TrackingMaster.trackRegister(responseObject, getScreenName());
			}
		};

		@Override
		public void onErrorResponse(VolleyError error) {
			// Only an ApiError carrying a message is reported as a failed registration; any other
			// error is ignored here.
			if (error instanceof ApiError
					&& ((ApiError) error).getMessage() != null) {
				GTMUtils.registerFailed(((ApiError) error).getMessage(),
						getScreenName());
			}
		};
	};
	/**
	 * Guest data is cleared and the toast shown even when the response is null. The activity is
	 * finished only if the fragment is still attached, because the response can arrive after the
	 * user has left. Login errors are ignored, so the screen stays open.
	 */
	private VolleyListener<OAuthData> mLoginResponseListener = new VolleyListener<OAuthData>() {

		@Override
		public void onResponse(OAuthData response) {
			if (response != null) {
				Network.setOAuthData(response);
			}
			ConfigurationStore.saveGuestCustomerData(null);
			Utils.showToast(getActivity(),
					R.string.NEXTGEN_GUEST_ACCOUNT_CREATED);
			if (getActivity() != null) {
				getActivity().finish();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {

		};
	};

	/**
	 * Both responses may be null: getInstance skips null values and onSaveInstanceState stores
	 * whatever is present.
	 */
	private CheckoutResponse mResponse;
	private static final String ARGUMENT_CHECKOUT_RESPONSE = "checkout_response";
	private static final String ARGUMENT_CALCULATE_RESPONSE = "calculate_response";

	private ShoppingCart mCart;
	private ShoppingCartResponse3 mCartResponse;

	/**
	 * Null responses are simply left out of the bundle, so getParcelable in onCreate yields null
	 * for them.
	 */
	public static ThankYouFragment getInstance(CheckoutResponse response,
			ShoppingCartResponse3 calculateResponse) {
		ThankYouFragment frag = new ThankYouFragment();
		Bundle args = new Bundle();
		if (response != null) {
			args.putParcelable(ARGUMENT_CHECKOUT_RESPONSE, response);
		}
		if (calculateResponse != null) {
			args.putParcelable(ARGUMENT_CALCULATE_RESPONSE, calculateResponse);
		}
		frag.setArguments(args);
		return frag;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be an ActionBarActivity; any other host throws
		// ClassCastException here.
		if (((ActionBarActivity) getActivity()).getSupportActionBar() != null) {
			((ActionBarActivity) getActivity()).getSupportActionBar().hide();
		}
		// Saved state takes priority over the arguments, so a recreated fragment reads back
		// exactly what onSaveInstanceState wrote.
		if (savedInstanceState != null) {
			mResponse = savedInstanceState
					.getParcelable(ARGUMENT_CHECKOUT_RESPONSE);
			mCartResponse = savedInstanceState
					.getParcelable(ARGUMENT_CALCULATE_RESPONSE);
		} else if (getArguments() != null) {
			mResponse = getArguments().getParcelable(
					ARGUMENT_CHECKOUT_RESPONSE);
			mCartResponse = getArguments().getParcelable(
					ARGUMENT_CALCULATE_RESPONSE);

		}
		// The checkout user is stored as guest customer data; the login listener later clears it
		// once an account is created.
		if (mResponse != null && mResponse.getUser() != null) {
			ConfigurationStore.saveGuestCustomerData(mResponse.getUser());
		}
		// The cart singleton supplies the vendor name for the message. The last abandoned cart for
		// the current country is cleared because the order went through.
		mCart = ShoppingCart.getInstance();
		// Clear Shared Preference
		SharedPreferencesData.putLastAbandonedCart(
				SharedPreferencesData.getCountryCode(), null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_thank_you, container,
				false);
		// The message is built only when both the cart and the response exist. The delivery time
		// goes through the default-locale number format, so in an English locale 45 shows as "45"
		// and 1234 as "1,234".
		if (mCart != null && mResponse != null) {
			FoodPandaTextView thankYouText = (FoodPandaTextView) view
					.findViewById(R.id.textViewThankYouMessage);
			thankYouText.setCustomText(
					R.string.NEXTGEN_ORDER_ARIVE_IN_X_MINUTES, mCart
							.getCurrentVendor().getName(), NumberFormat
							.getNumberInstance().format(
									mResponse.getDeliveryTime()));
		}
		// This must run before any register click, because it assigns the mPassword field that
		// validation and the save listener read.
		handleCreateAccountView(view);
		mGroupProductsList = (GroupCartProductViews) view
				.findViewById(R.id.groupProductsLayout);
		mGroupProductsList.setIsSuccessScreen(true);
		view.findViewById(R.id.downloadFoodpanda).setOnClickListener(this);
		View createAccount = view.findViewById(R.id.createAccount);
		FoodPandaButton continueButton = (FoodPandaButton) view
				.findViewById(R.id.buttonContinue);
		FoodPandaTextView continueText = (FoodPandaTextView) view
				.findViewById(R.id.textViewContinue);
		continueText.setClickableText(R.string.NEXTGEN_CONTINUE_TO_RESTAURANTS);
		continueText.setClickableTextColor(getResources().getColor(
				android.R.color.white));
		continueText.setClickSpanListener(mContinueClick);
		View backArrow = view.findViewById(R.id.backArrow);
		mRibbonOwnerLayout = view.findViewById(R.id.groupOrderLayout);
		view.findViewById(R.id.ribbonOwnerlayout).setOnClickListener(this);
		mArrow = (ImageView) view.findViewById(R.id.arrow);
		// The list has to be laid out visible once so its height can be measured. The listener
		// removes itself first so it fires only on the first draw, records the height through
		// DropDownAnimation.setViewSize, then hides the list. Without the removal, the list would
		// be re-hidden on every draw.
		mGroupProductsList.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					// Measure the list once, then hide it until expanded
					@Override
					public boolean onPreDraw() {
						mGroupProductsList.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						DropDownAnimation.setViewSize(0,
								mGroupProductsList.getHeight());
						mGroupProductsList.setVisibility(View.GONE);
						return true;
					}

				});
		View ventureView = view.findViewById(R.id.ventureView);
		backArrow.setOnClickListener(this);
		continueButton.setOnClickListener(this);
		if (mResponse != null && mResponse.getUser() != null) {
			createAccount.setVisibility(View.GONE);
			continueButton.setVisibility(View.GONE);
		} else {
			createAccount.setVisibility(View.GONE);
			continueButton.setVisibility(View.GONE);
			
		}
		ventureView.setVisibility(View.VISIBLE);
		// Called last so the ribbon's visibility is set after mRibbonOwnerLayout and
		// mGroupProductsList have been found.
		loadGroupOrderData();
		return view;
	}

	private void loadGroupOrderData() {
		// The ribbon is shown only when the calculate response holds at least one result; only the
		// first result's products are listed.
		if (mGroupProductsList != null && mCartResponse != null
				&& mCartResponse.getResults() != null
				&& mCartResponse.getResults().size() > 0) {

			// With one result holding three products, the ribbon shows and sortProducts receives
			// those three; any later results are not listed.
			mRibbonOwnerLayout.setVisibility(View.VISIBLE);

			mGroupProductsList.sortProducts(mCartResponse
					.getResults().get(0).getProducts());
		} else {
			mRibbonOwnerLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Posts the close event every time the fragment leaves its activity, including after a
		// finish triggered from this screen.
		EventBus.getDefault().post(new ThankYouScreenClose());
	}

	/**
	 * Password field and create account button
	 */
	private FoodPandaEditText mPassword;

	public void handleCreateAccountView(View view) {
		View createAccountText = view.findViewById(R.id.textCreateAccount);
		View createAccountButton = view.findViewById(R.id.buttonRegister);
		mPassword = (FoodPandaEditText) view.findViewById(R.id.editPassword);
		createAccountButton.setOnClickListener(this);
		// The password field is hidden here, but it stays the input read by validatePassword and
		// the auto-login.
		if (ConfigurationStore.isUserLoggedIn()) {
			createAccountText.setVisibility(View.GONE);
			createAccountButton.setVisibility(View.GONE);
			mPassword.setVisibility(View.GONE);
		} else {
			createAccountText.setVisibility(View.GONE);
			createAccountButton.setVisibility(View.GONE);
			mPassword.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Null values are stored as-is, and onCreate reads them back as null.
		outState.putParcelable(ARGUMENT_CHECKOUT_RESPONSE, mResponse);
		outState.putParcelable(ARGUMENT_CALCULATE_RESPONSE, mCartResponse);
	}

	@Override
	protected void onHeaderFragmentAdded(RestaurantHeaderFragment fragment) {
	}

	@Override
	protected int getVendorHeaderFrameId() {
		return -1;
	}

	@Override
	public boolean handleBackLocally() {
		// Back and home both end the activity and return true to report the press as handled, so
		// no earlier checkout screen is shown again.
		if (getActivity() != null) {
			getActivity().finish();
		}
		return true;
	}

	@Override
	public boolean handleHomeLocally() {
		if (getActivity() != null) {
			getActivity().finish();
		}
		return true;
	}

	@Override
	public String getTitle(Context context) {
		return "";
	}

	@Override
	protected String getScreenName() {
		return "Checkout Confirmation Screen";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonRegister:
			onRegisterClicked();
			break;
		case R.id.backArrow:
		case R.id.textViewContinue:
		case R.id.buttonContinue:
			getActivity().finish();
			break;
		case R.id.ribbonOwnerlayout:
			// isShown reflects the GONE state set by the pre-draw listener, so the first ribbon
			// tap expands the list and the next one collapses it, with mArrow animated alongside.
			if (mGroupProductsList.isShown()) {
				DropDownAnimation.collapse(mGroupProductsList, mArrow);
			} else {
				DropDownAnimation.expand(mGroupProductsList, mArrow);
			}
			break;
		case R.id.downloadFoodpanda:
			// Opens the store listing for the package id given in the call.
			RateAppUtils.showAppInShop("com.global.foodpanda.android",
					getActivity());
			break;
		}
	}

	private boolean validatePassword() {
		boolean valid = true;
		// On failure, the error is shown on the field and focus moves there so the user can
		// correct it; the caller then sends nothing.
		if (!Utils.isPasswordValid(mPassword.getText().toString())) {
			mPassword.setCustomError(R.string.NEXTGEN_PASSWORD_MIN_4_CHARACTERS);
			mPassword.requestFocus();
			valid = false;
		}
		return valid;
	}

	private void onRegisterClicked() {
		// Validation runs first, so the error can show even when there is no user to register.
		boolean isPasswordValid = validatePassword();
		if (isPasswordValid && mResponse != null && mResponse.getUser() != null) {
			JSONObject obj = new JSONObject(mResponse.getUser());
			if (mPassword != null) {
				// If putting the password fails, the request is still sent with the user fields
				// alone.
				try {
					obj.put("password", mPassword
							.getText().toString());
				} catch (JSONException e) {
				}
			}
			// call api
			new PostCustomerRequest(obj, mSaveResponseListener, this)
					.withLoadingForced().start();
		}
	}
}
