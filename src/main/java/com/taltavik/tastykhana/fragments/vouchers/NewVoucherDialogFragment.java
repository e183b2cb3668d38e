/*
 * Shows a voucher's code, and its description when there is one, in a titleless dialog whose
 * single OK button closes it. The voucher travels as a Parcelable argument, so it survives
 * recreation of the dialog. showNewVoucherDialog is the entry point; it shows nothing when the
 * voucher or every fragment manager is missing.
 */
package com.taltavik.tastykhana.fragments.vouchers;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.FPDialogFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.PushVoucher;

/**
 * Announces a voucher that has just arrived for this device. Being an FPDialogFragment, it holds
 * the splash screen's navigation while it is shown.
 */
public class NewVoucherDialogFragment extends FPDialogFragment implements View.OnClickListener {

    /**
     * The dialog is added under this tag, so findFragmentByTag can find it.
     */
    public static final String TAG = "NewVoucherDialogFragment";

    private static final String ARGUMENT_VOUCHER_KEY = "voucher";

    /**
     * @param fragmentManager the manager to show the dialog in, or null for the activity's one
     */
    public static void showNewVoucherDialog(PushVoucher voucher, FragmentActivity activity, FragmentManager fragmentManager) {
        // An explicit manager takes precedence over the activity's. With no manager and no
        // activity, manager is null and nothing is shown.
        FragmentManager manager = fragmentManager != null ? fragmentManager
                : (activity != null ? activity.getSupportFragmentManager() : null);
        if (voucher != null && manager != null) {
            NewVoucherDialogFragment dialog = new NewVoucherDialogFragment();
            Bundle args = new Bundle();
            args.putParcelable(ARGUMENT_VOUCHER_KEY, voucher);
            dialog.setArguments(args);
            // The event may arrive after the host saved its state.
            manager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_new_voucher, container, false);
        // Assumes the arguments set in showNewVoucherDialog; a dialog created without them would
        // find getArguments() null.
        PushVoucher voucher = getArguments().getParcelable(ARGUMENT_VOUCHER_KEY);
        ((FoodPandaTextView) view.findViewById(R.id.textViewVoucherCode)).setText(voucher != null ? voucher.code : "");
        FoodPandaTextView description = (FoodPandaTextView) view.findViewById(R.id.textViewVoucherDescription);
        if (voucher != null && !TextUtils.isEmpty(voucher.description)) {
            description.setText(voucher.description);
        } else {
            // GONE also removes the space the description would take when it is null or empty.
            description.setVisibility(View.GONE);
        }
        view.findViewById(R.id.buttonOk).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Dismisses with state loss, matching the way the dialog was added.
        dismissAllowingStateLoss();
    }
}
