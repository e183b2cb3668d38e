/*
 * Lists the customer's addresses in one of two modes, chosen by whether a vendor id above zero was
 * given. In selection mode, the list comes from the arguments, the current address is checked and
 * a tap returns the address to the calling activity. In account mode, the list is loaded in
 * onStart, a tap fills the inline form for editing, save sends an edit and reloads, and a
 * confirmed long tap deletes. The address list is kept in saved state, and each refresh goes
 * through showAddresses, which does nothing while the view is gone.
 */
package com.taltavik.tastykhana.fragments.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.AddressBookAdapter;
import com.taltavik.tastykhana.custom.fragments.ActionBarFragment;
import com.taltavik.tastykhana.custom.views.account.AddressFormView;
import com.taltavik.tastykhana.custom.views.account.BaseAccountView;
import com.taltavik.tastykhana.data.models.Address;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.DeleteUserAddress;
import com.taltavik.tastykhana.net.requests.EditUserAddress;
import com.taltavik.tastykhana.net.requests.GetCustomerAddressesRequest;
import com.taltavik.tastykhana.utils.TranslationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The customer's addresses. Opened from checkout with the addresses, the current one and the
 * vendor: a tap on an address the vendor delivers to returns it as "selected_address". Opened
 * from the account without arguments: the addresses are loaded, a tap opens one in the address
 * form to edit, and a long tap deletes one.
 */
public class AddressBookListFragment extends ActionBarFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {

    /**
     * Intent extra that holds the chosen address in the result.
     */
    public static final String RESULT_SELECTED_ADDRESS = "selected_address";

    private static final String ARGUMENT_ADDRESSES = "addresses";
    private static final String ARGUMENT_CURRENT_ADDRESS = "current_address";
    private static final String ARGUMENT_VENDOR_NAME = "vendor_name";
    private static final String ARGUMENT_VENDOR_ID = "vendor_id";

    /**
     * A null value means not loaded yet, and onStart then requests the list.
     */
    private ArrayList<Address> mAddresses;
    private Address mSelectedAddress;
    private String mVendorName;
    /**
     * Stays 0 when no vendor id was given, which selects account mode.
     */
    private int mVendorId;
    private AddressBookAdapter mAdapter;
    private ListView mListView;
    private View mEditLayout;
    private AddressFormView mAddressFieldsView;
    /**
     * Set by a tap in account mode; the save button edits this address.
     */
    private Address mEditedAddress;

    /**
     * Builds the bundle that a caller passes either as fragment arguments or as intent extras,
     * since onCreate accepts both.
     */
    public static Bundle getArguments(ArrayList<Address> addresses, Address selected, String vendorName, int vendorId) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARGUMENT_ADDRESSES, addresses);
        args.putParcelable(ARGUMENT_CURRENT_ADDRESS, selected);
        args.putString(ARGUMENT_VENDOR_NAME, vendorName);
        args.putInt(ARGUMENT_VENDOR_ID, vendorId);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity may hand its intent extras over as arguments or leave them in the
        // intent.
        Bundle args = getArguments() != null ? getArguments() : getActivity().getIntent().getExtras();
        if (args != null) {
            mAddresses = args.getParcelableArrayList(ARGUMENT_ADDRESSES);
            mSelectedAddress = args.getParcelable(ARGUMENT_CURRENT_ADDRESS);
            mVendorName = args.getString(ARGUMENT_VENDOR_NAME);
            // Defaults to 0 when the key is absent, which means account mode.
            mVendorId = args.getInt(ARGUMENT_VENDOR_ID);
        }
        if (savedInstanceState != null) {
            // The saved list replaces the one from the arguments, so edits and deletions outlast
            // recreation; it is null if nothing was loaded yet.
            mAddresses = savedInstanceState.getParcelableArrayList(ARGUMENT_ADDRESSES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address_book, container, false);
        mListView = (ListView) view.findViewById(R.id.listViewAddresses);
        mListView.setEmptyView(view.findViewById(R.id.textViewNoAddresses));
        // The adapter gets the mode and the vendor name.
        mAdapter = new AddressBookAdapter(isSelectionMode(), mVendorName);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mEditLayout = view.findViewById(R.id.editAddressLayout);
        mAddressFieldsView = (AddressFormView) view.findViewById(R.id.additionalAddressForm);
        view.findViewById(R.id.buttonSaveChanges).setOnClickListener(this);
        if (isSelectionMode()) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            // Deleting by long tap is only wired up in account mode.
            mListView.setOnItemLongClickListener(this);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mAddresses == null) {
            // The same request is used for the reload after an edit; the answer arrives in
            // mAddressesListener.
            startLocalRequest(new GetCustomerAddressesRequest(mVendorId, this, mAddressesListener));
        } else {
            showAddresses();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a late network answer makes showAddresses do nothing.
        mListView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(ARGUMENT_ADDRESSES, mAddresses);
    }

    /**
     * Checkout passes the vendor the address has to be delivered by.
     */
    private boolean isSelectionMode() {
        return mVendorId > 0;
    }

    /**
     * The adapter wants the delivered addresses first, so it can put its header before the
     * others.
     */
    private void showAddresses() {
        // Answers can arrive before the view exists or after it is gone, so both must be set.
        if (mAdapter != null && mListView != null) {
            // Sorting a copy leaves mAddresses in the order it was received or saved in.
            ArrayList<Address> addresses = new ArrayList<>();
            if (mAddresses != null) {
                addresses.addAll(mAddresses);
                Collections.sort(addresses);
            }
            mAdapter.setAddresses(addresses);
            if (isSelectionMode() && mSelectedAddress != null) {
                // A negative position means the current address is not in the list, and then
                // nothing is checked.
                int position = mAdapter.getItemPosition(mSelectedAddress);
                if (position >= 0) {
                    mListView.setItemChecked(position, true);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Address address = mAdapter.getItem(position);
        Activity activity = getActivity();
        // In account mode, the tapped address fills the form, which then replaces the list.
        if (address != null && !isSelectionMode()) {
            mEditedAddress = address;
            mAddressFieldsView.setValues(new TreeMap<>(address.getFieldsAsMap()));
            showEditForm(true);
        } else if (address != null && activity != null) {
            Intent data = new Intent();
            data.putExtra(RESULT_SELECTED_ADDRESS, address);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Address address = mAdapter.getItem(position);
        if (address != null && getActivity() != null) {
            Context context = getActivity();
            TranslationUtils translations = TranslationUtils.getInstance();
            new AlertDialog.Builder(context)
                    .setMessage(translations.loadString(context, null, null, R.string.NEXTGEN_DELETE_ADDRESS_QUESTION,
                            address.toString()))
                    .setPositiveButton(translations.loadString(context, null, null, R.string.NEXTGEN_DELETE),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The request starts only after confirmation; the listener
                                    // removes that same address when it succeeds.
                                    startLocalRequest(new DeleteUserAddress(address.getId(), AddressBookListFragment.this,
                                            new DeleteAddressListener(address)));
                                }
                            })
                    .setNegativeButton(translations.loadString(context, null, null, R.string.NEXTGEN_CANCEL), null)
                    .show();
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    /**
     * The form and the list are never shown together.
     */
    private void showEditForm(boolean show) {
        mEditLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        mListView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Nothing is sent while the form fails validation; mEditedAddress was set by the tap that
        // opened the form.
        if (BaseAccountView.validateInputs(mAddressFieldsView)) {
            startLocalRequest(new EditUserAddress(mEditedAddress.getId(), new JSONObject(mAddressFieldsView.getParams(null)),
                    this, mEditAddressListener).withLoadingForced());
        }
    }

    private VolleyListener<Address> mEditAddressListener = new VolleyListener<Address>() {
        @Override
        public void onResponse(Address response) {
            // The answer has no field map to edit again from, so the list is loaded anew.
            showEditForm(false);
            // The form is hidden first, and the list reappears once the new addresses are shown.
            startLocalRequest(new GetCustomerAddressesRequest(mVendorId, AddressBookListFragment.this, mAddressesListener));
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    private VolleyListener<ArrayList<Address>> mAddressesListener = new VolleyListener<ArrayList<Address>>() {
        @Override
        public void onResponse(ArrayList<Address> response) {
            // A null answer becomes an empty list, so mAddresses counts as loaded and onStart does
            // not request it again.
            mAddresses = response != null ? response : new ArrayList<Address>();
            showAddresses();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    private class DeleteAddressListener implements VolleyListener<Void> {
        private final Address mAddress;

        DeleteAddressListener(Address address) {
            mAddress = address;
        }

        @Override
        public void onResponse(Void response) {
            if (mAddresses != null) {
                // Removes the first element equal to the deleted address, then redraws.
                mAddresses.remove(mAddress);
            }
            showAddresses();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }

    @Override
    public String getTitle(Context context) {
        // Title text for the action bar, looked up through TranslationUtils.
        return TranslationUtils.getInstance().loadString(context, null, mTitleListener, R.string.NEXTGEN_ADDRESS_BOOK);
    }

    @Override
    protected String getScreenName() {
        return "Address Book Screen";
    }
}
