/*
 * Collects the registration form, checks it, posts a new customer and then signs that customer in
 * with the same email and password. A tap on the register button runs every check, so each field
 * shows its own error. Only when all checks pass is the form turned into JSON, with the password
 * added, and sent. The customer answer starts a token request, stores the customer data and tracks
 * the sign-up. The token answer stores the OAuth data, logs in and closes the hosting activity
 * with RESULT_OK. The terms block is shown or hidden from the server configuration, and a hidden
 * block never stops registration.
 */
package com.taltavik.tastykhana.fragments.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.custom.CustomClickableSpan;
import com.taltavik.tastykhana.custom.fragments.AnimatedFragment;
import com.taltavik.tastykhana.custom.views.CheckableImageView;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.account.BaseAccountView;
import com.taltavik.tastykhana.custom.views.account.UserFormView;
import com.taltavik.tastykhana.data.models.OAuthData;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.PostCustomerRequest;
import com.taltavik.tastykhana.net.requests.UserTokenRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.serverUtils.Network;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends AnimatedFragment implements View.OnClickListener {

    private FoodPandaEditText mEditTextPassword;
    private FoodPandaEditText mEditTextConfirmPassword;
    private UserFormView mUserView;
    /**
     * Screen tag from the arguments; it is passed to the tracking calls for the start, success and
     * failure of registration.
     */
    private String mFromScreen;
    private CheckableImageView mTermsCheckBox;
    private View mTermsAndConditionsView;
    private FoodPandaTextView mTermsAndCondText;

    /**
     * Stores the calling screen's tag under "screen_tag", which onCreate reads back; a fragment
     * made without this factory has no arguments and leaves mFromScreen null.
     */
    public static RegisterFragment getInstance(final String screenTag) {
        final RegisterFragment fragment = new RegisterFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("screen_tag", screenTag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFromScreen = getArguments().getString("screen_tag");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_register, container, false);
        mUserView = (UserFormView) view.findViewById(R.id.userDataFields);
        initializeViews(view);
        // Registration start is tracked each time the view is created, so a recreated view tracks
        // it again.
        TrackingMaster.trackOnRegistrationStart(mFromScreen);
        return view;
    }

    /**
     * The keyboard is raised only once the enter animation has finished, through the form view.
     */
    @Override
    protected void onEnterAnimationEnded() {
        showKeyboard();
    }

    private void showKeyboard() {
        mUserView.showKeyboard();
    }

    private void initializeViews(final View view) {
        mEditTextPassword = (FoodPandaEditText) view.findViewById(R.id.editTextPassword);
        mEditTextPassword.setShouldKeepSpaceForHintAlways(true);
        mEditTextConfirmPassword = (FoodPandaEditText) view.findViewById(R.id.editTextConfirmPassword);
        mEditTextConfirmPassword.setShouldKeepSpaceForHintAlways(true);
        view.findViewById(R.id.buttonRegister).setOnClickListener(this);

        mTermsCheckBox = (CheckableImageView) view.findViewById(R.id.checkBoxTermsAndConditions);
        mTermsCheckBox.setOnCheckedChangeListener(mTermsCheckedChangedListener);

        mTermsAndConditionsView = view.findViewById(R.id.viewTermsAndConditions);

        // Must run after mTermsAndConditionsView is found, because the visibility decision reads
        // that view.
        setupInitiallyCheckbox(mTermsCheckBox);

        mTermsAndCondText = (FoodPandaTextView) view.findViewById(R.id.buttonTermsAndConditions);
        mTermsAndCondText.setClickableText(R.string.NEXTGEN_I_HAVE_READ_CLICK);
        mTermsAndCondText.setClickSpanListener(mTermsClick);
        mTermsAndCondText.setErrorTextView((TextView) mTermsAndConditionsView.findViewById(R.id.errorView));
        // The checkbox gets the terms text view as its error handler, and that text view was just
        // given the error label inside the terms block; checkTermsView relies on this when it
        // calls displayError.
        mTermsCheckBox.setErrorHandler(mTermsAndCondText);
    }

    /**
     * Applies the server's default check state only when the terms block is shown and the
     * configuration is loaded; otherwise the checkbox keeps its state from the layout.
     */
    private void setupInitiallyCheckbox(CheckableImageView checkImage) {
        if (updateTermsAndCondVisibility() && ConfigurationStore.getConfiguration() != null
                && ConfigurationStore.getConfiguration().getApiConfiguration() != null) {
            // initial check state comes from the server configuration
            checkImage.setChecked(ConfigurationStore.getConfiguration().getApiConfiguration().isAreTermsCheckedDefault());
        }
    }

    /**
     * With no configuration or no API configuration the block is shown; otherwise the server flag
     * decides. The visibility is applied here, and the result is returned so the caller can tell
     * whether the terms apply.
     */
    private boolean updateTermsAndCondVisibility() {
        boolean show = mTermsAndConditionsView != null;
        if (mTermsAndConditionsView != null) {
            if (ConfigurationStore.getConfiguration() == null || ConfigurationStore.getConfiguration().getApiConfiguration() == null) {
                show = true;
            } else {
                show = ConfigurationStore.getConfiguration().getApiConfiguration().isShowTermsCheckbox();
            }
        }

        if (show) {
            mTermsAndConditionsView.setVisibility(View.VISIBLE);
        } else {
            mTermsAndConditionsView.setVisibility(View.GONE);
        }
        return show;
    }

    /**
     * Tapping the clickable part of the terms text opens the help screen with the
     * "terms-and-conditions" extra set to true.
     */
    private CustomClickableSpan mTermsClick = new CustomClickableSpan(false) {
        @Override
        public void onClick(View widget) {
            Intent i = NavigationUtils.goToHelp(getActivity());
            i.putExtra("terms-and-conditions", true);
            startActivity(i);
        }
    };

    /**
     * Re-validates on every toggle, so the error appears when the box is unchecked and is replaced
     * when it is checked again.
     */
    private CheckableImageView.OnCheckedChangeListener mTermsCheckedChangedListener = new CheckableImageView.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CheckableImageView buttonView, final boolean isChecked) {
            checkTermsView();
        }
    };

    /**
     * Returns true without touching the error when the terms block is not visible. When it is
     * visible, the result is the check state, and 0 is passed instead of the error string once the
     * box is checked.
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

    /**
     * Runs both checks without stopping at the first failure, and each failing field gets its
     * error and requests focus. The password check runs last, so when the confirmation differs and
     * the password is also rejected, focus ends on the password field.
     */
    private boolean validatePassword() {
        boolean isValid = true;
        if (!mEditTextConfirmPassword.getText().toString().equals(mEditTextPassword.getText().toString())) {
            mEditTextConfirmPassword.setCustomError(R.string.NEXTGEN_ERROR_PASSWORDS_DONT_MATCH);
            mEditTextConfirmPassword.requestFocus();
            isValid = false;
        }

        if (!Utils.isPasswordValid(mEditTextPassword.getText().toString())) {
            mEditTextPassword.setCustomError(R.string.NEXTGEN_PASSWORD_MIN_4_CHARACTERS);
            mEditTextPassword.requestFocus();
            isValid = false;
        }
        return isValid;
    }

    @Override
    protected String getScreenName() {
        return "Register Screen";
    }

    @Override
    public String getTitle(final Context ctx) {
        return TranslationUtils.getInstance().loadString(ctx, null, mTitleListener, R.string.NEXTGEN_REGISTER);
    }

    private void onRegisterClicked() {
        // All validations are evaluated before the test so every field shows its error, not only
        // the first failing one.
        final boolean areUserInputsValid = BaseAccountView.validateInputs((ViewGroup) getView());
        final boolean isPasswordValid = validatePassword();
        final boolean areTermsAccepted = checkTermsView();
        if (areUserInputsValid && isPasswordValid && areTermsAccepted) {
            // The form's fields become the JSON body; the password is added separately because it
            // is read from its own field here, not from the form view's params.
            final JSONObject obj = new JSONObject(mUserView.getParams(null));
            if (mEditTextPassword != null) {
                try {
                    obj.put("password", mEditTextPassword.getText().toString());
                } catch (JSONException e) {
                }
            }
            new PostCustomerRequest(obj, mSaveResponseListener, this).withLoadingForced().start();
        }
    }

    /**
     * Handles the answer of the customer post, a map of customer fields.
     */
    private VolleyListener<TreeMap<String, String>> mSaveResponseListener = new VolleyListener<TreeMap<String, String>>() {
        @Override
        public void onResponse(TreeMap<String, String> response) {
            if (response != null) {
                // The email the server returns becomes the login name, paired with the password
                // still typed in the form.
                final String username = response.get("email");
                new UserTokenRequest(mLoginResponseListener, RegisterFragment.this, username, mEditTextPassword.getText().toString()).withLoadingForced().start();
                // Customer data is saved right after the token request starts; the login listener
                // reads it back from ConfigurationStore when the token arrives.
                ConfigurationStore.saveCustomerData(response);
                TrackingMaster.trackRegister(response, mFromScreen);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only an ApiError is handled: a field error list is tracked and mapped onto the
            // matching form fields, a bare message is only tracked, and any other error is ignored
            // here.
            if (error instanceof ApiError) {
                final ApiError response = (ApiError) error;
                if (response != null) {
                    if (response.getErrorList() != null) {
                        GTMUtils.registerFailed(mFromScreen, response.getErrorListString());
                        BaseAccountView.setErrorMessages((ViewGroup) getView(), response.getErrorList());
                    } else if (response.getMessage() != null) {
                        GTMUtils.registerFailed(mFromScreen, ((ApiError) error).getMessage());
                    }
                }
            }
        }
    };

    /**
     * Handles the token answer; it closes the activity with RESULT_OK in every case, and logs in
     * first only when a token arrived.
     */
    private VolleyListener<OAuthData> mLoginResponseListener = new VolleyListener<OAuthData>() {
        @Override
        public void onResponse(OAuthData response) {
            if (response != null) {
                Network.setOAuthData(response);
                doLogin(mFromScreen, ConfigurationStore.getCustomerData(), false);
            }
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed token request takes the same path with null, so no login happens but the
            // activity still finishes with RESULT_OK.
            onResponse(null);
        }
    };

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.buttonRegister:
                onRegisterClicked();
                break;
        }
    }

    /**
     * Hides the soft keyboard using the fragment view's window token before the superclass stop
     * runs.
     */
    @Override
    public void onStop() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onStop();
    }
}
