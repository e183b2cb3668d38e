/*
 * Fetches the customer's stored recurring credit cards as an ArrayList<RecurringCreditCard> with a
 * body-less GET, and the base JsonRequest parses them from the TypeToken type. hasToBeLoggedIn
 * returns true, and the loading message is the cards string.
 */
package com.taltavik.tastykhana.net.requests;

import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.payment.RecurringCreditCard;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.util.ArrayList;

public class GetCustomerCreditCardsRequest extends JsonRequest<ArrayList<RecurringCreditCard>> {
	/**
	 * Unlike the other requests, this constructor takes the result listener before the loading
	 * listener, and copy() keeps that order.
	 */
	public GetCustomerCreditCardsRequest(VolleyListener<ArrayList<RecurringCreditCard>> listener, Listeners.FPLoadingListener loadingListener) {
		super(Method.GET, APIUrls.getCustomerGetCreditCardsUrl(), null, listener, loadingListener, new TypeToken<ArrayList<RecurringCreditCard>>() {}.getType());
	}
	@Override
	protected boolean hasToBeLoggedIn() {
		return true;
	}
	@Override
	protected JsonRequest<ArrayList<RecurringCreditCard>> copy() {
		return new GetCustomerCreditCardsRequest(mVolleyListener, mLoadingListener);
	}
	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_LOADING_CARDS;
	}
}
