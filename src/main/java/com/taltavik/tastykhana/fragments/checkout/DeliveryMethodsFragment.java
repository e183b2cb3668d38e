/*
 * Lets the user choose delivery or pickup for the shopping cart's current vendor. On creation it
 * shows each option the vendor's metadata allows, with its time and the delivery fee, and
 * pre-checks the cart's current type. Each later change is written back to the ShoppingCart
 * singleton, and the listener is then asked to recompute the cart cost.
 */
package com.taltavik.tastykhana.fragments.checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.views.CheckableLinearLayout;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.RadioLinearLayout;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.vendors.Vendor;

import java.text.NumberFormat;

/**
 * Checkout step that lets the user choose between delivery and pickup for the current vendor.
 */

public class DeliveryMethodsFragment extends NewBasketGenericFragment implements RadioLinearLayout.OnCheckedChangeListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.delivery_method_fragment_layout, container, false);

		// Filled in before this fragment is registered as the group's listener, so the initial
		// setChecked does not reach onCheckedChanged here.
		updateDeliveryTypesView(view);

		RadioLinearLayout layout = (RadioLinearLayout) view.findViewById(R.id.deliveryTypesLayout);
		layout.setOnCheckedChangeListener(this);

		return view;
	}

	@Override
	protected String getScreenName() {
		return null;
	}

	/**
	 * With no cart or no vendor nothing is set, and the views keep their layout defaults.
	 */
	private void updateDeliveryTypesView(View view) {
		Vendor vendor = null;
		if (ShoppingCart.getInstance() != null) {
			vendor = ShoppingCart.getInstance().getCurrentVendor();
		}

		if (vendor != null) {

			CheckableLinearLayout deliverView = (CheckableLinearLayout) view.findViewById(R.id.deliverView);
			deliverView.setHasRadioBehaviour(true);

			CheckableLinearLayout pickupView = (CheckableLinearLayout) view.findViewById(R.id.pickupView);
			pickupView.setHasRadioBehaviour(true);

			// Uses a locale-dependent number format, so 45 minutes prints as "45", and a large
			// value may gain grouping separators.
			NumberFormat format = NumberFormat.getNumberInstance();

			if (vendor.getMetaData().isDeliveryAvailable()) {
				deliverView.setVisibility(View.VISIBLE);
				FoodPandaTextView deliverText = (FoodPandaTextView) view.findViewById(R.id.deliveryTime);
				deliverText.setCustomText(R.string.NEXTGEN_IN_X_MINUTES, format.format(vendor.getMinDeliveryTime()));

				FoodPandaTextView deliverCostText = (FoodPandaTextView) view.findViewById(R.id.deliverCost);

				// A fee of 0 or less shows the "free" text instead of an amount.
				if (vendor.getMinDeliveryFee() > 0) {
					deliverCostText.setText(vendor.getDeliveryFeeFormatted());
				} else {
					deliverCostText.setCustomText(R.string.NEXTGEN_FREE);
				}

			} else {
				deliverView.setVisibility(View.GONE);
			}

			if (vendor.getMetaData().isPickupAvailable()) {
				pickupView.setVisibility(View.VISIBLE);
				FoodPandaTextView pickupText = (FoodPandaTextView) view.findViewById(R.id.pickupTime);
				pickupText.setCustomText(R.string.NEXTGEN_READY_IN_X_MINUTES, format.format(vendor.getMinPickupTime()));
			} else {
				pickupView.setVisibility(View.GONE);
			}

			// Any type other than "pickup", including null, checks the delivery option, whether or
			// not it is visible.
			if ("pickup".equals(ShoppingCart.getInstance().getDeliveryType())) {
				pickupView.setChecked(true);
			} else {
				deliverView.setChecked(true);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioLinearLayout group, int checkedId) {
		// Ids other than the two options leave the cart unchanged.
		if (checkedId == R.id.deliverView && ShoppingCart.getInstance() != null) {
			ShoppingCart.getInstance().setDeliveryDelivering();
		} else if (checkedId == R.id.pickupView && ShoppingCart.getInstance() != null) {
			ShoppingCart.getInstance().setDeliveryPickup();
		}

		// Cost is recomputed whenever a listener exists, even if the cart update was skipped.
		if (mBasketListener != null)
			mBasketListener.updateCartCost();
	}

	@Override
	int getPageTitle() {
		return R.string.NEXTGEN_PROVIDE_USER_DATA;
	}

	public static final String SCREEN_NAME = "Delivery Method Screen";
}
