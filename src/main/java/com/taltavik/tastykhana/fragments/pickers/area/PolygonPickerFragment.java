/*
 * Lets the user search for an area by typing, shows the matches in a list and reports the picked
 * area. Each edit reaches afterTextChanged, which cancels pending work. For two or more characters
 * that differ from the last search, it schedules a delayed task on a single-thread executor. That
 * task posts the text to a Handler, which builds the request and starts it with a shared tag.
 * Results fill the adapter through onResponse. A click either fetches extended details first or
 * hands the area straight to the listener found at attach time. City, area and search text survive
 * recreation through arguments or saved state, and bus events can change them while a view exists.
 */
package com.taltavik.tastykhana.fragments.pickers.area;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.ItemsPickerAdapter;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.callbacks.addressHandler.AreaChangedEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.CityChangedEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.LanguageChangedEvent;
import com.taltavik.tastykhana.custom.fragments.FoodpandaDialogWithHeader;
import com.taltavik.tastykhana.custom.views.FormElementEditText;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.City;
import com.taltavik.tastykhana.data.models.ServerAnswer;
import com.taltavik.tastykhana.data.models.configuration.FormConfiguration;
import com.taltavik.tastykhana.data.models.configuration.FormElement;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetAreaByPolygon;
import com.taltavik.tastykhana.net.requests.GetAreaByPolygonDetails;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.UrlUtils;
import com.taltavik.tastykhana.utils.Utils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PolygonPickerFragment extends FoodpandaDialogWithHeader implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		TextWatcher, VolleyListener<ServerAnswer<Area>> {

	/**
	 * Keys shared by getParams, onCreate and onSaveInstanceState, so arguments and saved state are
	 * read back the same way.
	 */
	protected static final String CONFIGURATION_BUNDLE = "configuration";
	protected static final String CITY_BUNDLE = "city";
	protected static final String AREA_BUNDLE = "area";
	protected static final String CURRENT_SEARCH_BUNDLE = "currentSearch";
	protected static final String IS_FIRST_BUNDLE = "is_first";


	/**
	 * Debounce delay in milliseconds between the last accepted edit and the search request.
	 */
	private static final int DELAY_FOR_REQUEST = 500;
	/**
	 * Put on every search and details request, so they can be cancelled together as a group.
	 */
	protected static final String REQUEST_TAG="request_tag";

	private ItemsPickerAdapter<Area> mAdapter;
	private ScheduledFuture<?> mRequestTimerTask;
	private PolygonAreaPickerListener mListener;

	private ScheduledThreadPoolExecutor mTimer;
	/**
	 * Bound to the looper of the thread that creates the fragment, so handleMessage starts
	 * requests there rather than on the executor thread.
	 */
	private Handler mHandler=new TimerHandler(this);
	protected FormElementEditText mSearchEditText;

	protected City mCity;
	private Area mArea;
	private String mCurrentSearch;

	/**
	 * Last clicked list item, kept so its short address can be copied onto the detailed area
	 * returned later.
	 */
	private Area mCurrentArea;

	/**
	 * Receives the details fetched for a clicked item; responses that arrive after the fragment
	 * has left its activity are ignored.
	 */
	protected VolleyListener<Area> mAreaDetailsListener=new VolleyListener<Area>() {

		@Override
		public void onResponse(Area response) {
			if(getActivity()==null)
				return;
			if(response!=null) {
				// Keeps the short address shown in the list on the area that is passed on.
				if(mCurrentArea!=null)
					response.setShortFormattedAddress(mCurrentArea.getShortFormattedAddress());
				searchForVendors(response);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {

		}
	};

	/**
	 * Implemented by the parent fragment or the host activity to receive the picked area.
	 */
	public interface PolygonAreaPickerListener{
		public void onItemSelected(Area area);
	}

	/**
	 * Null values are left out of the bundle, so onCreate reads them back as null; the
	 * show_loading flag is stored under a literal key rather than one of the constants.
	 */
	protected static Bundle getParams(String currentSearch, City city, Area area,
								   boolean showLoadingInitially, boolean isFirst){
		Bundle bundle= new Bundle();

		if(currentSearch!=null)
			bundle.putString(CURRENT_SEARCH_BUNDLE, currentSearch);
		if(city!=null)
			bundle.putParcelable(CITY_BUNDLE, city);
		if(area!=null)
			bundle.putParcelable(AREA_BUNDLE, area);

		bundle.putBoolean(IS_FIRST_BUNDLE,isFirst);

		bundle.putBoolean("show_loading",showLoadingInitially);

		return bundle;
	}

	public static PolygonPickerFragment getInstance(String currentSearch, City city, Area area,
												 boolean showLoadingInitially, boolean isFirst){
		PolygonPickerFragment fragment= new PolygonPickerFragment();
		fragment.setArguments(getParams(currentSearch,city,area,showLoadingInitially, isFirst));
		return fragment;
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// A parent fragment that implements the listener wins over the activity; if neither does,
		// mListener stays null and picks are not reported.
		if (getParentFragment() instanceof PolygonAreaPickerListener) {
			try {
				mListener = (PolygonAreaPickerListener) getParentFragment();
			} catch (ClassCastException e1) {}
		} else {
			if (activity instanceof PolygonAreaPickerListener) {
				try {
					mListener = (PolygonAreaPickerListener) activity;
				} catch (ClassCastException e) {
				}
			}
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener=null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// One worker thread for the debounce tasks, created per fragment and shut down in
		// onDestroy.
		mTimer=new ScheduledThreadPoolExecutor(1);
		// Saved state wins over arguments, so edits made after creation are restored instead of
		// the initial values.
		if (savedInstanceState != null) {
			// mSearchEditText is still null here, so setCurrentSearch only stores the text.
			setCurrentSearch(savedInstanceState.getString(CURRENT_SEARCH_BUNDLE));
			mCity= savedInstanceState.getParcelable(CITY_BUNDLE);
			mArea= savedInstanceState.getParcelable(AREA_BUNDLE);
		} else if (getArguments() != null) {
			setCurrentSearch(getArguments().getString(CURRENT_SEARCH_BUNDLE));
			mCity= getArguments().getParcelable(CITY_BUNDLE);
			mArea= getArguments().getParcelable(AREA_BUNDLE);
		}

		// Starts empty; onNewAreas fills it.
		mAdapter = new ItemsPickerAdapter<>(null);
	}

	@Override
	public View getNormalView(LayoutInflater layoutInflater,
                              ViewGroup container, Bundle savedInstanceState) {
		View view = layoutInflater.inflate(R.layout.polygon_picker_layout,
				container, false);

		view.findViewById(R.id.cancelSearchButton).setOnClickListener(this);
		mSearchEditText=(FormElementEditText)view.findViewById(R.id.searchEditText);
		formatSearchField();
		// The field is focused and the keyboard shown only when the picker was opened with the
		// isFirst flag.
		if (getArguments()!=null && getArguments().getBoolean(IS_FIRST_BUNDLE, false)) {
			mSearchEditText.requestFocus();
			showKeyboard();
		}
		// The watcher is added before the stored search is pushed into the field, so that change
		// runs afterTextChanged and starts a search.
		mSearchEditText.addTextChangedListener(this);
		// mCurrentSearch is cleared first because afterTextChanged skips text equal to it; a
		// restored "Main St" would otherwise appear in the field without being searched.
		if(!TextUtils.equals(mCurrentSearch, mSearchEditText.getText().toString())){
			String s=mCurrentSearch;
			this.mCurrentSearch="";
			setCurrentSearch(s);
		}
		ListView listView=(ListView)view.findViewById(android.R.id.list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		return view;
	}

	@SuppressWarnings("unused")
	public void onEvent(LanguageChangedEvent e){
		if(mSearchEditText!=null)
			formatSearchField();

		if (!TextUtils.isEmpty(mCurrentSearch)) {
			onNewAreas(null);
			searchForAddresses(mCurrentSearch);
		}
	}

	/**
	 * Applies every address-form element whose picker type is address to the search field; nothing
	 * happens when the configuration or its API part is missing.
	 */
	protected void formatSearchField(){
		if(ConfigurationStore.getConfiguration()!=null && ConfigurationStore.getConfiguration().getApiConfiguration()!=null) {
			FormConfiguration addressFormConfiguration = ConfigurationStore.getConfiguration().getApiConfiguration().getCustomerAddressConfiguration();
			if(addressFormConfiguration!=null)
				for(FormElement element:addressFormConfiguration.getFormElements())
					if("address".equalsIgnoreCase(element.getPickerType()))
						mSearchEditText.format(element);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The guard prevents a second registration; onDestroyView unregisters, so events arrive
		// only while a view exists.
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
	}
	@Override
	public int getType() {
		return 5;
	}

	@SuppressWarnings("unused")
	public void onEvent(CityChangedEvent event){
		setCity(event.newCity);
	}

	@SuppressWarnings("unused")
	public void onEvent(AreaChangedEvent event){
		// Type 3 replaces the search text, which starts a search through the watcher when a view
		// exists; type 2 only replaces the area sent with later requests.
		if(event.type== 3){
			Area area= event.newArea;
			setCurrentSearch(area==null?"":area.toString());
		}else if(event.type== 2){
			setArea(event.newArea);
		}
	}

	@Override
	protected String getScreenName() {
		return "Address Selection Screen";
	}
	
	/**
	 * Builds the request from the encoded text, the city and the current area id, with 0 when no
	 * area is set; subclasses override this to use another request.
	 */
	protected JsonRequest<?> getAreasRequest(String search){
		if(mCity !=null)
			GTMUtils.pickersAddressSearch(mCity.getName(), search);
		int areaId=0;
		if(mArea !=null)
			areaId= mArea.getId();
		String s= UrlUtils.encodeString(search);
		return new GetAreaByPolygon(s, mCity, areaId, this, this);
	}

	private void cancelRequests(){
		// The pending debounce task is cancelled first, with a search it already handed to the
		// Handler, then any tagged requests already in flight, so a stale result cannot overwrite
		// newer input.
		if(mRequestTimerTask!=null && !mRequestTimerTask.isDone())
			mRequestTimerTask.cancel(true);
		mHandler.removeMessages(0);
		Utils.cancelAllRequests(REQUEST_TAG);
	}
	
	// The request is sent after a short delay so that fast typing does not fire one per keystroke
	private void searchForAddresses(final String newSearch){
		// Empty text schedules nothing.
		if(!TextUtils.isEmpty(newSearch)) {
			TimerTask task=new TimerTask() {
				
				@Override
				public void run() {
					mHandler.obtainMessage(0, newSearch).sendToTarget();
				}
			};
			// Only the newest future is kept, which is what cancelRequests can stop.
			mRequestTimerTask=mTimer.schedule(task, DELAY_FOR_REQUEST, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(CURRENT_SEARCH_BUNDLE,mCurrentSearch);
		outState.putParcelable(CITY_BUNDLE, mCity);
		outState.putParcelable(AREA_BUNDLE, mArea);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// On the details path the area is passed on only after the second request answers; an area
		// without an extended details id is passed on at once.
		mCurrentArea =mAdapter.getItem(position);
		if(mCurrentArea !=null){
			if(mCurrentArea.getExtendedDetailsId()!=null){
				GetAreaByPolygonDetails request=new GetAreaByPolygonDetails(mCurrentArea.getExtendedDetailsId(), this, mAreaDetailsListener);
				request.setTag(REQUEST_TAG);
				request.start();
			}else
				searchForVendors(mCurrentArea);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// In-flight requests are dropped on every edit, even when the text is unchanged.
		Utils.cancelAllRequests(REQUEST_TAG);
		// Fewer than two characters clears the list instead of searching: "a" clears it, while
		// "ab" schedules a search 500 ms later.
		if(TextUtils.isEmpty(s) || (s!=null && s.length()<2)){
			cancelRequests();
			if(mAdapter!=null)
				mAdapter.setList(null);
		}else if(!s.toString().equals(mCurrentSearch)){
			cancelRequests();
			searchForAddresses(s.toString());
		}
		// Stored after the comparison, so the next edit is compared against this text.
		mCurrentSearch=s.toString();
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.cancelSearchButton)
			setCurrentSearch("");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// A search still waiting out its delay is dropped too, so it cannot start on a closed picker.
		cancelRequests();
		// Stops the worker thread; no search can be scheduled after this.
		mTimer.shutdownNow();
	}
	
	/**
	 * Holds the fragment weakly so a queued message does not keep it alive; once the fragment has
	 * been collected, the search is skipped.
	 */
	private static class TimerHandler extends Handler{
		
		private final WeakReference<PolygonPickerFragment> mInstance;
		
		public TimerHandler(PolygonPickerFragment instance){
			this.mInstance= new WeakReference<>(instance);
		}

		@Override
		public void handleMessage(Message msg) {
			PolygonPickerFragment instance= this.mInstance.get();
			if(instance!=null){
				JsonRequest<?> request=instance.getAreasRequest((String) msg.obj);
				request.setTag(REQUEST_TAG);
				request.start();
			}
		}
	}

	/**
	 * Tagged requests are cancelled before reporting, so a late search result cannot refill the
	 * list after a pick.
	 */
	private void searchForVendors(Area area){
		if(area!=null){
			Utils.cancelAllRequests(REQUEST_TAG);
			if(mListener !=null)
				mListener.onItemSelected(area);
		}
	}
	
	public void setCity(City city){
		this.mCity=city;
	}
	
	public void setArea(Area area){
		this.mArea= area;
	}
	
	/**
	 * Null becomes empty. With a view, the text goes through the field, so the watcher updates
	 * mCurrentSearch and searches, and the cursor moves to the end; without a view the text is
	 * only stored for getNormalView.
	 */
	public void setCurrentSearch(String search){
		if(search==null)
			search="";
		if(mSearchEditText!=null){
			mSearchEditText.setText(search);
			mSearchEditText.setSelection(search.length());
		}else
			this.mCurrentSearch=search;
	}

	@Override
	protected String getTitleAsString() {
		// Uses the label of the configured address element, or null when there is none.
		FormElement el=FormElement.getElementForType("address");
		return el!=null?el.getLabel():null;
	}

	@Override
	protected int getTitleAsIntResource() {
		return R.string.NEXTGEN_ADDRESS;
	}

	@Override
	protected boolean isSearchAllowed() {
		return false;
	}

	@Override
	public void onSearchTextChanged(String string) {
		
	}

	/**
	 * A null result leaves the current list unchanged.
	 */
	protected void onNewAreas(ArrayList<Area> result){
		if(mAdapter!=null && result!=null)
			mAdapter.setList(result);
	}

	@Override
	public void onResponse(ServerAnswer<Area> response) {
		if(response!=null)
			onNewAreas(response.getDataList());
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// When the server reports that the area does not exist, the area and the configuration's
		// sub area are cleared and the same text is searched again with area id 0.
		if(error instanceof ApiError
				&& ("ApiObjectDoesNotExistException".equals(((ApiError)error).getExceptionType())) &&
				mArea!=null){
			mArea=null;
			ConfigurationStore.getConfiguration().setSubArea(null);
			searchForAddresses(mCurrentSearch);
		}
		onNewAreas(null);
	}

	public void showKeyboard() {
		if(mSearchEditText!=null) {
			// Posted to the field's queue, so it runs after the current view setup finishes.
			mSearchEditText.post(new Runnable() {
				@Override
				public void run() {
					Utils.showKeyboard(getActivity(), mSearchEditText);
				}
			});
		}
	}
}
