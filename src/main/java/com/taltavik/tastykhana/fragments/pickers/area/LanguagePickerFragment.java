/*
 * Specializes the item picker for languages: it preselects the current language and loads the
 * language list from the stored country configuration. A pick goes to a language listener found on
 * the parent fragment or the activity, and to the generic listener only when neither exists. A
 * language change only moves the selection, while a country configuration change reloads the list.
 */
package com.taltavik.tastykhana.fragments.pickers.area;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.addressHandler.CountryConfigChangedEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.LanguageChangedEvent;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.Language;
import com.taltavik.tastykhana.utils.ConfigurationStore;

import de.greenrobot.event.EventBus;

public class LanguagePickerFragment extends ItemPickerFragment<Language> {

	/**
	 * Looked up in onAttach and cleared in onDetach.
	 */
	private LanguagePickerListener mListener;

	public static LanguagePickerFragment getInstance(Language currentLanguage, boolean showLoadingInitially){
		LanguagePickerFragment countryPicker = new LanguagePickerFragment();
		countryPicker.setArguments(getBundleParams( currentLanguage, null, R.string.NEXTGEN_LANGUAGE, showLoadingInitially ));
		return countryPicker;
	}

	public interface LanguagePickerListener {
		void onItemSelected(Language language);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A parent that does not implement the interface sends the lookup on to the activity.
		if(getParentFragment() instanceof  LanguagePickerListener){
			try{
				mListener = (LanguagePickerListener) getParentFragment();
			}catch (ClassCastException e){

			}

		} else  {
			if(activity instanceof LanguagePickerListener){
				try{
					mListener = (LanguagePickerListener) activity;
				}catch (ClassCastException e){

				}
			}
		}
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The base onViewCreated already registers, so this check prevents a second registration.
		if(!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	protected String getScreenName() {
		return null;
	}

	@Override
	public void onEvent(LanguageChangedEvent event){
		setSelectedItem(event.newLanguage);
	}

	public void onEvent(CountryConfigChangedEvent event){
		tryLoadingData();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	@Override
	protected void tryLoadingData() {
		// Does nothing while the configuration or its API part is missing; setItems ignores a list
		// equal to the current one.
		CountryLocalData localData = ConfigurationStore.getConfiguration();
		if(localData !=null && localData.getApiConfiguration()!=null){
			setItems(localData.getApiConfiguration().getLanguages());
		}
	}

	@Override
	protected void notifyListener() {
		if(mListener!=null) {
			mListener.onItemSelected(mCurrentItem);
		} else {
			super.notifyListener();
		}
	}
}
