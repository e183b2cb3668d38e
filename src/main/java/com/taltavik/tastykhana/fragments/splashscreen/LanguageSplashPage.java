/*
 * Second onboarding page: lists the languages from the stored API configuration and lets the user
 * pick one. The adapter is filled in onAttach, before the view exists, and onCreateView checks the
 * currently stored language. A tap applies the chosen language through
 * AddressUtils.updateCountryLanguage and immediately asks the host activity to show the onboarding
 * screens, without waiting for any loading callback. The host must implement
 * LanguageSplashPageInterface, since onAttach casts it.
 */
package com.taltavik.tastykhana.fragments.splashscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.OnboardingAdapter;
import com.taltavik.tastykhana.custom.fragments.FoodpandaFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.Language;
import com.taltavik.tastykhana.utils.AddressUtils;
import com.taltavik.tastykhana.utils.ConfigurationStore;

import java.util.ArrayList;

public class LanguageSplashPage extends FoodpandaFragment implements
		AdapterView.OnItemClickListener {

	private LanguageSplashPageInterface mListener;

	private OnboardingAdapter<Language> mAdapter;

	public static LanguageSplashPage getInstance() {
		LanguageSplashPage fragment = new LanguageSplashPage();
		return fragment;
	}

	public interface LanguageSplashPageInterface {
		void showOnboardingScreens();
	}

	@Override
	protected String getScreenName() {
		return null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (LanguageSplashPageInterface) activity;
		// The adapter is rebuilt on each attach from the configuration current at that moment.
		mAdapter = new OnboardingAdapter<Language>();
		ArrayList<Language> languages = null;
		// Without a stored API configuration the language list passed to the adapter is null.
		if (ConfigurationStore.getConfiguration() != null
				&& ConfigurationStore.getConfiguration().getApiConfiguration() != null) {
			languages = ConfigurationStore.getConfiguration()
					.getApiConfiguration().getLanguages();
		}
		mAdapter.setList(languages);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.fragment_country_page, container, false);

		ListView listView = (ListView) view.findViewById(android.R.id.list);
		View headerView = inflater.inflate(
				R.layout.onboarding_list_header_item, listView, false);
		FoodPandaTextView textView = (FoodPandaTextView) headerView
				.findViewById(R.id.title);
		textView.setCustomText(R.string.NEXTGEN_ONBOARDS_SCREEN1_SELECT_LANGUAGE);
		listView.addHeaderView(headerView, null, false);
		listView.setOnItemClickListener(this);
		listView.setAdapter(mAdapter);
		if(ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getLanguage() != null) {
			// Plus one skips the header row at list position 0: adapter index 1 is checked as list
			// row 2.
			listView.setItemChecked(mAdapter.getRealPosition(ConfigurationStore
					.getConfiguration().getLanguage()) + 1, true);
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItemAtPosition accounts for the header, so the position maps to the right language.
		Language language = (Language) parent.getItemAtPosition(position);
		new AddressUtils(this, false).updateCountryLanguage(language);
		mListener.showOnboardingScreens();
	}
}
