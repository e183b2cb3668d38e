/*
 * Login-or-register prompt for logged-out users, configured by the getInstance arguments. The
 * email is forwarded to the login activity, the screen tag is passed to doLogin and the activity,
 * checkout mode changes the layout and goes back after a successful login, and hide-login removes
 * the login section. The email/password path starts a login-or-register activity for a result. The
 * Facebook path opens a Facebook session, exchanges its access token through FacebookLoginRequest
 * for OAuth and customer data, and then calls doLogin. Session changes reach onSessionStateChange
 * through the UiLifecycleHelper callback and the catch-up in onResume, so every lifecycle call
 * must be forwarded to uiHelper.
 */
package com.taltavik.tastykhana.fragments.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.custom.fragments.ActionBarFragment;
import com.taltavik.tastykhana.data.models.FPLoginResponse;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.FacebookLoginRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.serverUtils.Network;

import java.util.Arrays;
import java.util.List;

public class AccountNotLoggedInFacebookFragment extends ActionBarFragment implements View.OnClickListener {

    private static final String BUNDLE_EMAIL = "email";
    private static final String BUNDLE_SCREEN = "screen";
    private static final String BUNDLE_IS_IN_CHECKOUT = "is_checkout";
    private static final String BUNDLE_HIDE_LOGIN = "hide_login";

    /**
     * Identifies the login-or-register activity's result in onActivityResult.
     */
    private static final int LOGIN_ACTIVITY_CODE = 1;

    private UiLifecycleHelper uiHelper;

    /**
     * Set only by a Facebook button tap and cleared when the request finishes. Without it, any
     * open session seen on resume would trigger a backend login.
     */
    private boolean mIsLoginRequested;

    private String mEmail;

    private boolean mIsInCheckout;

    private boolean mHideLogin;

    /**
     * The request in flight; while it is non-null, startFBLoginRequest ignores further calls.
     */
    private FacebookLoginRequest mRequest;

    private String mScreen;

    /**
     * Arguments go into the bundle so they survive recreation. AccountFragment passes "sidebar",
     * null, false and false.
     */
    public static AccountNotLoggedInFacebookFragment getInstance(String screen, String email, boolean isCheckout, boolean hideLogin) {
        AccountNotLoggedInFacebookFragment fragment = new AccountNotLoggedInFacebookFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_EMAIL, email);
        bundle.putString(BUNDLE_SCREEN, screen);
        bundle.putBoolean(BUNDLE_IS_IN_CHECKOUT, isCheckout);
        bundle.putBoolean(BUNDLE_HIDE_LOGIN, hideLogin);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the strings stay null and both flags stay false.
        if (getArguments() != null) {
            mEmail = getArguments().getString(BUNDLE_EMAIL);
            mScreen = getArguments().getString(BUNDLE_SCREEN);
            mIsInCheckout = getArguments().getBoolean(BUNDLE_IS_IN_CHECKOUT);
            mHideLogin = getArguments().getBoolean(BUNDLE_HIDE_LOGIN);
        }

        // The helper reports session changes to callback, and it needs onResume, onPause,
        // onDestroy, onSaveInstanceState and onActivityResult forwarded, as done below.
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_logged_out_facebook, container, false);

        // In checkout mode the logo is replaced by the checkout frame.
        if (mIsInCheckout) {
            view.findViewById(R.id.logo).setVisibility(View.GONE);
            view.findViewById(R.id.loginCheckoutFrame).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.buttonRegister).setOnClickListener(this);
        view.findViewById(R.id.buttonLogin).setOnClickListener(this);
        view.findViewById(R.id.loginFacebook).setOnClickListener(this);

        if (mHideLogin) {
            view.findViewById(R.id.loginSection).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.loginSection).setVisibility(View.VISIBLE);
        }

        // Any null link in this chain counts as having no Facebook id, which hides the Facebook
        // button and its "or" separator.
        boolean showFBLogin = ConfigurationStore.getConfiguration() != null &&
                ConfigurationStore.getConfiguration().getApiConfiguration() != null &&
                ConfigurationStore.getConfiguration().getApiConfiguration().getFacebookId() != null;
        if(!showFBLogin){
            view.findViewById(R.id.loginFacebook).setVisibility(View.GONE);
            view.findViewById(R.id.orLogin).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected String getScreenName() {
        if (mIsInCheckout) {

        }
        return null;
    }

    @Override
    public String getTitle(Context context) {
        return TranslationUtils.getInstance().loadString(context, null, mTitleListener, R.string.NEXTGEN_LOGIN_OR_REGISTER);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginFacebook:
                loginWithFacebook();
                break;
            case R.id.buttonLogin:
                // The login and register buttons differ only in the destination string put into
                // the "s" extra.
                goToLoginOrRegisterActivity("l");
                break;
            case R.id.buttonRegister:
                goToLoginOrRegisterActivity("r");
                break;
        }
    }

    private void goToLoginOrRegisterActivity(String destination) {
        Intent intent = NavigationUtils.goToLoginOrRegister(getActivity());
        intent.putExtra("s", destination);
        intent.putExtra("screen_tag", mScreen);

        // Forwarded under the same "email" key as the argument; may be null.
        intent.putExtra(BUNDLE_EMAIL, mEmail);
        startActivityForResult(intent, LOGIN_ACTIVITY_CODE);
    }

    private void startFBLoginRequest(Session session) {
        // Only one backend login at a time; calls made while one is running are dropped.
        if (mRequest == null) {
            mRequest = new FacebookLoginRequest(session.getAccessToken(), this, new VolleyListener<FPLoginResponse>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Both are cleared before anything else, so a later tap can retry.
                    mRequest = null;
                    mIsLoginRequested = false;

                    GTMUtils.registerFailedFB();

                    // Only this exception type shows the verify-account toast; every failure then
                    // ends in logout().
                    if (error instanceof ApiError && TextUtils.equals(((ApiError) error).getExceptionType(), "ApiSocialUnverifiedAccountException")) {
                        Utils.showToast(getActivity(), R.string.NEXTGEN_VALIDATE_FB_ACCOUNT);
                    }
                    logout();
                }

                @Override
                public void onResponse(FPLoginResponse response) {
                    mRequest = null;
                    mIsLoginRequested = false;
                    // A response without OAuth data is handled like a failure.
                    if (response != null && response.getOauthData() != null) {
                        // OAuth data is stored before doLogin runs with the customer data.
                        Network.setOAuthData(response.getOauthData());
                        doLogin(mScreen, response.getData(), true);
                        // Checkout mode steps back once login succeeds; the null check covers a
                        // response that arrives after the fragment is detached.
                        if (mIsInCheckout && getActivity() != null) {
                            getActivity().onBackPressed();
                        }

                        GTMUtils.registerFB();
                    } else {
                        logout();
                    }
                }
            });
            mRequest.withLoadingForced().start();
        }
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // All four conditions must hold. For example, a tap sets the flag, the session opens, and
        // no user is logged in yet, so the request starts; if a user is already logged in or no
        // tap happened, nothing is done.
        if (state.isOpened() && session.isOpened() && !ConfigurationStore.isUserLoggedIn() && mIsLoginRequested) {
            startFBLoginRequest(session);
        } else if (state.isClosed()) {
        }
    }

    private void loginWithFacebook() {
        GTMUtils.registerStartFB();
        // The flag must be set before the session opens, or the open-state callback will not start
        // the backend login.
        mIsLoginRequested = true;
        openFacebookSession();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Catch up on a session that is already opened or closed.
        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }

        // Forwarded after the catch-up check above.
        uiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that the result of the Facebook login screen completes the session.
        uiHelper.onActivityResult(requestCode, resultCode, data);

        // Only checkout mode reacts here, by going back once a user is logged in.
        if (requestCode == LOGIN_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
            if (mIsInCheckout && ConfigurationStore.isUserLoggedIn()) {
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Field initializers run at construction, so the callback already exists when onCreate builds
     * uiHelper.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    private void openFacebookSession() {
        Session session = Session.getActiveSession();
        // An already-open session goes straight to the backend login. Otherwise openActiveSession
        // may show the Facebook login UI, and the opened state comes back through callback and
        // onSessionStateChange.
        if (session != null && session.isOpened()) {
            startFBLoginRequest(session);
        } else {
            String[] permissionNames = {"email", "public_profile", "user_friends"};
            List<String> permissions = Arrays.asList(permissionNames);
            Session.openActiveSession(getActivity(), true, permissions, null);
        }
    }
}
