/*
 * First onboarding page: a list of countries to pick from. The list comes from the arguments, or
 * is fetched with GetAllCountriesRequest when none was passed. Choosing a country starts a country
 * data update and sets mShouldMoveToNextScreen. hideLoading then calls the host once loading has
 * finished and an API configuration exists. While a country is already stored, showLoading puts
 * the loading state on that country's row instead of locking the screen. The host activity must
 * implement CountrySplashPageInterface, since onAttach casts it.
 */
package com.taltavik.tastykhana.fragments.splashscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.OnboardingAdapter;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.custom.fragments.FoodpandaFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.Country;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.fragments.UpdateDialog;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetAllCountriesRequest;
import com.taltavik.tastykhana.utils.AddressUtils;
import com.taltavik.tastykhana.utils.ConfigurationStore;

import java.util.ArrayList;

public class CountrySplashPage extends FoodpandaFragment implements
		VolleyListener<ArrayList<Country>>, AdapterView.OnItemClickListener {

	private static final String COUNTRIES_LIST_BUNDLE = "countries";

	private CountrySplashPageInterface mListener;

	private OnboardingAdapter<Country> mAdapter;
	/**
	 * Set when a tap starts a country update; read and reset in hideLoading, so only that update's
	 * completion moves to the next screen.
	 */
	private boolean mShouldMoveToNextScreen = false;
	/**
	 * Taps are ignored until onStart and again after navigation has been triggered.
	 */
	private boolean mAllowClicks = false;

	public static CountrySplashPage getInstance(ArrayList<Country> countries) {
		CountrySplashPage fragment = new CountrySplashPage();
		Bundle args = new Bundle();
		args.putParcelableArrayList(COUNTRIES_LIST_BUNDLE, countries);
		fragment.setArguments(args);
		return fragment;
	}

	public interface CountrySplashPageInterface {
		void showOnboardingScreens();

		void showNextFragment();
	}

	@Override
	protected String getScreenName() {
		return null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (CountrySplashPageInterface) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		mAllowClicks = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new OnboardingAdapter<Country>();
		ArrayList<Country> countries = null;
		if (getArguments() != null)
			countries = getArguments().getParcelableArrayList(
					COUNTRIES_LIST_BUNDLE);
		// With no country list in the arguments, the list is fetched and delivered to onResponse.
		if (countries == null) {
			// get the data
			new GetAllCountriesRequest(this, this).start();
		} else {
			mAdapter.setList(countries);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.fragment_country_page, container, false);

		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		View headerView = inflater.inflate(
				R.layout.onboarding_list_header_item, listView, false);
		FoodPandaTextView textView = (FoodPandaTextView) headerView
				.findViewById(R.id.title);
		textView.setCustomText(R.string.NEXTGEN_ONBOARDS_SCREEN1_SELECT_COUNTRY);
		// The header takes list position 0, so adapter index i appears at list position i + 1.
		listView.addHeaderView(headerView, null, false);
		listView.setAdapter(mAdapter);
		return view;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		ListView listView = (ListView) getView().findViewById(android.R.id.list);
		setSelectedItem(listView);
	}
	private void setSelectedItem(ListView listView) {
		if (ConfigurationStore.getConfiguration() != null
				&& ConfigurationStore.getConfiguration().getCountry() != null
				&& listView != null) {
			// A negative index means the stored country is not in the adapter's list, and nothing
			// is checked. Index 2 checks and scrolls to list row 3.
			int index = mAdapter.getRealPosition(ConfigurationStore
					.getConfiguration().getCountry());
			if (index >= 0) {
				listView.setItemChecked(index + 1, true);
				listView.smoothScrollToPosition(index + 1);
			}
		}
	}
	@Override
	public void onResponse(ArrayList<Country> response) {
		mAdapter.setList(response);
		mAdapter.notifyDataSetChanged();
		// The response can arrive before the view exists or after it is gone; the selection is
		// applied only when a view is present.
		if (getView() != null) {
			ListView listView = (ListView) getView().findViewById(android.R.id.list);
			setSelectedItem(listView);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mAllowClicks) {
			// getItemAtPosition accounts for the header, so the position maps to the right
			// country.
			Country country = (Country) parent.getItemAtPosition(position);
			CountryLocalData config = ConfigurationStore.getConfiguration();
			boolean updateCountryData = true;
			if (config != null && config.getCountry() != null
					&& config.getCountry().getCode().equals(country.getCode())) {
				// Picking the country that is already stored skips the update when its API
				// configuration is present, and goes straight to the next fragment.
				updateCountryData = config.getApiConfiguration() == null;
			}
			if (updateCountryData) {
				mShouldMoveToNextScreen = true;
				// Navigation is not done here. It waits for hideLoading, which checks
				// mShouldMoveToNextScreen.
				new AddressUtils(this, true).setUseDefaultLanguage(false)
						.updateCountryData(country);
				if (getActivity() != null) {
					UpdateDialog.showUpdateDialogIfNeeded(
							ConfigurationStore.getForceUpdateValues(),
							(FoodPandaActivity) getActivity());
				}
			} else {
				mListener.showNextFragment();
			}
		}
		// The check mark is reset to the stored country whether or not the tap was accepted, so
		// the tapped row stays checked only if it matches the stored country.
		ListView listView = (ListView) getView().findViewById(android.R.id.list);
		setSelectedItem(listView);
	}

	@Override
	public void showLoading(boolean lock, int text) {
		Country country = null;
		if (ConfigurationStore.getConfiguration() != null
				&& ConfigurationStore.getConfiguration().getCountry() != null) {
			country = ConfigurationStore.getConfiguration().getCountry();
		}
		// With no stored country the usual locking loader is shown. Otherwise a non-locking loader
		// is shown, and the stored country's row is marked as loading.
		if (country == null) {
			super.showLoading(lock, text);
		} else {
			// set country as loading
			super.showLoading(false, text);
			if (mAdapter != null) {
				mAdapter.setLoadingItem(country);
			}
		}
	}

	@Override
	public void hideLoading(boolean lock, int text) {
		super.hideLoading(lock, text);
		// Acts only when no loads remain outstanding and the fragment is still attached.
		if (mLoadingHandler.getCurrentLoadingCount() <= 0 && mListener != null) {
			if (mAdapter != null) {
				mAdapter.setLoadingItem(null);
			}
			if (mShouldMoveToNextScreen
					&& ConfigurationStore.getConfiguration() != null
					&& ConfigurationStore.getConfiguration()
							.getApiConfiguration() != null) {
				// A null stored language leads to showNextFragment; a set language leads to the
				// onboarding screens.
				if (ConfigurationStore.getConfiguration().getLanguage() == null) {
					// send to next
					mListener.showNextFragment();
				} else {
					// Go to Onboarding
					mListener.showOnboardingScreens();
				}
				// Both flags are reset, so later loading callbacks don't navigate again and taps
				// wait for the next onStart.
				mShouldMoveToNextScreen = false;
				mAllowClicks = false;
			}
		}
	}

}
