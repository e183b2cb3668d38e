/*
 * Shows up to four location pickers (city, district, area, address) for an address form and shows
 * or hides each one according to the current API configuration. Taps go to a listener, which opens
 * the matching picker. Until initView sets that listener, getLocalData reads the configuration
 * store and every has*Picker check returns false, so all fields stay hidden. Selection changes
 * arrive as EventBus events. Those events are filtered by the handler's instance count, and each
 * one rewrites a single field from the event value or from the stored local data.
 * validateResturantSearchFields and getParams read the same stored selections, either to report
 * the first missing one or to build search parameters.
 */
package com.taltavik.tastykhana.custom.views.address;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.addressHandler.AddressHandlerEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.AreaChangedEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.CityChangedEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.CountryChangedEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.CountryConfigChangedEvent;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.Address;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.City;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.configuration.ApiConfiguration;
import com.taltavik.tastykhana.data.models.configuration.FormConfiguration;
import com.taltavik.tastykhana.data.models.configuration.FormElement;
import com.taltavik.tastykhana.utils.AddressUtils;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

public class AddressView extends FrameLayout implements View.OnClickListener {
	private FoodPandaTextView mCityTextView;
	private FoodPandaTextView mAreaTextView, mDistrictTextView , mAddressTextView;
	/**
	 * The form element whose picker type is "address", captured in setPickersLabels; getParams
	 * uses its field name as the key for the displayed address text.
	 */
	private FormElement mPolygonFormElement;
	/**
	 * Null until initView and again after detach; while it is null, every has*Picker check is
	 * false and events are ignored.
	 */
	private AreaFragmentListener mListener = null;


	public AddressView(Context context) {
		super(context);
		init();
	}

	public AddressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AddressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AddressView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * The listener must be set first, because setAddress and every visibility check depend on it;
	 * the full refresh afterwards shows the fields the configuration allows.
	 */
	public void initView(AreaFragmentListener listener,Address address){
		mListener = listener;
		setAddress(address);
		updateLocalDataDisplayed();

	}
	/**
	 * Has no effect before initView, since there is no handler to write the address into.
	 */
	public void setAddress(Address address){
		if (mListener!=null)
			updateAddress(address,mListener.getAddressHandler());
	}

	/**
	 * Unregistering here stops the bus from delivering events to a detached view; init runs only
	 * from the constructors, so re-attaching does not register again.
	 */
	@Override
    protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mListener = null;
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * Runs from every constructor, before any listener exists, so the labels come from the
	 * configuration store and the refresh leaves all four fields hidden; the inflated layout is
	 * attached as a child of this view.
	 */
	private void init() {
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.address_area_layout, this);
		mCityTextView = (FoodPandaTextView) rootView.findViewById(R.id.cityButton);
		mCityTextView.setOnClickListener(this);
		mDistrictTextView = (FoodPandaTextView) rootView.findViewById(R.id.districtButton);
		mDistrictTextView.setOnClickListener(this);
		mAreaTextView = (FoodPandaTextView) rootView.findViewById(R.id.areaButton);
		mAreaTextView.setOnClickListener(this);
		mAddressTextView = (FoodPandaTextView) rootView.findViewById(R.id.addressButton);
		mAddressTextView.setOnClickListener(this);
		setPickersLabels();
		updateLocalDataDisplayed();
		// The check avoids registering the same view with the bus twice.
		if(!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
	
	/**
	 * showPicker receives the codes used in onClick: 2 city, 3 district, 4 area, 5 address.
	 */
	public interface AreaFragmentListener {
		public void showPicker(int type);
		AddressUtils getAddressHandler();
		void showRestaurants();
	}

	/**
	 * Accepts an event only when it carries the handler's current instance count, so events posted
	 * for an earlier handler instance are dropped.
	 */
	private boolean isValidEvent(AddressHandlerEvent event) {
		return mListener != null &&
				mListener.getAddressHandler() != null && 
				mListener.getAddressHandler().getCurrentInstanceCount() == event.currentInstanceCount;
	}
	
	/**
	 * A null city makes updateCityField fall back to the stored city instead of clearing the text.
	 */
	public void onEvent(CityChangedEvent event) {
		if(isValidEvent(event))
			updateCityField(event.newCity);
	}
	
	/**
	 * Not filtered by instance count; passing null makes each field re-read the stored local data
	 * rather than blanking it.
	 */
	public void onEvent(CountryChangedEvent event) {
		updateCityField(null);
		updateDistrictField(null);
		updateAreaField(null);
		updateAddressField(null);
	}

	/**
	 * Type 1 updates the district, type 2 the area and type 3 the address. When an area picker has
	 * an address picker after it, only a new address shows restaurants; without an address picker,
	 * a new area does.
	 */
	public void onEvent(AreaChangedEvent event) {
		if(isValidEvent(event)) {
			if(event.type == 1) {
				updateDistrictField(event.newArea);
			} else if(event.type == 2) {
				updateAreaField(event.newArea);
				if(event.newArea != null && event.isNewArea){
					if(!hasAddressPicker() && null !=mListener)
						mListener.showRestaurants();
				}
			} else if (event.type == 3){
				updateAddressField(event.newArea);
				if (event.newArea!=null && event.isNewArea) {
					if (hasAddressPicker() && mListener != null) {
						mListener.showRestaurants();
					}
				}
			}
		}
		
	}
	
	public void onEvent(CountryConfigChangedEvent event) {
		updateLocalDataDisplayed();
	}
	
	/**
	 * Nothing happens while there is no local data. Each picker checks its prerequisites in the
	 * order city, district, area and shows a toast for the first one missing.
	 */
	@Override
	public void onClick(View v) {
		CountryLocalData data = getLocalData();
		if(data != null) {
			switch (v.getId()) {
				case R.id.cityButton:
					showPicker(2);
					break;
				case R.id.districtButton:
					if(hasCityPicker() && data.getCity() == null) {
						Utils.showToast(getContext(), R.string.NEXTGEN_SELECT_CITY_FIRST);
					}
					else {
						showPicker(3);
					}
					break;
				case R.id.areaButton:
					// -1 means no toast; only the city and district checks set it, while the other
					// branches open the picker or show their own toast directly.
					int resourceId = -1;
					if (hasCityPicker() && data.getCity() == null) {
						resourceId = R.string.NEXTGEN_SELECT_CITY_FIRST;
					} else if (hasDistrictPicker() && data.getMainArea() == null) {
						resourceId = R.string.NEXTGEN_SELECT_DISTRICT_FIRST;
					} else if (Utils.isSubAreaRequired(data.getMainArea(), data.getApiConfiguration())) {
						showPicker(4);
					} else {
						Utils.showToast(getContext(), R.string.NEXTGEN_NOT_REQUIRED);
					}
					if(resourceId >= 0)
						Utils.showToast(getContext(), resourceId);
					break;
				case R.id.addressButton:
					if(hasCityPicker() && data.getCity() == null) {
						Utils.showToast(getContext(), R.string.NEXTGEN_SELECT_CITY_FIRST);
					} else if (hasDistrictPicker() && data.getMainArea() == null) {
						Utils.showToast(getContext(), R.string.NEXTGEN_SELECT_DISTRICT_FIRST);
					} else if (hasAreaPicker() && Utils.isSubAreaRequired(data.getMainArea(), data.getApiConfiguration()) && data.getSubArea() == null){
						Utils.showToast(getContext(),R.string.NEXTGEN_SELECT_AREA_FIRST);
					}else{
						showPicker(5);
					}
				default:
					break;
			}
		}
		
	}
	
	private void showPicker(int type) {
		if (mListener != null) {
			mListener.showPicker(type);
		}
	}

	/**
	 * A null area falls back to the stored sub-area. Whether a sub-area is required is judged from
	 * the stored main area, not from the area passed in. When it is not required, the not-required
	 * text is set and areaText stays empty.
	 */
	private void updateAreaField(Area area) {
		if(mAreaTextView != null) {
			if(hasAreaPicker()) {
				mAreaTextView.setVisibility(View.VISIBLE);
				CountryLocalData data = getLocalData();
				Area subArea = area == null && data != null ? data.getSubArea() : area;
				Area placeArea = null;
				if (data != null) {
					placeArea = data.getMainArea();
				}

				String areaText = "";
				if(data != null) {
					boolean isAreaRequired = Utils.isSubAreaRequired(placeArea, data.getApiConfiguration());
					if(isAreaRequired) {
						areaText = subArea != null ? subArea.getName() : "";
					} else {
						mAreaTextView.setCustomText(R.string.NEXTGEN_NOT_REQUIRED);
					}
				}
				mAreaTextView.setText(areaText);
			} else {
				mAreaTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Uses the postcode when the configuration store reports postcode-based locations and the area
	 * has a postcode. Otherwise it takes the first non-empty value among the short formatted
	 * address, the formatted address and the street. For example, an empty short form and a
	 * formatted "12 Main St" show "12 Main St".
	 */
	private void updateAddressField(Area area) {
		if(mAddressTextView != null) {
			if(hasAddressPicker()) {
				mAddressTextView.setVisibility(View.VISIBLE);
				if(area == null) {
					CountryLocalData data = getLocalData();
					area = data != null ? data.getAddressArea() : null;
				}
				String addressText = "";
				if(area != null) {
					if (ConfigurationStore.getConfiguration()!=null && ConfigurationStore.getConfiguration().getApiConfiguration()!=null && ConfigurationStore.getConfiguration().getApiConfiguration().isLocationPostcode() && !TextUtils.isEmpty(area.getPostCode())){
						addressText = area.getPostCode();
					}else {
						addressText = area.getShortFormattedAddress();
						if (TextUtils.isEmpty(addressText)) {
							addressText = area.getFormattedAddress();
						}
						if (TextUtils.isEmpty(addressText)) {
							addressText = area.getStreet();
						}
					}
				}
				mAddressTextView.setText(addressText);
			} else {
				mAddressTextView.setVisibility(View.GONE);
			}
		}
	}
	private void updateDistrictField(Area area) {
		if(mDistrictTextView != null) {
			if(hasDistrictPicker()) {
				mDistrictTextView.setVisibility(View.VISIBLE);
				if(area == null) {
					CountryLocalData data = getLocalData();
					area = data != null ? data.getMainArea() : null;
				}
				String districtText = "";
				if(area != null) {
					districtText = area.toString();
				}
				mDistrictTextView.setText(districtText);
			} else {
				mDistrictTextView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * A null city falls back to the stored city; with no city at all, the field stays visible with
	 * empty text.
	 */
	private void updateCityField(City city) {
		if(mCityTextView != null) {
			if(hasCityPicker()) {
				if(city == null) {
					CountryLocalData data = getLocalData();
					city = data != null ? data.getCity() : null;
				}
				String cityText = "";
				if(city != null) {
					cityText = city.toString();
				}
				mCityTextView.setText(cityText);
				mCityTextView.setVisibility(View.VISIBLE);
			} else {
				mCityTextView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns the string resource of the first missing selection, checked in the order city,
	 * district, area, address, or -1 when nothing is missing or when the data or configuration is
	 * absent. For example, with a city chosen, districts enabled and no main area, it returns
	 * NEXTGEN_SELECT_DISTRICT_FIRST. An area counts as missing only when the main area requires a
	 * sub-area.
	 */
	public int validateResturantSearchFields() {
		int resourceId = -1;
		CountryLocalData data = getLocalData();
		if(data != null) {
			ApiConfiguration conf = data.getApiConfiguration();

			if (data != null && conf != null) {
				if (data.getCity() == null && conf.isHasCity()) {
					resourceId = R.string.NEXTGEN_SELECT_CITY_FIRST;
				} else if (data.getMainArea() == null && conf.isHasDistrict()) {
					resourceId = R.string.NEXTGEN_SELECT_DISTRICT_FIRST;
				} else if (conf.isHasArea() && data.getSubArea() == null && Utils.isSubAreaRequired(data.getMainArea(), conf)) {
					resourceId = R.string.NEXTGEN_SELECT_AREA_FIRST;
				} else if (data.getAddressArea() == null && conf.isHasAddress()) {
					resourceId = R.string.NEXTGEN_SELECT_ADDRESS_FIRST;
				}
			}
		}
		return resourceId;
	}
	
	public void updateLocalDataDisplayed() {
		updateCityField(null);
		updateDistrictField(null);
		updateAreaField(null);
		updateAddressField(null);
		// Runs last, because the field updates above may have changed which fields are visible.
		updateVisibleSeparators(this);
	}
	
	/**
	 * Walks the children of R.id.rootView, hiding every separator and remembering the first one
	 * after the last shown field; that separator is shown again only when another visible TextView
	 * follows. For example, with City visible, separator A, District gone, separator B and Area
	 * visible, A is shown and B stays hidden.
	 */
	private void updateVisibleSeparators(View view) {
		if(view != null) {
			ViewGroup root = (ViewGroup) view.findViewById(R.id.rootView);
			int childCount = root.getChildCount();
			boolean isShowSeparator = false;
			View extraSeparator = null;
			for(int i = 0; i < childCount; i++) {
				View subView = root.getChildAt(i);
				if(subView instanceof TextView) {
					if(subView.getVisibility() == View.VISIBLE) {
						if(isShowSeparator) {
							if(extraSeparator != null) {
								extraSeparator.setVisibility(View.VISIBLE);
								extraSeparator = null;
							}
						}
						isShowSeparator = true;
					}
				} else if(subView.getId() == R.id.separator) {
					subView.setVisibility(View.GONE);
					if(extraSeparator == null) {
						extraSeparator = subView;
					}
				}
			}
		}
	}
	
	/**
	 * Each of the four has*Picker checks returns false when there is no listener, no local data or
	 * no API configuration.
	 */
	private boolean hasDistrictPicker() {
		boolean supportsDistrict = false;
		if(mListener != null) {
			CountryLocalData localData = getLocalData();
			if(localData != null && localData.getApiConfiguration() != null) {
				supportsDistrict = localData.getApiConfiguration().isHasDistrict();
			}
		}
		return supportsDistrict;
	}
	private boolean hasAreaPicker() {
		boolean supportsArea = false;
		if(mListener != null) {
			CountryLocalData localData = getLocalData();
			if(localData != null && localData.getApiConfiguration() != null) {
				supportsArea = localData.getApiConfiguration().isHasArea();
			}
		}
		return supportsArea;
	}
	private boolean hasAddressPicker() {
		boolean supportsAddress = false;
		if(mListener != null) {
			CountryLocalData localData = getLocalData();
			if(localData != null && localData.getApiConfiguration() != null) {
				supportsAddress = localData.getApiConfiguration().isHasAddress();
			}
		}
		return supportsAddress;
	}
	private boolean hasCityPicker() {
		boolean supportsCity = false;
		if(mListener != null) {
			CountryLocalData localData = getLocalData();
			if(localData != null && localData.getApiConfiguration() != null) {
				supportsCity = localData.getApiConfiguration().isHasCity();
			}
		}
		return supportsCity;
	}
	
	/**
	 * The configuration store is used only when there is no listener; with a listener, the
	 * handler's data is returned even if it is null.
	 */
	private CountryLocalData getLocalData() {
		CountryLocalData data = ConfigurationStore.getConfiguration();
		if (mListener != null) {
			data = mListener.getAddressHandler().getLocalData();
		}
		return data;
	}

	/**
	 * Matches picker types without regard to case and ignores any other type; if a type appears
	 * more than once, the later element's label wins. The address element is kept for getParams.
	 */
	private void setPickersLabels(){
		CountryLocalData localData = getLocalData();
		if(localData != null && localData.getApiConfiguration() != null) {
			FormConfiguration formConfiguration = localData.getApiConfiguration().getCustomerAddressConfiguration();
			if (formConfiguration!=null){
				for (FormElement formElement : formConfiguration.getFormElements()) {
					if ("district".equalsIgnoreCase(formElement.getPickerType())) {
						mDistrictTextView.setCustomHint(formElement.getLabel());
					} else if ("city".equalsIgnoreCase(formElement.getPickerType())) {
						mCityTextView.setCustomHint(formElement.getLabel());
					} else if ("area".equalsIgnoreCase(formElement.getPickerType())) {
						mAreaTextView.setCustomHint(formElement.getLabel());
					} else if ("address".equalsIgnoreCase(formElement.getPickerType())) {
						mPolygonFormElement = formElement;
						mAddressTextView.setCustomHint(formElement.getLabel());
					}
				}
			}
		}
	}

	/**
	 * Keys come out sorted because of the TreeMap. city_id is added whenever a city is set. With
	 * an address picker, the coordinates, the area id and the displayed address text under the
	 * form's field name are added. In postcode mode, address_line1 is also added unless that is
	 * already the field name.
	 */
	public TreeMap<String,String> getParams(){
		TreeMap<String, String> params = new TreeMap<>();
		CountryLocalData data = getLocalData();
		if(data != null )
		{
			if(data.getCity() != null){
				params.put("city_id", Integer.toString(data.getCity().getId()));
			}
			if (hasAddressPicker()){
				if(data.getAddressArea() != null){
					// Appending an empty string turns the primitive coordinates into their decimal
					// text.
					params.put("latitude", (data.getAddressArea().getLatitudeAsPrimitive()+"") );
					params.put("longitude", (data.getAddressArea().getLongitudeAsPrimitive()+""));
				}
				if (data.getSubArea()!=null){
					params.put("area_id",data.getSubArea().getId()+"");
				}
				if(mPolygonFormElement != null && mAddressTextView != null) {
					// Sends the displayed text, which in postcode mode is the postcode rather than
					// the address.
					params.put(mPolygonFormElement.getFieldName(), mAddressTextView.getText().toString());
					if (data.getApiConfiguration()!=null && data.getApiConfiguration().isLocationPostcode() && !TextUtils.equals(mPolygonFormElement.getFieldName(),"address_line1") && data.getAddressArea() != null){
						params.put("address_line1",data.getAddressArea().getFormattedAddress());
					}
				}
			}else{
				if (data.getSubArea()!=null){
					params.put("area_id",data.getSubArea().getId()+"");
				}
			}
			// In postcode mode without polygons, the postcode is read from the area field's
			// displayed text.
			if ( data.getApiConfiguration() !=null && data.getApiConfiguration().isLocationPostcode() && !data.getApiConfiguration().isLocationPolygons() && mAreaTextView!=null){
				params.put("postcode", mAreaTextView.getText().toString());
			}
		}
		return params;
	}
	/**
	 * Copies a saved address into the handler. The city is always written, and the main area only
	 * when districts are enabled, each flagged as new when it differs from the stored value. With
	 * an address picker, the converted area becomes the address area and the top area becomes the
	 * sub-area; otherwise the converted area is the sub-area.
	 */
	private void updateAddress(Address address, AddressUtils addressHandler)
	{
		if(address != null && addressHandler != null) {
			City city = address.getCity();
			// A missing city counts as new unless the stored city is missing too.
			boolean isNewCity = addressHandler.getLocalData() == null || !(city == null ? addressHandler.getLocalData().getCity() == null : city.equals(addressHandler.getLocalData().getCity()));
			addressHandler.setSelectedCity(address.getCity(), isNewCity);
			if(hasDistrictPicker()) {
				Area mainArea = address.getTopArea();
				// Same rule as for the city: the main area is new when there is no local data or
				// it does not equal the stored one.
				boolean isNewMainArea = addressHandler.getLocalData() == null || !(mainArea == null ? addressHandler.getLocalData().getMainArea() == null : mainArea.equals(addressHandler.getLocalData().getMainArea()));
				addressHandler.setSelectedMainArea(mainArea, isNewMainArea);
			}
			Area subArea = address.convertAddress();
			if (hasAddressPicker()){
				addressHandler.updateSelectedAddressArea(subArea, true);
				subArea = address.getTopArea();
			}
			if(hasAreaPicker())
				addressHandler.setSelectedSubArea(subArea, true);
		}
	}
}
