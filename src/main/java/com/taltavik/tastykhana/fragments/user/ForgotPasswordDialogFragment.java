/*
 * Dialog that asks for an email address and sends a forgot-password request for it. The OK button
 * and the keyboard's Done action both go through onOkClicked, which checks the address before any
 * request is made. The listener shows a success toast and closes the dialog only when it is still
 * attached. Cancel just dismisses.
 */
package com.taltavik.tastykhana.fragments.user;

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
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.custom.fragments.InputDialogFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.ForgotPassword;
import com.taltavik.tastykhana.utils.Utils;

public class ForgotPasswordDialogFragment extends InputDialogFragment implements View.OnClickListener, TextView.OnEditorActionListener
{
    private FoodPandaEditText mEditTextEmail;

    /**
     * Factory that stores the caller's screen tag under "screen_tag" in the arguments, so it is
     * kept when the dialog is recreated.
     */
    public static ForgotPasswordDialogFragment newInstance(String screen)
    {
        final ForgotPasswordDialogFragment f = new ForgotPasswordDialogFragment();

        final Bundle args = new Bundle();
        args.putString("screen_tag", screen);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Drops the dialog's title bar while keeping whatever theme is already set.
        setStyle(STYLE_NO_TITLE, getTheme());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.dialog_fragment_forgot_password, container);

        mEditTextEmail = (FoodPandaEditText) view.findViewById(R.id.editTextEmail);
        mEditTextEmail.setShouldKeepSpaceForHintAlways(true);

        view.findViewById(R.id.buttonOk).setOnClickListener(this);
        view.findViewById(R.id.buttonCancel).setOnClickListener(this);

        mEditTextEmail.setOnEditorActionListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Focus and keyboard are requested once the view exists, so the user can type at once.
        mEditTextEmail.requestFocus();
        Utils.showKeyboard(getActivity(), mEditTextEmail);
    }

    private void onOkClicked()
    {
        // An empty field fails fast. Otherwise the platform email pattern must match the whole
        // text; for example "name@" fails and shows the invalid-email error without any request.
        if (mEditTextEmail.getText().length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(mEditTextEmail.getText().toString()).matches())
        {
            mEditTextEmail.setCustomError(R.string.NEXTGEN_ERROR_EMAIL_INVALID);
        }
        else
        {
            // The host activity is cast to the app's activity type, so this dialog must be shown
            // from such an activity or the cast throws.
            new ForgotPassword(mEditTextEmail.getText().toString(), (FoodPandaActivity) getActivity(), new ForgotPasswordListener()).withLoadingForced().start();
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

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            onOkClicked();
        }

        // Returning false leaves the editor's default handling of the action in place after the
        // submit attempt.
        return false;
    }

    private class ForgotPasswordListener implements VolleyListener<Boolean>
    {
        @Override
        public void onResponse(Boolean data)
        {
            // A null result gives no toast and leaves the dialog open.
            if (data != null)
            {
                Utils.showToast(getActivity(), R.string.NEXTGEN_FORGOT_PASSWORD_SUCCESS);

                // The response can arrive after the dialog was detached or is being removed; the
                // guard skips dismissal then. Allowing state loss avoids a crash when state was
                // already saved.
                if (isAdded() && !isDetached() && !isRemoving())
                {
                    dismissAllowingStateLoss();
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
        }

    }
}
