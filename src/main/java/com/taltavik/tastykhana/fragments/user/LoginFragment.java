/*
 * Login screen with email and password fields, optionally pre-filled with an email from the
 * arguments. The Login button or Done on the password field validates both fields. A valid submit
 * requests a token; a token response is stored in Network, and the customer's info is fetched
 * next. Once that info arrives, doLogin runs and the host activity finishes with RESULT_OK. A
 * failed token request is tracked with the screen tag; a failed info request leaves the user
 * logged out. Forgot password opens a dialog as a child fragment.
 */
package com.taltavik.tastykhana.fragments.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.custom.fragments.AnimatedFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaButton;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.OAuthData;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetCustomerInfoRequest;
import com.taltavik.tastykhana.net.requests.UserTokenRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.serverUtils.Network;

import java.util.TreeMap;

public class LoginFragment extends AnimatedFragment implements View.OnClickListener, TextView.OnEditorActionListener {
	private static final String ARGUMENT_EMAIL_TAG = "email_guest";

	private FoodPandaEditText mEditTextEmail;
	private FoodPandaEditText mEditTextPassword;
	private String mEmail;
	private String mFromScreen;

	/**
	 * The email is only stored when given, so a null leaves the email field empty.
	 */
	public static LoginFragment getInstance(String screenTag, String email) {
		LoginFragment fragment = new LoginFragment();
		Bundle bundle = new Bundle();

		if (email != null) {
			bundle.putString(ARGUMENT_EMAIL_TAG, email);
		}

		bundle.putString("screen_tag", screenTag);

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mFromScreen = getArguments().getString("screen_tag");
			mEmail = getArguments().getString(ARGUMENT_EMAIL_TAG);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		initializeViews(view);

		return view;
	}

	public void initializeViews(View view) {
		FoodPandaButton buttonLogin = (FoodPandaButton) view
				.findViewById(R.id.buttonLogin);

		FoodPandaTextView textViewForgotPassword = (FoodPandaTextView) view
				.findViewById(R.id.textViewForgotPassword);

		buttonLogin.setOnClickListener(this);
		textViewForgotPassword.setOnClickListener(this);

		mEditTextEmail = (FoodPandaEditText) view
				.findViewById(R.id.editTextEmail);

		if (mEmail != null) {
			mEditTextEmail.setText(mEmail);
		}

		mEditTextPassword = (FoodPandaEditText) view
				.findViewById(R.id.editTextPassword);

		// Only the password field listens for the Done action, so Done on the email field does not
		// submit.
		mEditTextPassword.setOnEditorActionListener(this);
	}

	@Override
	protected void onEnterAnimationEnded() {
		// The keyboard waits until the enter animation has ended before it appears.
		showKeyboard();
	}

	private void showKeyboard() {
		// The guard covers the animation ending when no view has been created.
		if (mEditTextEmail != null) {
			mEditTextEmail.requestFocus();
			Utils.showKeyboard(getActivity(), mEditTextEmail);
		}
	}

	/**
	 * Both fields are always checked, so both errors can show at once; for example a bad email and
	 * a rejected password set both errors and return false. An error already shown on a field is
	 * not replaced.
	 */
	public boolean areInputsValid() {
		boolean inputsValid = true;

		if (!Patterns.EMAIL_ADDRESS.matcher(
				mEditTextEmail.getText().toString()).matches()) {
			if (mEditTextEmail.getCustomError() == null) {
				mEditTextEmail
						.setCustomError(R.string.NEXTGEN_ERROR_EMAIL_INVALID);
			}

			inputsValid = false;
		}

		if (!Utils.isPasswordValid(mEditTextPassword.getText().toString())) {
			if (mEditTextPassword.getCustomError() == null) {
				mEditTextPassword
						.setCustomError(R.string.NEXTGEN_ERROR_PASSWORD_INVALID);
			}
			inputsValid = false;
		}

		return inputsValid;
	}

	@Override
	protected String getScreenName() {
		return "Login Screen";
	}

	@Override
	public String getTitle(Context context) {
		return TranslationUtils.getInstance().loadString(context, null,
				mTitleListener, R.string.NEXTGEN_LOG_IN);
	}

	private void onLoginClicked() {
		if (areInputsValid()) {
			// The email and password are read as typed, with no trimming.
			UserTokenRequest request = new UserTokenRequest(
					new GetUserListener(), this, mEditTextEmail.getText()
							.toString(), mEditTextPassword.getText().toString());
			request.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonLogin:
			// The keyboard is hidden before the request, on the button path only; the Done path
			// goes straight to onLoginClicked.
			Utils.hideKeyboard(getActivity(), getView());
			onLoginClicked();
			break;

		case R.id.textViewForgotPassword:
			onForgotPasswordClicked();
			break;

		default:
			break;
		}
	}

	private void onForgotPasswordClicked() {
		ForgotPasswordDialogFragment dialogFragment = ForgotPasswordDialogFragment
				.newInstance(mFromScreen);

		// Using the child fragment manager ties the dialog to this fragment rather than to the
		// activity.
		showDialogFragment(dialogFragment, null, getChildFragmentManager());
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			onLoginClicked();
		}

		// Returning false keeps the editor's default action handling.
		return false;
	}

	private class GetUserListener implements VolleyListener<OAuthData> {
		@Override
		public void onResponse(OAuthData data) {
			if (data != null) {
				// Token received; fetch the customer's profile next
				Network.setOAuthData(data);
				new GetCustomerInfoRequest(LoginFragment.this,
						new GetUserDataListener(), null).start();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Only the failure is tracked, tagged with the screen the login was opened from.
			TrackingMaster.trackLoginFailed(mFromScreen);
		}
	}

	private class GetUserDataListener implements VolleyListener<TreeMap<String, String>> {
		@Override
		public void onResponse(TreeMap<String, String> data) {
			if (data != null) {
				doLogin(mFromScreen, data, false);

				// The activity can be gone by the time this response arrives, so the result is
				// only set and the activity finished when it exists.
				if (getActivity() != null) {
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}

			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// A token has already been stored at this point; the configuration store is set back
			// to logged out so the failed login does not stay half done.
			ConfigurationStore.userLoggedOut();
		}

	}

	@Override
	public void onStop() {
		// The keyboard is hidden before super.onStop while the view and activity are still
		// available.
		Utils.hideKeyboard(getActivity(), getView());
		super.onStop();
	}

}
