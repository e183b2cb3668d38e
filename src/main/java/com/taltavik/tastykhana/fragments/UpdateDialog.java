/*
 * Shows a full-screen prompt that sends the user to the app store page for a newer build, either
 * as a required or an optional update. showUpdateDialogIfNeeded reads an update mode from a
 * configuration map through DeviceUtils and stores it in the dialog's arguments. onCreate reads
 * the mode back, and onCreateView turns it into mIsForceUpdate and hides the skip row for a forced
 * update. onAttach looks for a listener on the parent fragment first, then on the activity. When
 * the dialog is dismissed, that listener is told whether the update was forced; with no listener,
 * a forced update finishes the activity.
 */
package com.taltavik.tastykhana.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.custom.fragments.FPDialogFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaButton;
import com.taltavik.tastykhana.utils.DeviceUtils;
import com.taltavik.tastykhana.utils.RateAppUtils;

import java.util.HashMap;

public class UpdateDialog extends FPDialogFragment implements
        View.OnClickListener {
    public static final String BUNDLE_UPDATE = "update_param";
    public static final String TAG = "update_dialog_tag";
    private boolean mIsForceUpdate;
    private UpdateDialogListener mListener;

    /**
     * Returns true only when it creates and shows a new dialog. It returns false for a null config
     * or activity, for no update mode, or when a fragment is already attached under TAG, so
     * repeated calls never stack duplicate dialogs.
     */
    public static boolean showUpdateDialogIfNeeded(
            HashMap<String, String> config, FoodPandaActivity activity) {
        boolean hasShowDialog = false;
        if (config != null && activity != null) {
            String update = DeviceUtils.getShouldForceUpdate(config);
            if (update != null) {
                Fragment updateDialog = activity.getSupportFragmentManager()
                        .findFragmentByTag(TAG);
                if (updateDialog == null) {
                    hasShowDialog = true;
                    UpdateDialog dialog = new UpdateDialog();
                    dialog.setArguments(UpdateDialog.getBundle(update));
                    activity.showDialogFragment(dialog, TAG);
                }
            }
        }
        return hasShowDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment wins over the activity, so a dialog shown from a child fragment
        // manager reports to the fragment that hosts it.
        if (getParentFragment() instanceof UpdateDialogListener) {
            mListener = (UpdateDialogListener) getParentFragment();
        } else if (activity instanceof UpdateDialogListener) {
            mListener = (UpdateDialogListener) activity;
        }
    }

    private String mUpdate;

    /**
     * onCreate reads the same BUNDLE_UPDATE key, so the argument written here and the one read
     * there must stay in step.
     */
    public static Bundle getBundle(String updateMap) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_UPDATE, updateMap);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(true);
        setStyle(
                STYLE_NORMAL,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Without arguments mUpdate stays null, and onCreateView then leaves mIsForceUpdate false
        // and the skip row as the layout defines it.
        if (getArguments() != null)
            mUpdate = getArguments().getString(BUNDLE_UPDATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_foce_update, container,
                false);
        FoodPandaButton download = (FoodPandaButton) view
                .findViewById(R.id.buttonDownload);
        download.setOnClickListener(this);
        FoodPandaButton skip = (FoodPandaButton) view
                .findViewById(R.id.buttonSkip);
        skip.setOnClickListener(this);
        LinearLayout skipLayout = (LinearLayout) view.findViewById(R.id.skipLayout);
        // Only "force_update" and "should_update" change anything, compared case-insensitively.
        // Any other string leaves mIsForceUpdate false and the skip row untouched.
        if (mUpdate != null) {
            if (mUpdate.equalsIgnoreCase("force_update")) {
                mIsForceUpdate = true;
                skipLayout.setVisibility(View.GONE);
            } else if (mUpdate.equalsIgnoreCase("should_update")) {
                mIsForceUpdate = false;
                skipLayout.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A listener decides what a forced close means; without one, the host activity is finished
        // so a forced update cannot be bypassed by dismissing.
        if (mListener != null) {
            mListener.updateDialogClosed(mIsForceUpdate);
        } else if (mIsForceUpdate && getActivity() != null) {
            getActivity().finish();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonDownload:
                // Opens the store page for this app's package and then finishes the host activity,
                // whatever the update mode.
                RateAppUtils.showAppInShop(FoodpandaApplication.getAppContext().getPackageName(),
                        getActivity());
                getActivity().finish();
                break;
            case R.id.buttonSkip:
                // dismiss() leads to onDismiss, which reports the current mIsForceUpdate to the
                // listener.
                dismiss();
                break;
        }
    }

    /**
     * Implemented by the parent fragment or the activity, and receives whether the dialog that
     * just closed was the forced variant.
     */
    public interface UpdateDialogListener {
        void updateDialogClosed(boolean isForceUpdate);
    }
}
