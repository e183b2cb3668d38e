/*
 * Runs the checkout payment step. It builds one selectable row for each payment type of the
 * current vendor in the shared ShoppingCart, takes a voucher code and a "change for" cash amount,
 * and writes these choices back into the cart. Voucher codes go to mBasketListener through
 * onVoucherUpdated or onPaymentTypeChanged, and the results arrive as BasketCalculatedEvent
 * through EventBus. EventBus is registered in onCreateView and unregistered in onDestroyView. The
 * listener's VoucherState sets the success or error styling of the voucher field, and isValid
 * decides whether the user may leave the step.
 */
package com.taltavik.tastykhana.fragments.checkout;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.analytics.AdjustTrackingManager;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.callbacks.PushVoucherDeletedEvent;
import com.taltavik.tastykhana.callbacks.basket.BasketCalculatedEvent;
import com.taltavik.tastykhana.custom.images.FPImageView;
import com.taltavik.tastykhana.custom.views.CheckableLinearLayout;
import com.taltavik.tastykhana.custom.views.CustomProgressBar;
import com.taltavik.tastykhana.custom.views.FPRadioButton;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.RadioLinearLayout;
import com.taltavik.tastykhana.data.models.PaymentType;
import com.taltavik.tastykhana.data.models.PushVoucher;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCartResponse3;
import com.taltavik.tastykhana.data.models.checkout.VoucherState;
import com.taltavik.tastykhana.data.models.checkout.VoucherState.VoucherType;
import com.taltavik.tastykhana.data.prefs.VoucherSharedPrefsData;
import com.taltavik.tastykhana.fragments.vouchers.VouchersAvailableFragment;
import com.taltavik.tastykhana.utils.Utils;

import de.greenrobot.event.EventBus;

public class PaymentSelectionFragment extends NewBasketGenericFragment implements View.OnFocusChangeListener, View.OnClickListener,
		VouchersAvailableFragment.VoucherListener {

	public static final String SCREEN_NAME = "Payment Selection Screen";

	/**
	 * Holds the payment rows with separators between them; checking a row changes the cart's
	 * selected payment through mPaymentChangeListener.
	 */
	private RadioLinearLayout mPaymentGroup;
	private FoodPandaEditText mEditTextVoucherCode;
	private CustomProgressBar mProgressBarVoucher;
	/**
	 * Shows a formatted currency amount while unfocused and a plain number while focused; see
	 * updateChangeFor(boolean).
	 */
	private FoodPandaEditText mEditTextChangeFor;

	/**
	 * Takes no arguments because the fragment reads all of its state from the ShoppingCart
	 * singleton.
	 */
	public static PaymentSelectionFragment getInstance() {
		PaymentSelectionFragment fragment = new PaymentSelectionFragment();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_payment_selection, container, false);
		mPaymentGroup = (RadioLinearLayout) view.findViewById(R.id.paymentList);
		mPaymentGroup.setOnCheckedChangeListener(mPaymentChangeListener);

		mEditTextChangeFor = (FoodPandaEditText) view.findViewById(R.id.editTextChangeFor);
		// Focus is cleared before the focus listener is attached, so this call cannot trigger the
		// formatting logic.
		mEditTextChangeFor.clearFocus();
		mEditTextChangeFor.setOnFocusChangeListener(mChangeForFocusListener);
		mEditTextChangeFor.addTextChangedListener(mChangeForTextWatcher);

		mProgressBarVoucher = (CustomProgressBar) view.findViewById(R.id.progressBarVoucher);

		mEditTextVoucherCode = (FoodPandaEditText) view.findViewById(R.id.editTextVoucherCode);
		View voucherView = view.findViewById(R.id.voucherView);

		ShoppingCart shoppingCart = ShoppingCart.getInstance();
		if (shoppingCart != null && shoppingCart.getVoucher() != null) {
			// Restores a voucher already stored in the cart; onStart may submit it again.
			mEditTextVoucherCode.setText(shoppingCart.getVoucher().getCode());
		}

		mEditTextVoucherCode.setOnFocusChangeListener(this);
		mEditTextVoucherCode.clearFocus();
		mEditTextVoucherCode.setOnKeyListener(mVoucherKeyListener);

		// Replays the latest basket result directly, because the fragment is not yet registered on
		// EventBus and would otherwise miss a calculation that finished earlier. This lets the
		// voucher field and spinner reflect that calculation.
		onEvent(new BasketCalculatedEvent(mBasketListener.getLatestBasketResponse(), mBasketListener.getLatestBasketError()));

		if (shoppingCart != null && shoppingCart.getCurrentVendor() != null
				&& shoppingCart.getCurrentVendor().isVoucherEnabled()) {
			voucherView.setVisibility(View.VISIBLE);
		} else {
			voucherView.setVisibility(View.GONE);
		}
		// Must run before updateChangeForVisibility, because it may set the first payment type as
		// the default selection that the change field depends on.
		loadPaymentTypes();
		updateChangeForVisibility();
		updateYourVouchersArea(view);

		// The guard avoids registering twice if the view is recreated, which would make EventBus
		// fail.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		return view;
	}

	@Override
	public void onStart() {
		// Resubmits a non-empty voucher code when the basket reports no voucher, or reports an
		// error while the field still shows success styling. For example, a code restored from the
		// cart while the state is NO_VOUCHER is sent again.
		if (mBasketListener != null && mEditTextVoucherCode != null && (mBasketListener.getVoucherState().getType() == 
				VoucherType.NO_VOUCHER || ((mEditTextVoucherCode.isEditTextSuccess()
				&& mBasketListener.getVoucherState().getType() == VoucherType.ERROR)))
				&& !TextUtils.isEmpty(mEditTextVoucherCode.getText().toString())) {
			checkVoucherText();
		}
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ShoppingCart shoppingCart = ShoppingCart.getInstance();
		if (shoppingCart != null) {
			boolean hasNull = shoppingCart != null && shoppingCart.getCurrentVendor() != null ? false : true;
			if (hasNull) {
				loadPaymentTypes();
			}
		}

		// Without a cart there is nothing to pay for, so the hosting activity is closed.
		if (shoppingCart == null) {
			getActivity().finish();
		}
	}

	@Override
	protected String getScreenName() {
		return null;
	}

	/**
	 * Refreshes the stored-voucher button after a voucher is deleted, but only while the view
	 * exists.
	 */
	public void onEvent(PushVoucherDeletedEvent event) {
		if (getView() != null) {
			updateYourVouchersArea(getView());
		}
	}

	/**
	 * Rebuilds the rows from scratch and checks the one matching the cart's selection. Three types
	 * give five children: row, separator, row, separator, row. If no row matches, or the vendor
	 * has no types, the id passed to check stays -1.
	 */
	private void loadPaymentTypes() {
		ShoppingCart shoppingCart = ShoppingCart.getInstance();
		if (shoppingCart != null && shoppingCart.getCurrentVendor() != null && mPaymentGroup != null) {
			int checkedViewId = -1;
			if (shoppingCart.getCurrentVendor().getPaymentTypes() != null && shoppingCart.getCurrentVendor().getPaymentTypes().size() > 0) {
				if (shoppingCart.getSelectedPayment() == null) {
					shoppingCart.setSelectedPayment(shoppingCart.getCurrentVendor().getPaymentTypes().get(0));
				}
				mPaymentGroup.removeAllViews();
				int index = 0;
				for (PaymentType paymentType : shoppingCart.getCurrentVendor().getPaymentTypes()) {
					CheckableLinearLayout paymentItem = (CheckableLinearLayout) 
							LayoutInflater.from(getActivity()).inflate(R.layout.payment_checkout_item, mPaymentGroup, false);
					FPRadioButton titleView = (FPRadioButton) paymentItem.findViewById(R.id.paymentTitle);
					titleView.setText(paymentType.getName());
					// Every row is inflated from the same layout, so each title button receives a
					// fresh id and the row ids stay distinct.
					titleView.setId(Utils.generateLocalViewId(null));
					((FPImageView) paymentItem.findViewById(R.id.paymentImage)).forceLoadUrl(paymentType.getFilename());
					// The tag is how mPaymentChangeListener recovers the PaymentType from the
					// checked row.
					paymentItem.setTag(paymentType);
					int viewId = Utils.generateLocalViewId(null);
					paymentItem.setId(viewId);
					paymentItem.setHasRadioBehaviour(true);
					if (index > 0) {
						View seperatorView = LayoutInflater.from(getActivity()).inflate(R.layout.seperator_payment_view, mPaymentGroup, false);
						mPaymentGroup.addView(seperatorView);
					}
					mPaymentGroup.addView(paymentItem);

					if (paymentType.equals(shoppingCart.getSelectedPayment())) {
						checkedViewId = viewId;
					}
					index++;
				}
			}
			mPaymentGroup.check(checkedViewId);
		}
	}

	private void updateYourVouchersArea(View view) {
		FoodPandaTextView voucherButton = (FoodPandaTextView) view.findViewById(R.id.buttonVouchers);
		voucherButton.setOnClickListener(this);

		// The number of stored voucher codes is shown in the button text; a null or empty array
		// hides the button.
		String[] voucherCodes = VoucherSharedPrefsData.getVoucherCodes(null);

		if (voucherCodes == null || voucherCodes.length <= 0) {
			voucherButton.setVisibility(View.GONE);
		} else {
			voucherButton.setCustomText(R.string.NEXTGEN_AVAILABLE_VOUCHERS_PARAM, voucherCodes.length);
			voucherButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Parses typed text into the cart amount. "12.5" stores 12.5 and an empty string stores 0.0.
	 * Text that does not parse keeps the previous cart value, so display text that is not a plain
	 * number leaves the stored amount unchanged.
	 */
	private void updateChangeFor(String newChange) {
		ShoppingCart shoppingCart = ShoppingCart.getInstance();
		if (shoppingCart != null) {
			double changeFor = shoppingCart.getChangeFor();
			try {
				if (newChange.length() > 0) {
					changeFor = Double.parseDouble(newChange);
				} else {
					changeFor = 0.0;
				}
			} catch (NumberFormatException e) {
			}

			shoppingCart.setChangeFor(changeFor);
		}
	}

	/**
	 * Shows the change field only for payment types that need change, and fills it only when a
	 * positive amount is already stored.
	 */
	private void updateChangeForVisibility() {
		ShoppingCart shoppingCart = ShoppingCart.getInstance();
		if (shoppingCart != null && shoppingCart.getSelectedPayment() != null) {
			if (shoppingCart.getSelectedPayment().hasNeedForChange()) {
				if (shoppingCart.getChangeFor() > 0) {
					mEditTextChangeFor.setText(Utils.formatCurrency(shoppingCart.getChangeFor()));
				}
				mEditTextChangeFor.setVisibility(View.VISIBLE);
			} else {
				mEditTextChangeFor.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * When the field gains focus, it shows the raw editable number: 50.0 becomes "50" and 12.5
	 * stays "12.5". When focus is lost, the text is first stored in the cart and then shown again
	 * as currency if it is positive.
	 */
	private void updateChangeFor(boolean hasFocus) {
		ShoppingCart shoppingCart = ShoppingCart.getInstance();
		if (shoppingCart != null) {
			if (hasFocus) {
				double changeFor = shoppingCart.getChangeFor();
				String changeForText = "";
				if (changeFor > 0) {
					// Whole amounts are shown without a decimal part
					if ((long) changeFor == changeFor) {
						changeForText = (long) changeFor + "";
					} else {
						changeForText = changeFor + "";
					}
				}
				mEditTextChangeFor.setText(changeForText);
			} else {
				updateChangeFor(mEditTextChangeFor.getText().toString());

				if (shoppingCart.getChangeFor() > 0.0) {
					mEditTextChangeFor.setText(Utils.formatCurrency(shoppingCart.getChangeFor()));
				}
			}
		}
	}

	/**
	 * Puts the chosen voucher code into the field and runs the same path as the field losing
	 * focus, which submits the code.
	 */
	@Override
	public void onItemSelected(PushVoucher pushVoucher) {
		if (mEditTextVoucherCode != null && pushVoucher != null) {
			mEditTextVoucherCode.setText(pushVoucher.code);
			onFocusChange(mEditTextVoucherCode, false);
		}
	}

	/**
	 * Reacts only to the release of an editor-action key, so the code is submitted once per press
	 * and the event is consumed.
	 */
	private View.OnKeyListener mVoucherKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean keyConsumed = false;

			if ((event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0 && event.getAction() == KeyEvent.ACTION_UP) {
				checkVoucherText();
				Utils.hideKeyboard(getActivity(), mEditTextVoucherCode);

				keyConsumed = true;
			}

			return keyConsumed;
		}
	};

	/**
	 * Sends the current text, possibly empty, to the basket listener. A true result is treated as
	 * a started calculation: the spinner is shown and, for a non-empty code, tracking is recorded.
	 * The field styling is refreshed in either case.
	 */
	private void checkVoucherText() {
		String voucherCode = mEditTextVoucherCode.getText().toString();
		if (mBasketListener != null) {
			if (mBasketListener.onVoucherUpdated(voucherCode)) {
				onBasketCalculateStartedWithVoucher();
				if (!TextUtils.isEmpty(voucherCode)) {
					AdjustTrackingManager.voucherCheckout(voucherCode);
					GTMUtils.xOVoucherEntered(voucherCode);
				}
			}
			updateEditTextStatus();
		}
	}

	/**
	 * Registered only on the voucher field; losing focus submits its text.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			checkVoucherText();
		}

	}

	/**
	 * The spinner appears only for a non-empty code; every BasketCalculatedEvent hides it again.
	 */
	private void onBasketCalculateStartedWithVoucher() {
		if (mEditTextVoucherCode != null) {
			String voucherCode = mEditTextVoucherCode.getText().toString();
			if (voucherCode.length() > 0) {
				mProgressBarVoucher.setVisibility(View.VISIBLE);
			} else {
				mProgressBarVoucher.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only the stored-vouchers button is handled. The current code is passed to the dialog, which
	 * is shown in the child fragment manager.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonVouchers:
			VouchersAvailableFragment fragment = VouchersAvailableFragment.getInstance(mEditTextVoucherCode.getText().toString(),
					true);
			showDialogFragment(fragment, null, getChildFragmentManager());
			break;
		}
	}

	/**
	 * Reapplies the voucher styling after the framework restores the field's text.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		updateEditTextStatus();
	}

	/**
	 * Only ERROR and SUCCESS change the styling; other states leave the field as it is.
	 */
	private void updateEditTextStatus() {
		if (mBasketListener != null) {
			VoucherState voucherState = mBasketListener.getVoucherState();

			if (voucherState.getType() == VoucherType.ERROR) {
				mEditTextVoucherCode.setCustomError(voucherState.getMessage());
			} else if (voucherState.getType() == VoucherType.SUCCESS) {
				mEditTextVoucherCode.onSuccessUpdate(voucherState.getMessage());
			}
		}
	}

	/**
	 * With no error, a voucher in the response marks the field as successful. With an error, the
	 * listener's state is shown first, and response vouchers are still applied unless that state
	 * is ERROR. In every case the spinner is hidden.
	 */
	public void onEvent(BasketCalculatedEvent event) {
		ShoppingCartResponse3 shoppingCart = null;
		if (event != null) {
			shoppingCart = event.response;
		}

		if (event.error == null) {
			voucherCheck(shoppingCart);
		} else {
			updateEditTextStatus();
			if (mBasketListener != null) {
				VoucherState voucherState = mBasketListener.getVoucherState();
				if (voucherState.getType() != VoucherType.ERROR) {
					voucherCheck(shoppingCart);
				}
			}
		}

		mProgressBarVoucher.setVisibility(View.GONE);
	}

	/**
	 * Uses the first voucher in the response, plus a trailing space, as the success text, and
	 * records an acceptance each time.
	 */
	private void voucherCheck(ShoppingCartResponse3 shoppingCart) {
		if (shoppingCart != null) {
			if (shoppingCart.getVouchers() != null && !shoppingCart.getVouchers().isEmpty()) {
				mEditTextVoucherCode.onSuccessUpdate(shoppingCart.getVouchers().get(0).toString() + " ");
				AdjustTrackingManager.voucherAccepted();
			}
		}
	}

	/**
	 * Choosing the already selected type does nothing, so the initial check made by
	 * loadPaymentTypes does not start a recalculation. A new type updates the change field,
	 * resends a non-empty voucher through onPaymentTypeChanged, and switches the next-button label
	 * for online payment.
	 */
	private RadioLinearLayout.OnCheckedChangeListener mPaymentChangeListener = new RadioLinearLayout.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioLinearLayout group, int checkedId) {
			ShoppingCart shoppingCart = ShoppingCart.getInstance();
			if (shoppingCart != null) {
				View view = group.findViewById(checkedId); 
				PaymentType paymentType = (PaymentType) view.getTag();
				if (paymentType != null && !paymentType.equals(shoppingCart.getSelectedPayment())) {
					shoppingCart.setSelectedPayment(paymentType);
					updateChangeForVisibility();
					if (!TextUtils.isEmpty(mEditTextVoucherCode.getText().toString())) {
						if (mBasketListener != null && mBasketListener.onPaymentTypeChanged(mEditTextVoucherCode.getText().toString())) {
							onBasketCalculateStartedWithVoucher();
						}
					}
					if (mBasketListener != null) {
						mBasketListener.setNextButtonText(shoppingCart.getSelectedPayment().isOnlinePayment() 
								? R.string.NEXTGEN_BUY_ONLINE_PAYMENT : R.string.NEXTGEN_BUY, true, 3);
					}
				}
			}
		}
	};

	/**
	 * The title follows the same online-payment rule as the next-button label.
	 */
	@Override
	int getPageTitle() {
		ShoppingCart shoppingCart = ShoppingCart.getInstance();
		return shoppingCart != null && shoppingCart.getSelectedPayment() != null && shoppingCart.getSelectedPayment().isOnlinePayment() ? 
				R.string.NEXTGEN_BUY_ONLINE_PAYMENT : R.string.NEXTGEN_BUY;
	}

	private View.OnFocusChangeListener mChangeForFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			updateChangeFor(hasFocus);
		}
	};
	
	/**
	 * Commits a focused edit first, so the cart holds the typed amount before the check runs. The
	 * field is valid when it has text or when change is not required. Otherwise it shows an error
	 * and takes focus. The result is false when there is no cart or no selected payment.
	 */
	private boolean isChangeFieldValid() {
		boolean valid = false;
		ShoppingCart shoppingCart = ShoppingCart.getInstance();
		if (shoppingCart != null && shoppingCart.getSelectedPayment() != null && mEditTextChangeFor != null) {
			if (mEditTextChangeFor.hasFocus()) {
				mEditTextChangeFor.clearFocus();
				updateChangeFor(false);
			}
			if (mEditTextChangeFor.length() > 0 || !shoppingCart.getSelectedPayment().isNeedForChangeRequired()) {
				valid = true;
			} else {
				valid = false;
			}
			if (!valid) {
				mEditTextChangeFor.setCustomError(R.string.NEXTGEN_CHANGE_AMOUNT_MISSING);
				mEditTextChangeFor.requestFocus();
			}
		}
		return valid;
	}
	
	/**
	 * The voucher text must match the cart's voucher. With no cart voucher and field "ABC", the
	 * check fails with a toast. With cart "ABC" and field "ABD", it also fails. Only after the
	 * voucher passes is the change field checked. The result is true when there is no cart or no
	 * view.
	 */
	@Override
	boolean isValid() {
		boolean valid = true;
		ShoppingCart shoppingCart = ShoppingCart.getInstance();
		if (shoppingCart != null && mEditTextVoucherCode != null) {
			if ((shoppingCart.getVoucher() == null && mEditTextVoucherCode.length() > 0) || (shoppingCart.getVoucher() != null
					&& !mEditTextVoucherCode.getText().toString().equals(shoppingCart.getVoucher().getCode()))) {
				valid = false;
				Utils.showToast(getActivity(), R.string.NEXTGEN_INVALID_VOUCHER_CHECKOUT);
			} else {
				valid = isChangeFieldValid();
			}
		}
		
		return valid;
	}
	
	/**
	 * Keeps the cart amount in step with every edit, including text set by this class, so the
	 * value is current even before focus is lost.
	 */
	private TextWatcher mChangeForTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateChangeFor(s.toString());
		}
	};
}
