/*
 * Serves as the base for checkout pages that report to the parent fragment through
 * NewBasketGenericFragmentListener. It binds that listener on attach and drops it on detach. It
 * supplies default hooks: the page is valid, the next button is not handled locally, and the next
 * arrow is shown. It also saves the vertical scroll of the view named by getScrollViewId and
 * restores it when view state is restored.
 */
package com.taltavik.tastykhana.fragments.checkout;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.FoodpandaFragment;
import com.taltavik.tastykhana.data.models.checkout.GuestUser;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCartResponse3;
import com.taltavik.tastykhana.data.models.checkout.VoucherState;

public abstract class NewBasketGenericFragment extends FoodpandaFragment {

	protected NewBasketGenericFragmentListener mBasketListener;

	abstract int getPageTitle();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The parent fragment must implement the listener, or the cast throws ClassCastException;
		// with no parent the listener is null.
		mBasketListener = (NewBasketGenericFragmentListener) this.getParentFragment();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Cleared so callbacks arriving after detach find null, which subclasses check before use.
		mBasketListener = null;
	}

	boolean isValid() {
		return true;
	}

	boolean handleNextButtonLocally() {
		return false;
	}

	boolean shouldShowNextArrow() {
		return true;
	}

	private static final String BUNDLE_SCROLLED = "scrolled";

	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Assumes the view exists at this point; the scroll is posted so it runs after the current
		// layout work has finished.
		final View view = getView().findViewById(getScrollViewId());
		// Nothing is restored on first creation or when the id is not a ScrollView; a missing
		// saved key yields scroll 0.
		if (view instanceof ScrollView && savedInstanceState != null) {
			view.post(new Runnable() {
				@Override
				public void run() {
					((ScrollView) view).scrollTo(0, savedInstanceState.getInt(BUNDLE_SCROLLED));
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Skipped when the view is already gone, so no scroll value is saved.
		if (getView() != null) {
			View view = getView().findViewById(getScrollViewId());
			if (view instanceof ScrollView) {
				outState.putInt(BUNDLE_SCROLLED, ((ScrollView) view).getScrollY());
			}
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Subclasses override this to point save and restore at a different scroll view.
	 */
	protected int getScrollViewId() {
		return R.id.scrollView;
	}

	public interface NewBasketGenericFragmentListener {
		public boolean onPaymentTypeChanged(String type);

		public boolean onVoucherUpdated(String voucher);

		public boolean updateCartCost();

		public void setNextButtonText(int textResource, boolean enabled, int errorCount);

		public void setIndicatorVisibility(boolean visible);

		public void onAddressReadyForCheckout(GuestUser user);

		public void goToLogin(String email, boolean facebook);

		public void checkoutErrorOnScreen(int errorType);

		public void checkoutErrorResolvedOnScreen(int errorType);

		public VoucherState getVoucherState();

		public ShoppingCartResponse3 getLatestBasketResponse();

		public VolleyError getLatestBasketError();

		public void checkGroupOrders();
	}
}
