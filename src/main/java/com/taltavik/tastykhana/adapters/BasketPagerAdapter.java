/*
 * Supplies the four checkout steps (cart, delivery method, user data, payment) as pages of a
 * ViewPager. FragmentStatePagerAdapter calls getItem whenever the fragment for a page has to be
 * created.
 */
package com.taltavik.tastykhana.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.taltavik.tastykhana.fragments.checkout.BasketUserFragment;
import com.taltavik.tastykhana.fragments.checkout.DeliveryMethodsFragment;
import com.taltavik.tastykhana.fragments.checkout.NewBasketGenericFragment;
import com.taltavik.tastykhana.fragments.checkout.PaymentSelectionFragment;
import com.taltavik.tastykhana.fragments.checkout.ShoppingCartDataFragment;

public class BasketPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Page indexes read by getItem; they must stay within 0 to getCount() - 1.
	 */
	public static final int SHOPPING_CART_FRAGMENT_POSITION = 0;
	public static final int DELIVERY_METHODS_FRAGMENT_POSITION = 1;
	public static final int USER_DATA_FRAGMENT_POSITION = 2;
	public static final int PAYMENT_SELECTION_FRAGMENT_POSITION = 3;

	public BasketPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public Fragment getItem(int position) {
		// Each call builds a new fragment, except for payment, which comes from
		// PaymentSelectionFragment.getInstance(); any other position returns null.
		NewBasketGenericFragment fragment = null;
		switch (position) {
		case SHOPPING_CART_FRAGMENT_POSITION:
			fragment = new ShoppingCartDataFragment();
			break;
		case DELIVERY_METHODS_FRAGMENT_POSITION:
			fragment = new DeliveryMethodsFragment();
			break;
		case USER_DATA_FRAGMENT_POSITION:
			fragment = new BasketUserFragment();
			break;
		case PAYMENT_SELECTION_FRAGMENT_POSITION:
			fragment = PaymentSelectionFragment.getInstance();
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Must equal the number of position constants handled in getItem.
		return 4;
	}
}
