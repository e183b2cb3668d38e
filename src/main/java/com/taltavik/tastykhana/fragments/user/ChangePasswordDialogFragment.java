/*
 * Collects the current password and a new password typed twice, checks them locally, and sends the
 * change to the server as a ChangePasswordRequest. onCreateView binds the three fields and both
 * buttons. onClick sends OK through validation and then the request. The inner listener applies
 * any new token from the response and closes the dialog. The three field references are only set
 * in onCreateView, so every click handler relies on the view having been created first.
 */
package com.taltavik.tastykhana.fragments.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.InputDialogFragment;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.ChangePasswordRequest;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.serverUtils.Network;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.TreeMap;

/**
 * Dialog that asks for the current password and a new one twice, and sends the change.
 */
public class ChangePasswordDialogFragment extends InputDialogFragment implements View.OnClickListener
{
    private FoodPandaEditText mEditTextOldPassword;
    private FoodPandaEditText mEditTextPassword;
    private FoodPandaEditText mEditTextConfirmPassword;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog's title bar, so only the inflated layout is shown.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.dialog_fragment_change_password, container, false);

        mEditTextOldPassword = (FoodPandaEditText) view.findViewById(R.id.editTextOldPassword);
        mEditTextPassword = (FoodPandaEditText) view.findViewById(R.id.editTextPassword);
        mEditTextConfirmPassword = (FoodPandaEditText) view.findViewById(R.id.editTextConfirmPassword);
        mEditTextOldPassword.setCustomHint(R.string.NEXTGEN_OLD_PASSWORD);
        mEditTextPassword.setCustomHint(R.string.NEXTGEN_NEW_PASSWORD);
        mEditTextConfirmPassword.setCustomHint(R.string.NEXTGEN_CONFIRM_PASSWORD);
        mEditTextOldPassword.setShouldKeepSpaceForHintAlways(true);
        mEditTextPassword.setShouldKeepSpaceForHintAlways(true);
        mEditTextConfirmPassword.setShouldKeepSpaceForHintAlways(true);

        // Both buttons share this fragment's onClick, which tells them apart by view id.
        view.findViewById(R.id.buttonOk).setOnClickListener(this);
        view.findViewById(R.id.buttonCancel).setOnClickListener(this);

        return view;
    }

    /**
     * All checks run, so every field shows its error at once.
     */
    private boolean validatePasswords()
    {
        // The flag starts true and is only ever cleared, so no failed check skips the ones after
        // it.
        boolean isValid = true;
        // The texts are compared exactly, with no trimming. For example, "abcd" and "abcd " fail
        // with the mismatch error.
        if (!mEditTextConfirmPassword.getText().toString().equals(mEditTextPassword.getText().toString()))
        {
            mEditTextConfirmPassword.setCustomError(R.string.NEXTGEN_ERROR_PASSWORDS_DONT_MATCH);
            isValid = false;
        }
        // What counts as a valid new password is decided by Utils.isPasswordValid, not here.
        if (!Utils.isPasswordValid(mEditTextPassword.getText().toString()))
        {
            mEditTextPassword.setCustomError(R.string.NEXTGEN_PASSWORD_MIN_4_CHARACTERS);
            isValid = false;
        }
        // The old password is only checked for being non-empty; whether it is correct is left to
        // the server.
        if (mEditTextOldPassword.getText().length() == 0)
        {
            mEditTextOldPassword.setCustomError(R.string.NEXTGEN_ERROR_REQUIRED_DATA_MISSING);
            isValid = false;
        }
        return isValid;
    }

    private void onOkClicked()
    {
        if (validatePasswords())
        {
            // Only the old and new passwords are sent; the confirmation is used solely for the
            // local check.
            JSONObject params = new JSONObject();
            try
            {
                params.put("old_password", mEditTextOldPassword.getText().toString());
                params.put("new_password", mEditTextPassword.getText().toString());
            }
            catch (JSONException e)
            {
            }
            // The cast requires the hosting activity to implement Listeners.FPLoadingListener, or
            // pressing OK throws ClassCastException. Results arrive in a new
            // ChangePasswordListener.
            new ChangePasswordRequest(params, (Listeners.FPLoadingListener) getActivity(), new ChangePasswordListener())
                    .withLoadingForced().start();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.buttonOk:
                onOkClicked();
                break;

            case R.id.buttonCancel:
                dismiss();
                break;
        }
    }

    /**
     * As an inner class it reaches the fragment's getActivity, isAdded and dismiss methods.
     */
    private class ChangePasswordListener implements VolleyListener<TreeMap<String, String>>
    {
        @Override
        public void onResponse(TreeMap<String, String> response)
        {
            // As with a profile save, the server may hand out a new token.
            if (response != null && response.containsKey("token") && Network.getOAuthData() != null)
            {
                // The token is changed in place on the current OAuth data, and that same object is
                // then passed back through Network.setOAuthData.
                Network.getOAuthData().setToken(response.get("token"));
                Network.setOAuthData(Network.getOAuthData());
            }
            Utils.showToast(getActivity(), R.string.NEXTGEN_CHANGES_SAVED);
            // The response can arrive after the dialog has gone. Dismissing only while it is still
            // added and not being removed prevents a second dismissal. The state-loss variant also
            // works after the activity has saved its state.
            if (isAdded() && !isRemoving())
            {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
        }
    }
}
