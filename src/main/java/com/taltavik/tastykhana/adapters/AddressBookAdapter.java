/*
 * Shows saved addresses in a list: addresses that can get delivery are selectable, and the others
 * are greyed out below a header naming the vendor. setAddresses rebuilds the backing list and puts
 * a single null entry before the first address without delivery; that null becomes the header row.
 * getItemViewType puts each position into one of three row types. isEnabled, getView and the
 * ListView's view recycling all read that type, so only normal rows can be clicked.
 */
package com.taltavik.tastykhana.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.views.FPRadioButton;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.Address;

import java.util.ArrayList;

public class AddressBookAdapter extends BaseAdapter {

	private static final int VIEW_TYPE_NORMAL = 0;
	private static final int VIEW_TYPE_DISABLED = 1;
	private static final int VIEW_TYPE_CLOSED_HEADER = 2;

	/**
	 * Rows in display order, possibly including one null header entry, so getItem can return null.
	 */
	private ArrayList<Address> mAddresses = new ArrayList<Address>();
	/**
	 * When false, every address row hides its radio button with GONE.
	 */
	private boolean mHasRadioSelector;
	private String mVendorTitle;

	public AddressBookAdapter(boolean hasRadioButton, String vendorTitle) {
		this.mHasRadioSelector = hasRadioButton;
		this.mVendorTitle = vendorTitle;
	}

	@Override
	public int getCount() {
		return mAddresses != null ? mAddresses.size() : 0;
	}

	@Override
	public Address getItem(int position) {
		return mAddresses.get(position);
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == VIEW_TYPE_NORMAL;
	}

	@Override
	public long getItemId(int position) {
		// Header rows and out-of-range positions get id 0.
		if (mAddresses != null && mAddresses.size() > position) {
			Address address = mAddresses.get(position);
			if (address != null) {
				return address.getId();
			}
		}
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		Address address = getItem(position);
		// A null entry is the header; otherwise delivery availability picks the normal or the
		// disabled row.
		return address == null ? VIEW_TYPE_CLOSED_HEADER : address
				.isDeliveryAvailable() ? VIEW_TYPE_NORMAL : VIEW_TYPE_DISABLED;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three VIEW_TYPE constants so that a recycled view is only handed back for
		// a row of the same type.
		return 3;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		int type = getItemViewType(position);
		if (type == VIEW_TYPE_DISABLED || type == VIEW_TYPE_NORMAL) {
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.adapter_address_book, parent,
						false);

				holder = new ViewHolder();
				holder.textViewAddress = (FoodPandaTextView) view
						.findViewById(R.id.textViewAddress);
				holder.radioButtonSelected = (FPRadioButton) view
						.findViewById(R.id.radioButtonSelected);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			LinearLayout cell = ((LinearLayout) view.findViewById(R.id.cellAddress));
			// Position 0 gets the first-row background; every later row, including one just after
			// the header, gets the not-first background.
			if (position > 0) {
				cell.setBackgroundResource(R.drawable.button_white_bkg_selector_not_first);
			} else {
				cell.setBackgroundResource(R.drawable.button_white_bkg_selector_first);
			}

			Address address = getItem(position);
			
			// Set on every bind, since a recycled row keeps whatever visibility it had before.
			if (mHasRadioSelector) {
				holder.radioButtonSelected.setVisibility(View.VISIBLE);
			} else {
				holder.radioButtonSelected.setVisibility(View.GONE);
			}

			holder.textViewAddress
					.setText(address.getFormattedAddress() != null ? address
							.getFormattedAddress() : "");
			
			// isEnabled already refuses clicks on disabled rows; this sets the row view's own
			// enabled state to match.
			if (address.isDeliveryAvailable()) {
				view.setEnabled(true);
			} else {
				view.setEnabled(false);
			}
		} else {
			// The header layout's root is itself the text view, and its vendor text is set on
			// every bind, even when the view is recycled.
			if (view == null) {
				view = inflater.inflate(
						R.layout.addresses_list_invalid_addresses_header,
						parent, false);
			}
			((FoodPandaTextView) view).setCustomText(
					R.string.NEXTGEN_VENDOR_DOESNT_DELIVER_ADDRESSES,
					this.mVendorTitle);
		}
		return view;
	}

	private void updateAddresses(ArrayList<Address> addresses) {
		if (addresses != null) {
			// Only the first address without delivery gets the header before it, so [A ok, B none,
			// C none] becomes [A, null, B, C] with the header at position 1. Addresses keep their
			// input order, and null inputs are dropped.
			boolean closedAddressAdded = false;
			for (Address address : addresses) {
				if (address != null) {
					// a null entry marks the header above the addresses without delivery
					if (!closedAddressAdded && !address.isDeliveryAvailable()) {
						mAddresses.add(null);
						closedAddressAdded = true;
					}
					mAddresses.add(address);
				}
			}
		}
		// Notifies even when addresses is null, so setAddresses(null) shows an empty list.
		notifyDataSetChanged();
	}

	public void setAddresses(ArrayList<Address> addresses) {
		mAddresses.clear();
		updateAddresses(addresses);
	}

	public int getItemPosition(Address address) {
		// The index already counts the null header entry; an address not in the list gives -1.
		return mAddresses.indexOf(address);
	}

	private class ViewHolder {
		FoodPandaTextView textViewAddress;
		FPRadioButton radioButtonSelected;
	}
}
