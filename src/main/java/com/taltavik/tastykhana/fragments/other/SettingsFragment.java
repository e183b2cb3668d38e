/*
 * Settings screen with these parts: a button that opens the system details page for this app,
 * country and language buttons that show picker dialogs as child fragments, a toggle that stores
 * the image download preference, and the app version. The fragment listens on EventBus while its
 * view exists. On a language change it replaces itself with a new instance, so all texts are
 * reloaded. Picking a country updates the country data when the code differs or no API
 * configuration is stored, and then returns to the home page.
 */
package com.taltavik.tastykhana.fragments.other;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.HomeActivity;
import com.taltavik.tastykhana.callbacks.addressHandler.LanguageChangedEvent;
import com.taltavik.tastykhana.custom.fragments.HomePageFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.FoodPandaToggleButton;
import com.taltavik.tastykhana.data.models.Country;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.Language;
import com.taltavik.tastykhana.fragments.pickers.area.CountryPickerFragment;
import com.taltavik.tastykhana.fragments.pickers.area.LanguagePickerFragment;
import com.taltavik.tastykhana.utils.AddressUtils;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.WhitelabelConstants;

import de.greenrobot.event.EventBus;

public class SettingsFragment extends HomePageFragment implements
		View.OnClickListener, LanguagePickerFragment.LanguagePickerListener,
		CountryPickerFragment.CountryPickerListener, CompoundButton.OnCheckedChangeListener {

	public static final String LANGUAGE_PICKER_TAG = "language_picker";

	private static final String COUNTRY_PICKER_TAG = "countryPicker";

	private FoodPandaToggleButton mLoadImages;

	private FoodPandaTextView mPreferredLanguageButton;

	private FoodPandaTextView mCountryButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		FoodPandaTextView buttonNotifications = (FoodPandaTextView) view.findViewById(R.id.buttonPushNotifications);
		buttonNotifications.setOnClickListener(this);

		mPreferredLanguageButton = (FoodPandaTextView) view.findViewById(R.id.buttonPreferredLanguage);
		mPreferredLanguageButton.setOnClickListener(this);

		mCountryButton = (FoodPandaTextView) view.findViewById(R.id.buttonCountry);
		
		// The country button is hidden when exactly one country is allowed, and then it gets no
		// click listener.
		if (WhitelabelConstants.ALLOWED_COUNTRIES.length != 1) {
			mCountryButton.setOnClickListener(this);
		} else {
			mCountryButton.setVisibility(View.GONE);
		}

		mLoadImages = (FoodPandaToggleButton) view.findViewById(R.id.downloadImages);
		
		boolean shouldDownloadImages = ConfigurationStore.shouldDownloadImagesConfiguration();
		
		if(shouldDownloadImages){
			mLoadImages.setChecked(true);
		}
		else{
			mLoadImages.setChecked(false);
		}
		
		// The listener is attached after the initial checked state is set, so setting that state
		// does not write the preference back through onCheckedChanged.
		mLoadImages.setOnCheckedChangeListener(this);
		
		FoodPandaTextView versionTextView = (FoodPandaTextView) view.findViewById(R.id.appVersionTextView);
		
		
		try {
			// If the package lookup fails, the version row is hidden instead of showing a partial
			// text.
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String version = pInfo.versionName;
			
			// The version string is formatted from the app name and the package's versionName.
			versionTextView.setCustomText(R.string.NEXTGEN_VERSION_PARAM, getString(R.string.NEXTGEN_APP_NAME), version);
			
		} catch (PackageManager.NameNotFoundException e) {
			versionTextView.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The check prevents a second registration, which EventBus rejects with an exception.
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Unregistering when the view is destroyed matches the registration in onViewCreated, so
		// events are handled only while a view exists.
		if(EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public String getTitle(final Context context) {
		return TranslationUtils.getInstance().loadString(context, null,
				mTitleListener, R.string.NEXTGEN_SETTINGS);
	}

	@Override
	protected String getScreenName() {
		return "Settings Screen";
	}

	/**
	 * Displays the language selection dialog.
	 */
	private void showLanguagePicker() {

		CountryLocalData countryConfiguraton = ConfigurationStore.getConfiguration();

		if (countryConfiguraton != null) {

			// The picker is looked up by tag so that repeated taps do not stack a second dialog.
			// With no stored configuration, nothing is shown.
			LanguagePickerFragment languagePicker = (LanguagePickerFragment) getChildFragmentManager()
					.findFragmentByTag(LANGUAGE_PICKER_TAG);

			if (languagePicker == null) {

				languagePicker = LanguagePickerFragment.getInstance(countryConfiguraton.getLanguage(), false);
				languagePicker.setShouldDismissAfterSelection(true);

				showDialogFragment(languagePicker, LANGUAGE_PICKER_TAG,
						getChildFragmentManager());
			}

		}
	}
	

	/**
	 * display the country picker fragment
	 */
	private void showCountryPicker(final int buttonType) {

		CountryLocalData countryConfiguration = ConfigurationStore.getConfiguration();

		CountryPickerFragment countryPicker = (CountryPickerFragment) getChildFragmentManager()
				.findFragmentByTag(COUNTRY_PICKER_TAG);

		if (countryPicker == null) {

			// With no stored configuration, the picker gets a null current country.
			countryPicker = CountryPickerFragment.getInstance(countryConfiguration == null ? null
					: countryConfiguration.getCountry(), false);
			countryPicker.setShouldDismissAfterSelection(true);

			showDialogFragment(countryPicker, COUNTRY_PICKER_TAG,
					getChildFragmentManager());
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonPushNotifications:
			openSettings();
			break;
		case R.id.buttonCountry:
			showCountryPicker(0);
			break;
		case R.id.buttonPreferredLanguage:
			showLanguagePicker();
			break;

		default:
			break;
		}
	}


	private void openSettings() {
		try {
			Intent intent = new Intent();
			final int apiLevel = Build.VERSION.SDK_INT;
			final String packageName = FoodpandaApplication.getAppContext().getPackageName();

			// From API 9 the app details settings action is used with a package URI. Older
			// versions open the InstalledAppDetails component directly, and the extra key depends
			// on the version: "pkg" on API 8, the long key below it.
			if (apiLevel >= 9) {
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				final Uri uri = Uri.fromParts("package", packageName, null);
				intent.setData(uri);
			} else {
				final String value = apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName";
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
				intent.putExtra(value, packageName);
			}

			getActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// can't access settings, nothing to do
		}

	}

	/**
	 * Updates the app language to the selected one.
	 * 
	 * @param language
	 */
	@Override
	public void onItemSelected(Language language) {

		AddressUtils addressUtils = new AddressUtils(this, false);
		addressUtils.updateCountryLanguage(language);
	}

	/**
	 * Updates the country data if needed and returns to the home page.
	 * 
	 * @param country
	 */
	@Override
	public void onItemSelected(Country country) {

		CountryLocalData currentCountry = ConfigurationStore.getConfiguration();

		// An update is needed when there is no stored country or when the codes differ. For
		// example, a stored code A with a picked B updates. A stored A with a picked A goes on to
		// the API configuration check below.
		boolean shouldUpdate = ((currentCountry == null) || (currentCountry.getCountry() == null) || !(currentCountry.getCountry().getCode()
				.equals(country.getCode())));

		if (!shouldUpdate) {
			// The same country is fetched again when its API configuration is missing.
			shouldUpdate = currentCountry.getApiConfiguration() == null;
		}

		if (shouldUpdate) {
			AddressUtils countryUtils = new AddressUtils(mLoadingListener, true);
			countryUtils.updateCountryData(country);
		}

		// The home page is shown whether or not an update was started. The activity is checked
		// because the fragment may already be detached, and the cast expects a HomeActivity host.
		if (getActivity() != null) {
			((HomeActivity) getActivity()).showHomePage();
		}

	}

	@Override
	public void showLoading(boolean lockScreen, int tilteId) {
		// The screen is always locked while loading, whatever lockScreen value the caller passes.
		super.showLoading(true, tilteId);
	}

	private void refreshFragment() {
		// A fresh instance is put under the same tag, so every view and title is rebuilt with the
		// newly selected language.
		Fragment newFragment = new SettingsFragment();

		replaceFragment(newFragment, getTag(), false);
	}

	/**
	 * EventBus calls this for each posted LanguageChangedEvent while the fragment is registered.
	 */
	public void onEvent(LanguageChangedEvent languageChangedEvent) {
		refreshFragment();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// The preference is stored on every toggle change, with no confirmation step.
		ConfigurationStore.setDownloadImagesConfiguration(isChecked);
		
	}
}
