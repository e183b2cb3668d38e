/*
 * Shows and edits the logged-in customer's profile through a UserFormView, with buttons for
 * saving, changing the password and opening the address book. Saving validates the form, then
 * sends its params as JSON in a PutCustomerRequest. On success, any returned token is written into
 * the stored OAuth data, the response replaces the stored customer data, and the form re-checks
 * its state. On failure, ApiError field errors are shown on the form. logout() is called from the
 * menu's logout item, from onStart when no user is logged in, and from a failed save once the
 * session is gone.
 */
package com.taltavik.tastykhana.fragments.user;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.ActionBarFragment;
import com.taltavik.tastykhana.custom.views.account.BaseAccountView;
import com.taltavik.tastykhana.custom.views.account.UserFormView;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.PutCustomerRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.serverUtils.Network;

import java.util.TreeMap;

import org.json.JSONObject;

public class AccountLoggedInFragment extends ActionBarFragment implements View.OnClickListener {

    private UserFormView mUserView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the logout item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_logged_in, container, false);
        mUserView = (UserFormView) view.findViewById(R.id.userDataFields);
        view.findViewById(R.id.buttonSaveChanges).setOnClickListener(this);
        view.findViewById(R.id.buttonChangePassword).setOnClickListener(this);
        view.findViewById(R.id.buttonAddressBook).setOnClickListener(this);

        TreeMap<String, String> userData = ConfigurationStore.getCustomerData();
        // The change-password button shows only when stored customer data has has_password equal
        // to "true", ignoring case, so "TRUE" also shows it. A null map, a missing key or any
        // other value hides it.
        if (userData != null && userData.containsKey("has_password") && userData.get("has_password").equalsIgnoreCase("true")) {
            view.findViewById(R.id.buttonChangePassword).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.buttonChangePassword).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.account_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            logout();
        }
        // Returns whatever the superclass returns, even after handling logout.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Catches a session that ended while this fragment was stopped.
        if(!ConfigurationStore.isUserLoggedIn()) {
            logout();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public String getTitle(Context context) {
        return TranslationUtils.getInstance().loadString(context, null, mTitleListener, R.string.NEXTGEN_ACCOUNT);
    }

    /**
     * Callback for the save request started in onSaveChangesClicked.
     */
    private VolleyListener<TreeMap<String, String>> mSaveResponseListener = new VolleyListener<TreeMap<String, String>>() {
        @Override
        public void onResponse(TreeMap<String, String> response) {
            // Copies a refreshed token from the save response into the OAuth data and stores it
            // before the customer data is replaced.
            if (response != null && response.containsKey("token") && Network.getOAuthData() != null) {
                Network.getOAuthData().setToken(response.get("token"));
                // The same OAuth object is passed back to the setter after it is mutated.
                Network.setOAuthData(Network.getOAuthData());
            }

            ConfigurationStore.saveCustomerData(response);
            // Lets the form re-evaluate its fields against the newly stored data.
            mUserView.checkState();

            Utils.showToast(getActivity(), R.string.NEXTGEN_CHANGES_SAVED);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Logs out first if the failure left no logged-in user, then still maps any field
            // errors onto the form.
            if (!ConfigurationStore.isUserLoggedIn()) {
                logout();
            }
            if (error instanceof ApiError) {
                ApiError response = (ApiError) error;
                if (response != null && response.getErrorList() != null) {
                    // Error messages are matched against child views under this fragment's root
                    // view.
                    BaseAccountView.setErrorMessages((ViewGroup) getView(), response.getErrorList());
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSaveChanges:
                onSaveChangesClicked();
                break;
            case R.id.buttonChangePassword:
                onChangePasswordClicked();
                break;
            case R.id.buttonAddressBook:
                onAddressBookClicked();
                break;
        }
    }

    private void onSaveChangesClicked() {
        // A false result means the form rejected its input, and no request is sent.
        if (mUserView.onSaveCustomerDataClicked()) {
            JSONObject obj = new JSONObject(mUserView.getParams(null));
            new PutCustomerRequest(obj, mSaveResponseListener, this).start();
        }
    }

    private void onChangePasswordClicked() {
        ChangePasswordDialogFragment dialogFragment = new ChangePasswordDialogFragment();
        // Uses the child fragment manager, so the dialog belongs to this fragment.
        showDialogFragment(dialogFragment, null, getChildFragmentManager());
    }

    private void onAddressBookClicked() {
        startActivity(NavigationUtils.goToAddressBook(getActivity()));
    }

    @Override
    protected String getScreenName() {
        return null;
    }
}
