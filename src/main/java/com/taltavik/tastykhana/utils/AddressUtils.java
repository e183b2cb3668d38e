/*
 * Keeps one CountryLocalData (country, API configuration, language, city and three area levels) in
 * step with server answers and location lookups, and posts EventBus events carrying this
 * instance's count after each change. A country switch saves the code, loads the stored data for
 * that country and fetches its configuration; ConfigurationResponseListener passes the answer to
 * updateCountryApiConfiguration, which picks a language and, if coordinates are pending, starts
 * reverse geocoding. Coordinates go to Google's geocoder first; the country in the answer either
 * leads to server area lookups or to a country switch through CountriesListener. An instance built
 * on the store's configuration writes its data back to ConfigurationStore, while any other
 * instance works on a clone under a random nonzero count.
 */
package com.taltavik.tastykhana.utils;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.callbacks.addressHandler.AreaChangedEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.CityChangedEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.CountryChangedEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.CountryConfigChangedEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.LanguageChangedEvent;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.City;
import com.taltavik.tastykhana.data.models.Country;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.Language;
import com.taltavik.tastykhana.data.models.ServerAnswer;
import com.taltavik.tastykhana.data.models.configuration.ApiConfiguration;
import com.taltavik.tastykhana.data.models.reverseGeocoding.AreaReverse;
import com.taltavik.tastykhana.data.models.reverseGeocoding.GoogleDetailsAddress;
import com.taltavik.tastykhana.data.models.reverseGeocoding.GoogleDetailsAddressComponent;
import com.taltavik.tastykhana.data.models.reverseGeocoding.GoogleLocation;
import com.taltavik.tastykhana.data.models.reverseGeocoding.GoogleReverseGeocodeAnswer;
import com.taltavik.tastykhana.data.models.reverseGeocoding.ReverseResponse;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetAllCitiesRequest;
import com.taltavik.tastykhana.net.requests.GetAllCountriesRequest;
import com.taltavik.tastykhana.net.requests.GetCityRequest;
import com.taltavik.tastykhana.net.requests.GetCountryRequest;
import com.taltavik.tastykhana.net.requests.GetReverseGeocodingAreasRequest;
import com.taltavik.tastykhana.net.requests.GetReverseGeocodingPolygonRequest;
import com.taltavik.tastykhana.net.requests.GetStaticVouchers;
import com.taltavik.tastykhana.net.requests.GoogleRequest;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Most setters expect mLocalData to be set; without it they only post CountryConfigChangedEvent.
 */
public class AddressUtils {

	/**
	 * When true, updateCountryApiConfiguration always ends with some language: the default code,
	 * then the first listed language, then a built "en_<country code>" one; when false the
	 * language may stay null.
	 */
	private boolean mUseDefaultLanguage = true;

	/**
	 * For the original-configuration instance this is the object handed to ConfigurationStore by
	 * setLocalData; for others it is a clone made in loadDataForNewCountry.
	 */
	private CountryLocalData mLocalData;

	private Listeners.FPLoadingListener mLoadingListener;

	/**
	 * Count reserved for the instance that edits the store's configuration; the constructor keeps
	 * every other instance off this value.
	 */
	private static final long ORIGINAL_COUNT = 0;

	/**
	 * Sent with every event this class posts and built into its request tags, e.g. count 0 gives
	 * the tag "_0_".
	 */
	private long mCurrentInstanceCount;

	/**
	 * Passed to showLoading and hideLoading and, when true, forces the loading display on every
	 * request started here.
	 */
	private boolean mUseLockScreenForRequests;

	public AddressUtils(Listeners.FPLoadingListener listener,
			boolean useLockScreenForRequests) {
		// Passes the store's current configuration, so the other constructor finds the same
		// reference and marks this instance as the original one.
		this(ConfigurationStore.getConfiguration(), listener,
				useLockScreenForRequests);
	}

	public AddressUtils(CountryLocalData data,
			Listeners.FPLoadingListener listener,
			boolean useLockScreenForRequests) {
		mLocalData = data;
		// Compared by reference, so a copy with equal content still counts as a separate instance.
		mUseOriginalConfiguration = (data == ConfigurationStore
				.getConfiguration());
		mLoadingListener = listener;
		if(mUseOriginalConfiguration) {
			mCurrentInstanceCount = ORIGINAL_COUNT;
		} else {
			// A random long is drawn again while it equals ORIGINAL_COUNT, so only the original
			// instance ever uses 0.
			Random rand = new Random();
			long l = rand.nextLong();
			while(l == ORIGINAL_COUNT) {
				l = rand.nextLong();
			}
			mCurrentInstanceCount = l;
		}
		mUseLockScreenForRequests = useLockScreenForRequests;
	}

	/**
	 * Switching to a different country code shows loading, cancels every pending request and
	 * starts a voucher request once the new country is saved, before it is loaded. A null country clears
	 * the local data. CountryChangedEvent is posted on a code change or on null, not when the same
	 * country is applied again.
	 */
	public void updateCountryData(Country country) {
		boolean changed = false;
		if (country != null) {
			boolean isLoading = false;
			if (!country.getCode().equals(SharedPreferencesData.getCountryCode())) {
				changed = true;
				if (mLoadingListener != null) {
					mLoadingListener.showLoading(mUseLockScreenForRequests,
							R.string.NEXTGEN_LOADING_CONFIGURATION);
					isLoading = true;
				}
				Utils.cancelAllRequests();
			}
			SharedPreferencesData.updateCountryData(country.getCode(), country.getUrl());
			if (changed) {
				// The voucher list is filtered by the stored country code, so it starts once the new code is saved.
				new GetStaticVouchers(null).start();
			}
			// Runs even when the code is unchanged, so applying the same country again still
			// refetches its configuration.
			loadDataForNewCountry(country);
			// hideLoading is called right after the configuration request is started, not when it
			// answers, and only if showLoading ran above.
			if(isLoading) {
				mLoadingListener.hideLoading(mUseLockScreenForRequests,
						R.string.NEXTGEN_LOADING_CONFIGURATION);
			}
		} else {
			// Clearing the data also posts null city and area events through setLocalData.
			setLocalData(null);
			changed = true;
		}
		if(changed) {
			EventBus.getDefault().post(new CountryChangedEvent());
		}
	}

	/**
	 * Acts when the code differs from the stored one, e.g. a group link of another country. The
	 * code is saved first and the country list is then fetched; its listener has no address, so it
	 * ends in onCountriesList, which picks the country by that stored code.
	 */
	public void updateCountryData(String countryCode) {
		if(countryCode != null && !countryCode.equals(SharedPreferencesData.getCountryCode())) {
			SharedPreferencesData.updateCountryData(countryCode, null);
			startRequest(new GetAllCountriesRequest(mLoadingListener, new CountriesListener(null)));
		}
	}

	/**
	 * Every request started through these overloads gets a tag that contains this instance's count
	 * and runs at low priority.
	 */
	private void startRequest(JsonRequest<?> request) {
		startRequest(request, null);
	}

	private void startRequest(JsonRequest<?> request, String tag) {
		startRequest(request, tag, mUseLockScreenForRequests);
	}

	private String getLocalTag() {
		return "_" + mCurrentInstanceCount + "_";
	}

	/**
	 * Cancels every request whose tag contains "_<count>_", which covers all requests started
	 * through startRequest by this instance.
	 */
	public void cancelAllLocalRequests() {
		Utils.cancelAllRequestsContainingTag(getLocalTag());
	}

	private void startRequest(JsonRequest<?> request, String tag, boolean forceLoading) {
		if(tag == null) {
			// Tag every request with the instance count so all local requests can be canceled together.
			// A given tag is combined with it and earlier requests with the same tag are canceled.
			tag = getLocalTag();
		} else {
			tag += getLocalTag();
			// A named tag replaces its pending request, e.g. AREA_REQUEST_TAG with count 0 becomes
			// "area_request_0_" and an earlier request with that tag is canceled first.
			Utils.cancelAllRequests(tag);
		}
		if(forceLoading) {
			request.withLoadingForced();
		}
		if(tag != null) {
			request.setTag(tag);
		}
		request.setPriority(Request.Priority.LOW);
		request.start();
	}

	/**
	 * Stored data is loaded only when there is no current data, no country, no configuration, or a
	 * different country; otherwise the current selections stay and only the configuration is
	 * fetched again.
	 */
	private void loadDataForNewCountry(Country country) {
		if(country != null) {
			if(mLocalData == null || mLocalData.getCountry() == null
					|| mLocalData.getApiConfiguration() == null
					|| !mLocalData.getCountry().equals(country)) {
				// Load the stored configuration of this country
				CountryLocalData data = ConfigurationStore.load(country.getCode());
				// A non-original instance clones the stored object so its edits do not reach the
				// store's copy.
				if(!mUseOriginalConfiguration) {
					data = data.clone();
				}
				data.setCountry(country);
				setLocalData(data);
			}
			// The answer goes to ConfigurationResponseListener, which calls
			// updateCountryApiConfiguration with it or with the current configuration on failure.
			JsonRequest<?> request = new GetCountryRequest(mLoadingListener,
					new ConfigurationResponseListener(), false, country.getCode()).setShowClosedOnNextScreen(true);
			startRequest(request);
		}
	}

	/**
	 * Replaces the data and, for the original instance, the store's configuration; clearing it
	 * also logs out a logged-in user. It then posts a configuration event, the city and each area
	 * level with the flag false, null values included.
	 */
	public void setLocalData(CountryLocalData localData) {
		mLocalData = localData;
		if(mUseOriginalConfiguration) {
			ConfigurationStore.setConfigurationInstance(localData);

			if(localData == null && ConfigurationStore.isUserLoggedIn()) {
				ConfigurationStore.userLoggedOut();
			}
		}


		EventBus.getDefault().post(new CountryConfigChangedEvent(mCurrentInstanceCount));
		City city = null;
		Area subArea = null;
		Area mainArea = null;
		Area addressArea = null;
		if(localData != null) {
			city = localData.getCity();
			subArea = localData.getSubArea();
			addressArea = localData.getAddressArea();
			mainArea = localData.getMainArea();
		}
		// Area levels: 1 = main area, 2 = sub area, 3 = address area
		EventBus.getDefault().post(new CityChangedEvent(
				city, false, mCurrentInstanceCount));
		EventBus.getDefault().post(new AreaChangedEvent(
				subArea, false, 2, mCurrentInstanceCount));
		EventBus.getDefault().post(new AreaChangedEvent(
				addressArea, false, 3, mCurrentInstanceCount));
		EventBus.getDefault().post(new AreaChangedEvent(
				mainArea, false, 1, mCurrentInstanceCount));
	}

	/**
	 * Language choice, traced: a stored language missing from a non-empty list is dropped; the
	 * phone-language match runs only when nothing was stored; a one-language list supplies that
	 * language; with mUseDefaultLanguage the default code, the first language, then "en_<country
	 * code>" follow. E.g. stored "de", list ["en","fr"], default "fr" gives "fr".
	 */
	private void updateCountryApiConfiguration(ApiConfiguration conf) {
		if(conf != null && mLocalData != null) {


			Language language = mLocalData.getLanguage();
			if(language != null && conf.getLanguages() != null &&
					conf.getLanguages().size() > 0) {
				// Verify that the language is available
				boolean exists = false;
				for(Language l : conf.getLanguages()) {
					if(l.equals(language)) {
						exists = true;
						break;
					}
				}
				if(!exists) {
					language = null;
				}
			}
			if(language == null) {
				// Get phone language if exists in the list
				if(mLocalData.getLanguage() == null) {
					language = Utils.getLanguageWithPartialCode(Locale.getDefault().getLanguage(),
							conf.getLanguages());
				}

				if(language == null && conf.getLanguages() != null &&
						conf.getLanguages().size() == 1) {
					language = conf.getLanguages().get(0);
				}
				if(mUseDefaultLanguage) {
					if(language == null) {
						// first check the country's default language
						language = Utils.getLanguageWithCode(conf.getDefaultLanguageCode(),
								conf.getLanguages());
					}
					if(language == null) {
						if(conf.getLanguages() != null && conf.getLanguages().size() > 0) {
							language = conf.getLanguages().get(0);
						} else {
							language = new Language("en_" + conf.getCountryCode(),
									"", 0);
						}
					}
				}
				if(language != null) {
					mLocalData.setLanguage(language);
				}
			}
			// Posted on every configuration update, even when the language did not change or is
			// null.
			EventBus.getDefault().post(new LanguageChangedEvent(
					language, mCurrentInstanceCount));
			// The configuration is stored after the language choice, which reads the list from
			// conf rather than from mLocalData.
			mLocalData.setConfiguration(conf);
			if(mLocalData.getCountry() != null && mLocalData.getCountry().getCode() != null && language != null) {
				TrackingMaster.trackCountry(mLocalData.getCountry().getCode(), language.getLanCode());
			}
			EventBus.getDefault().post(new CountryConfigChangedEvent(mCurrentInstanceCount));
			// If there is a google address saved, use it to set the area
			if(mGoogleLocation != null) {
				// Coordinates saved by CountriesListener before a country switch are geocoded here
				// once the new country's configuration has arrived.
				updateAddressUsingCoords();
			}
		}
	}

	/**
	 * Pending coordinates; updateAddressUsingCoords clears them once its request has started.
	 */
	private GoogleLocation mGoogleLocation;

	/**
	 * Starts the Google lookup at once with the current configuration; later steps check the
	 * answer's country against mLocalData.
	 */
	public void setGoogleAddress(double latitude, double longitude) {
		mGoogleLocation = new GoogleLocation();
		mGoogleLocation.setLat(latitude);
		mGoogleLocation.setLng(longitude);
		updateAddressUsingCoords();
	}

	/**
	 * Applies an area with no coordinates, so no GPS success is tracked; returns false when the
	 * area or the local data is null.
	 */
	public boolean setPolygonArea(Area area) {
		return updateCountryLocalData(area, null);
	}

	/**
	 * Order matters: a new city clears all areas, a new sub area clears the address area, so the
	 * address area set last is the one that stays. A city id or area id of zero or less skips that
	 * step.
	 */
	private boolean updateCountryLocalData(Area area, GoogleLocation location) {
		boolean notNull = false;
		if (area != null && mLocalData != null) {
			notNull = true;
			if (area.getCityId() > 0) {
				City newcity = new City();
				newcity.setId(area.getCityId());
				newcity.setName(area.getCity());
				if (newcity != null && !newcity.equals(mLocalData.getCity())) {
					setSelectedCity(newcity, true);
				}
			}
			if (location != null && mLocalData.getCity() != null) {
				GTMUtils.gpsSuccess(
						mLocalData.getCity().getName(),
						location.getLat(),
						location.getLng());
			}
			if (area.getAreaId() > 0) {
				Area serverArea = new Area();
				serverArea.setId(area.getAreaId());
				serverArea.setName(area.getDistrict());
				setSelectedSubArea(serverArea, true);
			}
			updateSelectedAddressArea(area, true);
		}
		return notNull;
	}

	/**
	 * The response is itself the City; its area holds either one level (the sub area) or a nested
	 * pair.
	 */
	private boolean updateCountryLocalData(ReverseResponse response, GoogleLocation location) {
		boolean notNull = false;
		if(response != null && mLocalData != null) {
			notNull = true;
			City newcity = response;
			if (newcity != null && !newcity.equals(mLocalData.getCity())) {
				setSelectedCity(newcity, true);
			}
			if (location != null && mLocalData.getCity() != null && mLocalData.getCity().getName() != null) {
				GTMUtils.gpsSuccess(
						mLocalData.getCity().getName(),
						location.getLat(),
						location.getLng());
			}
			AreaReverse subArea = response.getArea();
			if(subArea != null) {
				AreaReverse mainArea = subArea.getSubArea();
				// With a nested area the outer one is the main area and the nested one the sub
				// area; the sub area is set after the main area so it overrides what
				// setSelectedMainArea chose.
				if(mainArea == null) {
					setSelectedSubArea(subArea.toArea(), true);
				} else if(mainArea != null) {
					setSelectedMainArea(subArea.toArea(), true);
					setSelectedSubArea(mainArea.toArea(), true);
				}
			}

		}
		return notNull;
	}

	/**
	 * With newCity true, pending area reloads are canceled and all three areas are cleared and
	 * posted as null before the city event, so receivers see empty areas under the new city.
	 */
	public void setSelectedCity(City city, boolean newCity) {
		if(mLocalData != null) {
			if(newCity) {
				// If there is a new city, cancel any pending area requests
				Utils.cancelAllRequestsContainingTag(AREA_REQUEST_TAG);

				if(mLocalData != null) {
					mLocalData.setSubArea(null);
					mLocalData.setAddressArea(null);
					mLocalData.setMainArea(null);
					EventBus.getDefault().post(new AreaChangedEvent(
							null, true, 2, mCurrentInstanceCount));
					EventBus.getDefault().post(new AreaChangedEvent(
							null, true, 3, mCurrentInstanceCount));
					EventBus.getDefault().post(new AreaChangedEvent(
							null, true, 1, mCurrentInstanceCount));
				}
			}
			mLocalData.setCity(city);
			EventBus.getDefault().post(new CityChangedEvent(
					city, newCity, mCurrentInstanceCount));
		}
	}

	/**
	 * Address area is level 3 in AreaChangedEvent; without local data only a configuration event
	 * is posted.
	 */
	public void updateSelectedAddressArea(Area area, boolean newArea) {
		if(mLocalData != null) {
			mLocalData.setAddressArea(area);
			EventBus.getDefault().post(new AreaChangedEvent(
					area, newArea, 3, mCurrentInstanceCount));
		} else {
			EventBus.getDefault().post(new CountryConfigChangedEvent(mCurrentInstanceCount));
		}
	}

	/**
	 * A new sub area clears the address area first, so the level 3 event is posted before the
	 * level 2 one.
	 */
	public void setSelectedSubArea(Area area, boolean newArea) {
		if (mLocalData != null) {
			mLocalData.setSubArea(area);
			if(newArea) {
				updateSelectedAddressArea(null, true);
			}
			EventBus.getDefault().post(new AreaChangedEvent(
					area, newArea, 2, mCurrentInstanceCount));
		}else {
			EventBus.getDefault().post(new CountryConfigChangedEvent(mCurrentInstanceCount));
		}
	}

	/**
	 * A main area with an empty child list becomes its own sub area; otherwise the current sub
	 * area is kept only if a child has the same id, else it is cleared. E.g. children 4 and 7 with
	 * current sub area 7 reselects child 7 with the flag false; current 9 clears it.
	 */
	public void setSelectedMainArea(Area area, boolean newArea) {
		if (mLocalData != null) {
			mLocalData.setMainArea(area);
			EventBus.getDefault().post(new AreaChangedEvent(
					area, newArea, 1, mCurrentInstanceCount));
			boolean found = false;
			if(area != null && area.getSubAreas() != null) {
				if(area.getSubAreas().size() == 0) {
					found = true;
					setSelectedSubArea(area, true);
				} else if(mLocalData.getSubArea() != null) {
					for(Area a : area.getSubAreas()) {
						if(a.getId() == mLocalData.getSubArea().getId()) {
							found = true;
							setSelectedSubArea(a, false);
							break;
						}
					}
				}
			}
			if(!found) {
				setSelectedSubArea(null, true);
			}
		} else {
			EventBus.getDefault().post(new CountryConfigChangedEvent(mCurrentInstanceCount));
		}
	}

	/**
	 * Used for area reload requests; setSelectedCity cancels every request whose tag contains this
	 * text.
	 */
	private static final String AREA_REQUEST_TAG = "area_request";


	/**
	 * Sends "latlng" as "lat,lng", e.g. 12.5 and 77.25 give "12.5,77.25". The pending location is
	 * cleared after the start, so a later configuration update does not send it again. Returns
	 * true only when a request was started.
	 */
	private boolean updateAddressUsingCoords() {
		boolean res = false;
		if(mGoogleLocation != null) {
			res = true;
			Map<String, String> params = new ArrayMap<>();
			params.put("latlng", String.valueOf(mGoogleLocation.getLat())
					+ "," + String.valueOf(mGoogleLocation.getLng()));
			GoogleRequest<GoogleReverseGeocodeAnswer> request = new GoogleRequest<>(
					GoogleReverseGeocodeAnswer.class,
					"/geocode",
					null,
					mGoogleAnswerListener, mGoogleErrorListener,
					mLoadingListener,
					params);
			if (mUseLockScreenForRequests) {
				request.withForceLoading();
			}
			request.start();
			mGoogleLocation = null;
		}
		return res;
	}

	/**
	 * sameCountry starts true, so an address without a country component is treated as the current
	 * country; with several country components the last one decides.
	 */
	private void getCountryAndStartServerGeocode(GoogleDetailsAddress address) {
		if(address != null) {
			boolean sameCountry = true;
			if(address.getComponents() != null) {
				for(GoogleDetailsAddressComponent component : address.getComponents()) {
					if(Utils.isCountryField(component.getTypes())) {
						Country country = null;
						if(mLocalData != null && mLocalData.getCountry() != null) {
							country = mLocalData.getCountry();
						}

						String countryString = component.getShortName();
						sameCountry = Utils.isSameCountry(component.getLongName(),
								countryString, country);
					}
				}
			}
			if (sameCountry) {
				updateAreaFromGoogle(address);
			} else {
				// Find if a country exists
				startRequest(new GetAllCountriesRequest(mLoadingListener, new CountriesListener(address)));
			}
		}
	}

	/**
	 * Polygon or area lookup is chosen by the configuration; with no configuration but a known
	 * country it fetches the configuration instead and starts no lookup. Without geometry nothing
	 * happens.
	 */
	private void updateAreaFromGoogle(GoogleDetailsAddress address) {
		if(address.getGeometry() != null && address.getGeometry().getLocation() != null) {
			if (mLocalData != null && mLocalData.getApiConfiguration() != null) {
				GoogleLocation location = address.getGeometry().getLocation();

				double latitude = location.getLat();
				double longitude = location.getLng();
				JsonRequest<?> request;
				if (mLocalData.getApiConfiguration().isLocationPolygons()) {
					request = new GetReverseGeocodingPolygonRequest(latitude, longitude,
							mLoadingListener,
							new ReverseGeocodingPolygonAnswer(location));
				} else {
					request = new GetReverseGeocodingAreasRequest(latitude, longitude,
							mLoadingListener,
							new ReverseGeocodingAreaAnswer(location));
				}
				startRequest(request);
			} else if(mLocalData != null && mLocalData.getCountry() != null) {
				loadDataForNewCountry(mLocalData.getCountry());
			}
		}
	}

	/**
	 * Keeps the geocoded location for GPS tracking; only the first area of the answer is used and
	 * an error leaves the data unchanged.
	 */
	private class ReverseGeocodingPolygonAnswer implements VolleyListener<ServerAnswer<Area>> {

		private final GoogleLocation mLocation;

		public ReverseGeocodingPolygonAnswer(GoogleLocation location) {
			mLocation = location;
		}

		@Override
		public void onErrorResponse(VolleyError error) {

		}

		@Override
		public void onResponse(ServerAnswer<Area> response) {
			if(response != null && response.getDataList() != null && response.getDataList().size() > 0) {
				Area area = response.getDataList().get(0);
				updateCountryLocalData(area, mLocation);
			}
		}

	}

	/**
	 * Same as the polygon answer, but the first ReverseResponse sets city, main and sub areas.
	 */
	private class ReverseGeocodingAreaAnswer implements VolleyListener<ServerAnswer<ReverseResponse>> {

		private final GoogleLocation mLocation;

		public ReverseGeocodingAreaAnswer(GoogleLocation location) {
			mLocation = location;
		}

		@Override
		public void onErrorResponse(VolleyError error) {

		}

		@Override
		public void onResponse(ServerAnswer<ReverseResponse> response) {

			if(response != null && response.getDataList() != null && response.getDataList().size() > 0) {
				ReverseResponse area = response.getDataList().get(0);
				updateCountryLocalData(area, mLocation);
			}

		}

	}

	/**
	 * With an address, the first country component that matches a listed country decides; its
	 * coordinates are kept so geocoding resumes after the switch, and no match shows a toast.
	 * Without an address it falls through to onCountriesList.
	 */
	private class CountriesListener implements VolleyListener<ArrayList<Country>> {

		private GoogleDetailsAddress mGoogleAddress;
		
		public CountriesListener(GoogleDetailsAddress address) {
			mGoogleAddress = address;
		}

		@Override
		public void onResponse(ArrayList<Country> response) {
			if(mGoogleAddress != null && mGoogleAddress.getComponents() != null) {
				Country country = null;
				for(GoogleDetailsAddressComponent component : mGoogleAddress.getComponents()) {
					if(Utils.isCountryField(component.getTypes())) {
						String countryString = component.getShortName();
						country = Utils.getLocalCountry(component.getLongName(),
								countryString, response);
						if(country != null) {
							break;
						}
					}
				}
				if(country != null) {
					if(mGoogleAddress.getGeometry() != null) {
						mGoogleLocation = mGoogleAddress.getGeometry().getLocation();
					}
					updateCountryData(country);
				} else {
					Utils.showToast(FoodpandaApplication.getAppContext(),
							R.string.NEXTGEN_COUNTRY_NOT_SUPPORTED);
				}
			} else {
				onCountriesList(response);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
		}

	}

	/**
	 * The stored code is used first, then the user's country; a list with one country is used when
	 * no code matches, and otherwise an unmatched code changes nothing.
	 */
	public void onCountriesList(ArrayList<Country> countries) {
		String countryCode = SharedPreferencesData.getCountryCode();
		if(TextUtils.isEmpty(countryCode)) {
			countryCode = Utils.getUserCountry(FoodpandaApplication.getAppContext());
		}
		Country country = Utils.getCountryWithCode(countryCode, countries);
		if(country == null && countries != null && countries.size() == 1) {
			country = countries.get(0);
		}
		if(country != null) {
			updateCountryData(country);
		}
	}

	private GoogleRequest.GoogleResponseListener<GoogleReverseGeocodeAnswer> mGoogleAnswerListener
			= new GoogleRequest.GoogleResponseListener<GoogleReverseGeocodeAnswer>() {

		@Override
		public void onSuccess(GoogleReverseGeocodeAnswer data) {
			// Only an answer from which a details address can be taken continues to the country
			// check.
			GoogleDetailsAddress detailsAddress = LocationHandler.getDetailsAddress(data);
			if(detailsAddress != null) {
				getCountryAndStartServerGeocode(detailsAddress);
			}
		}

	};

	private Response.ErrorListener mGoogleErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {


		}

	};



	/**
	 * A null or failed answer falls back to the current configuration, so language choice and
	 * events still run; with none stored nothing happens.
	 */
	private class ConfigurationResponseListener implements VolleyListener<ApiConfiguration> {

		@Override
		public void onResponse(ApiConfiguration data) {
			if(data != null) {
				updateCountryApiConfiguration(data);
			} else {
				updateCountryApiConfiguration(mLocalData != null ? mLocalData.getApiConfiguration() : null);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			updateCountryApiConfiguration(mLocalData != null ? mLocalData.getApiConfiguration() : null);

		}

	}

	/**
	 * Same language code only swaps the object; a new code cancels all requests, posts the change
	 * and reloads city and areas in the new language.
	 */
	public void updateCountryLanguage(Language language) {
		if (language != null) {
			// Only reload the data if the language code has changed
			CountryLocalData localData = mLocalData;
			if(localData.getLanguage() != null
					&& localData.getLanguage().getLanCode().equals(language.getLanCode())) {
				localData.setLanguage(language);
			} else {
				localData.setLanguage(language);
				Utils.cancelAllRequests();
				EventBus.getDefault().post(
						new LanguageChangedEvent(language, mCurrentInstanceCount));
				reloadData();
			}
		}
	}

	/**
	 * The area request is started only when a main or sub area is selected, and its named tag
	 * replaces any pending area reload.
	 */
	public void reloadData() {
		CountryLocalData localData = mLocalData;
		if(localData != null) {
			// First load all the cities, then the areas
			if(localData.getCity() != null) {
				new GetAllCitiesRequest(mLoadingListener, new ReloadCityListener()).start();
			}
			if(localData.getMainArea() != null || localData.getSubArea() != null) {
				JsonRequest<?> request = new GetCityRequest(mLocalData.getCity(), mLoadingListener,
					new ReloadAreasListener());
				startRequest(request, AREA_REQUEST_TAG);
			}
		}
	}

	private class ReloadCityListener implements VolleyListener<ArrayList<City>> {

		@Override
		public void onResponse(ArrayList<City> response) {
			// If the city is no longer available, clear the selected city and its areas
			if(mLocalData != null && mLocalData.getCity() != null) {
				// The city is matched by id; a match is reselected with newCity false so the areas
				// stay, while no match clears the city and all areas.
				City city = Utils.getCityWithId(mLocalData.getCity().getId(), response);
				if(city != null) {
					setSelectedCity(city, false);
				} else {
					setSelectedCity(null, true);
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {

		}

	}

	private class ReloadAreasListener implements VolleyListener<ServerAnswer<Area>> {

		@Override
		public void onResponse(ServerAnswer<Area> response) {
			if(response != null && mLocalData != null &&
					mLocalData.getApiConfiguration() != null) {
				// Districts are matched as main areas; otherwise areas are matched as sub areas.
				if(mLocalData.getApiConfiguration().isHasDistrict()) {
					updateMainAreas(response.getDataList());
				} else if(mLocalData.getApiConfiguration().isHasArea()) {
					updateAreas(response.getDataList());
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {

		}

	}

	/**
	 * The main area is matched by id; with no match it is cleared with the flag true, which also
	 * clears the sub area.
	 */
	private void updateMainAreas(ArrayList<Area> areas) {
		CountryLocalData localData = mLocalData;
		if(areas != null && localData != null && localData.getMainArea() != null) {
			Area area = localData.getMainArea();
			boolean found = false;
			for(Area a : areas) {
				if(a.getId() == area.getId()) {
					setSelectedMainArea(a, false);
					found = true;
					break;
				}
			}
			if(!found) {
				setSelectedMainArea(null, true);
			}
		}
	}

	/**
	 * Flattens each main area followed by its children and empties the child lists, then sorts;
	 * e.g. [A(a1, a2), B] becomes [A, a1, a2, B] before sorting. The current sub area is then
	 * matched by id or cleared.
	 */
	private void updateAreas(ArrayList<Area> mainAreas) {
		ArrayList<Area> realAreas = new ArrayList<>();
		if(mainAreas != null) {
			for(Area area : mainAreas) {
				realAreas.add(area);
				if(area.getSubAreas() != null) {
					realAreas.addAll(area.getSubAreas());
					area.getSubAreas().clear();
				}
			}
		}
		Collections.sort(realAreas);
		CountryLocalData localData = mLocalData;
		if(localData != null && localData.getSubArea() != null) {
			Area area = localData.getSubArea();
			boolean found = false;
			for(Area a : realAreas) {
				if(a.getId() == area.getId()) {
					setSelectedSubArea(a, false);
					found = true;
					break;
				}
			}
			if(!found) {
				setSelectedSubArea(null, true);
			}
		}
	}

	public CountryLocalData getLocalData() {
		return mLocalData;
	}

	public long getCurrentInstanceCount() {
		return mCurrentInstanceCount;
	}

	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public AddressUtils setUseDefaultLanguage(boolean useDefaultLanguage) {
		mUseDefaultLanguage = useDefaultLanguage;
		return this;
	}

	/**
	 * This determines whether the utils are set to use the original configuration,
	 * or if the data is saved for later retrieval
	 */
	private boolean mUseOriginalConfiguration = false;
}
