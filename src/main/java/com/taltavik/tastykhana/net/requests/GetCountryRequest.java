/*
 * Fetches the app configuration for a country. If that country is still the one saved in
 * preferences, it applies the configuration: it stores it in ConfigurationStore, sets the Facebook
 * SDK application id and may open the closed dialog. start() throttles repeat requests through
 * static fields shared by every instance: with the delay flag set, a request for the same country
 * within five minutes of the last one sent is not sent. A static next-screen flag lets a skipped
 * request still show the closed dialog once.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.facebook.Settings;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.configuration.ApiConfiguration;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

public class GetCountryRequest extends JsonRequest<ApiConfiguration> {
	private String mCountryCode;
	private boolean mUseDelay = false;
	private boolean showClosed = false;
	/**
	 * 1000 ms × 60 × 5 = 300000 ms, which is five minutes.
	 */
	private static final long TIME_BETWEEN_REQUESTS = 1000 * 60 * 5; // in milliseconds

	public GetCountryRequest(Listeners.FPLoadingListener loadingListener, VolleyListener<ApiConfiguration> listener, boolean useDelay, String countryCode) {
		super(Method.GET, APIUrls.getCountryConfigurationUrl(), null, listener, loadingListener, new TypeToken<ApiConfiguration>() {}.getType());
		mUseDelay  = useDelay;
		mCountryCode  = countryCode;
	}

	public GetCountryRequest(Listeners.FPLoadingListener loadingListener, boolean useDelay, String countryCode) {
		// Builds the request with a null result listener; the configuration still takes effect
		// through the side effects in parseResponse.
		this(loadingListener, null, useDelay, countryCode);
	}

	@Override
	protected JsonRequest<ApiConfiguration> copy() {
		return new GetCountryRequest(mLoadingListener,mVolleyListener, mUseDelay, mCountryCode);
	}

	/**
	 * This instance flag is read after a successful parse and when start() skips the request; the
	 * method returns this so calls can be chained.
	 */
	public JsonRequest<ApiConfiguration> setShowClosed(boolean showDialog) {
		this.showClosed = showDialog;
		return this;
	}

	/**
	 * These fields are static, so the throttle window, last country and next-screen flag are
	 * shared by every GetCountryRequest in the process rather than kept per request.
	 */
	private static long sLastRequestTimeStamp = 0;
	private static String sLastCountryCode = "";
	private static boolean sShouldShowOnNextScreen = false;

	/**
	 * Sets the shared static flag, not a field of this instance, so it affects whichever
	 * GetCountryRequest next has its start() skipped.
	 */
	public JsonRequest<ApiConfiguration> setShowClosedOnNextScreen(boolean flag) {
		sShouldShowOnNextScreen = flag;
		return this;
	}

	@Override
	protected Response<ApiConfiguration> parseResponse(NetworkResponse response) {
		Response<ApiConfiguration> parsedResponse = super.parseResponse(response);
		if(parsedResponse != null && parsedResponse.result != null) {
			// Compares against the country saved now, not at construction, so a reply for a
			// country the user has since switched away from is returned but not applied.
			// mCountryCode must be non-null at this point.
			if(mCountryCode.equalsIgnoreCase(SharedPreferencesData.getCountryCode())) {

				if(ConfigurationStore.getConfiguration() != null)
					ConfigurationStore.getConfiguration().setConfiguration(parsedResponse.result);

				if(parsedResponse.result.getFacebookId() != null)
					Settings.setApplicationId(parsedResponse.result.getFacebookId());
				if(showClosed) 
					NavigationUtils.openClosedDialog();
			}
		}
		return parsedResponse;
	}
	
	@Override
	public void start() {
		boolean startRequest = true;
		long currentTimeStamp = System.currentTimeMillis();
		// Example: with the delay on and country "pk" last sent at t, a start() for "pk" at
		// t+120000 ms is skipped, while one at t+300000 ms or for another code is sent. Without
		// the delay flag, every call is sent.
		if(mUseDelay 
				&& sLastCountryCode.equals(mCountryCode) 
				&& currentTimeStamp < sLastRequestTimeStamp + TIME_BETWEEN_REQUESTS )
			startRequest = false;
		if(startRequest) {
			// The stamps are updated before the request runs, so the window counts from sending,
			// not from a reply, and a request that later fails still blocks repeats for five
			// minutes.
			sLastCountryCode = mCountryCode;
			sLastRequestTimeStamp = currentTimeStamp;
			super.start();
		} else if(sShouldShowOnNextScreen) {
			// The flag is cleared on first use even when showClosed is false, so at most one
			// skipped start shows the dialog, and only if that instance has showClosed set.
			sShouldShowOnNextScreen = false;
			if(showClosed)
				NavigationUtils.openClosedDialog();
		}
	}


	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_LOADING_CONFIGURATION;
	}
}
