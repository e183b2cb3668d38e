/*
 * updateVouchers reloads the stored codes into mCodes on view creation, after an add and after a
 * removal. The inner adapter draws rows from that array, so it alone decides the rows, the title
 * count and what a clicked position means. Adding and removing write to VoucherSharedPrefsData
 * first and then reload. The code argument chooses the checked row, and the checkout flag chooses
 * between the parent VoucherListener and the clipboard. View references live only between
 * onCreateView and onDestroyView.
 */
package com.taltavik.tastykhana.fragments.vouchers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.PushVoucherDeletedEvent;
import com.taltavik.tastykhana.custom.fragments.FPDialogFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.PushVoucher;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.data.prefs.VoucherSharedPrefsData;
import com.taltavik.tastykhana.utils.Utils;

import de.greenrobot.event.EventBus;

/**
 * The vouchers stored for the current country. The code field starts with the given code (the
 * clipboard from the drawer, the typed code from checkout) and stores a new voucher; the current
 * code is checked in the list. A tap on a voucher hands it to the checkout, or from the drawer
 * copies its code. The remove button drops a voucher for good.
 */
public class VouchersAvailableFragment extends FPDialogFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String ARGUMENT_CODE_KEY = "current_code";
    private static final String ARGUMENT_CHECKOUT_KEY = "from_checkout";

    /**
     * Never null: it starts empty and a null load is replaced with an empty array, so the adapter
     * reads its length without a check.
     */
    private String[] mCodes = new String[0];
    private VouchersAdapter mAdapter;
    private ListView mListView;
    private FoodPandaTextView mTitleTextView;
    private FoodPandaEditText mEditTextCode;

    public interface VoucherListener {
        void onItemSelected(PushVoucher pushVoucher);
    }

    public static VouchersAvailableFragment getInstance(String currentCode, boolean fromCheckout) {
        VouchersAvailableFragment fragment = new VouchersAvailableFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_CODE_KEY, currentCode);
        args.putBoolean(ARGUMENT_CHECKOUT_KEY, fromCheckout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_vouchers, container, false);
        mTitleTextView = (FoodPandaTextView) view.findViewById(R.id.textViewVouchersTitle);
        mListView = (ListView) view.findViewById(R.id.listViewVouchers);
        // The no-vouchers text takes the list's place whenever mCodes is empty.
        mListView.setEmptyView(view.findViewById(R.id.textViewNoVouchers));
        // Single choice mode lets setItemChecked mark one row at a time.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAdapter = new VouchersAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mEditTextCode = (FoodPandaEditText) view.findViewById(R.id.editTextVoucherCode);
        mEditTextCode.setCustomHint(R.string.NEXTGEN_VOUCHER_CODE);
        // Filled only on first creation, so a restored instance is not overwritten with the
        // argument.
        if (savedInstanceState == null) {
            mEditTextCode.setText(getArguments().getString(ARGUMENT_CODE_KEY));
        }
        view.findViewById(R.id.buttonAddVoucher).setOnClickListener(this);
        view.findViewById(R.id.buttonClose).setOnClickListener(this);
        // Must come after mAdapter, mTitleTextView and mListView are assigned, because it uses all
        // three.
        updateVouchers();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mListView = null;
        mTitleTextView = null;
        mEditTextCode = null;
    }

    private void updateVouchers() {
        String[] codes = VoucherSharedPrefsData.getVoucherCodes(null);
        mCodes = codes != null ? codes : new String[0];
        mAdapter.notifyDataSetChanged();
        // The title is formatted with the number of codes; three stored codes pass 3.
        mTitleTextView.setCustomText(R.string.NEXTGEN_AVAILABLE_VOUCHERS_PARAM, mCodes.length);
        // The match uses the original argument, not the field's current text, so the checked row
        // does not follow what is typed.
        String currentCode = getArguments().getString(ARGUMENT_CODE_KEY);
        // Cleared first so that, after a removal shifts rows, no stale check remains at an old
        // position.
        mListView.clearChoices();
        for (int i = 0; i < mCodes.length; i++) {
            // The match ignores case, so a stored "SAVE10" is checked for "save10". In single
            // mode, a later matching row replaces an earlier check.
            if (mCodes[i] != null && mCodes[i].equalsIgnoreCase(currentCode)) {
                mListView.setItemChecked(i, true);
            }
        }
    }

    private void onAddClicked() {
        // Trimmed, so "  ab  " is stored as "ab" and whitespace alone counts as empty.
        String code = mEditTextCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            mEditTextCode.setCustomError(R.string.NEXTGEN_ERROR_REQUIRED_DATA_MISSING);
        } else {
            PushVoucher voucher = new PushVoucher();
            voucher.code = code;
            voucher.countryCode = SharedPreferencesData.getCountryCode();
            // The event is posted only when saving reports true; the field is cleared and the list
            // reloaded either way.
            if (VoucherSharedPrefsData.saveVoucher(voucher)) {
                // The voucher count shown elsewhere is refreshed by the same event as on removal.
                EventBus.getDefault().post(new PushVoucherDeletedEvent());
            }
            mEditTextCode.setText("");
            updateVouchers();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonAddVoucher:
                onAddClicked();
                break;
            case R.id.buttonClose:
                dismiss();
                break;
            // Remove buttons belong to the rows; getView puts each row's code in the button's tag.
            case R.id.buttonRemoveVoucher:
                // Marking it used removes it and keeps it from being pushed again.
                VoucherSharedPrefsData.setVoucherUsed((String) v.getTag());
                updateVouchers();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mCodes directly, which holds because the list has no header rows.
        String code = mCodes[position];
        // From checkout, a new voucher with the current country goes to the parent if it
        // implements VoucherListener, and the dialog closes in either case.
        if (getArguments().getBoolean(ARGUMENT_CHECKOUT_KEY)) {
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof VoucherListener) {
                PushVoucher voucher = new PushVoucher();
                voucher.code = code;
                voucher.countryCode = SharedPreferencesData.getCountryCode();
                ((VoucherListener) parentFragment).onItemSelected(voucher);
            }
            dismissAllowingStateLoss();
        } else {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // The code is used as both the clip label and its text.
            clipboard.setPrimaryClip(ClipData.newPlainText(code, code));
            Utils.showToast(getActivity(), R.string.NEXTGEN_VOUCHER_COPIED);
        }
    }

    private class VouchersAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCodes.length;
        }

        @Override
        public String getItem(int position) {
            return mCodes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the text, tag and listener are reset on every call. This keeps
            // a reused row from removing another voucher's code.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_voucher, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.textViewVoucherCode)).setText(getItem(position));
            View remove = convertView.findViewById(R.id.buttonRemoveVoucher);
            remove.setTag(getItem(position));
            remove.setOnClickListener(VouchersAvailableFragment.this);
            return convertView;
        }
    }
}
