/*
 * Renders the vendor filter panel from the shared VendorFilterHandler singleton and keeps the two
 * in step both ways. Cuisine and quick filter checkboxes and the sort spinner are built from the
 * handler's state in onViewCreated. User changes go straight to the handler, while EventBus
 * events, received between onViewCreated and onDestroyView, push outside changes back into the
 * views. When a view is set from code its listener is detached first, so the change is not sent
 * back to the handler.
 */
package com.taltavik.tastykhana.fragments.restaurant;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.SortAdapter;
import com.taltavik.tastykhana.callbacks.filters.CuisineChangedEvent;
import com.taltavik.tastykhana.callbacks.filters.FiltersClearedEvent;
import com.taltavik.tastykhana.callbacks.filters.FiltersListChanged;
import com.taltavik.tastykhana.callbacks.filters.QuickFilterChangedEvent;
import com.taltavik.tastykhana.callbacks.filters.SortChangedEvent;
import com.taltavik.tastykhana.custom.fragments.FoodpandaFragment;
import com.taltavik.tastykhana.custom.views.FPCheckbox;
import com.taltavik.tastykhana.custom.views.FPRadioButton;
import com.taltavik.tastykhana.data.models.vendors.FoodCharacteristic;
import com.taltavik.tastykhana.utils.TypefaceFactory;
import com.taltavik.tastykhana.utils.VendorFilterHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class FilterVendorsFragment extends FoodpandaFragment implements OnCheckedChangeListener, OnItemSelectedListener{

	public static final String BUNDLE_FILTER_HANDLER = "handler";
	
	private Spinner mSortSpinner;
	private ViewGroup mCuisinesHolder;
	private ViewGroup mQuickFiltersHolder;
	private FPRadioButton mAllCuisinesView;
	private View mQuickFiltersLayout;
	/**
	 * Set when the All button clears cuisines itself; the next type 1 FiltersClearedEvent consumes
	 * it instead of clearing the checkboxes again.
	 */
	private boolean mPreventChangeOnCuisineFilters = false;
	
	/**
	 * Quick filter checkboxes carry their filter id as an Integer tag, which this listener passes
	 * to the handler with the new state.
	 */
	private OnCheckedChangeListener mQuickFiltersListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			VendorFilterHandler.getInstance().setQuickFilterChecked((Integer)buttonView.getTag(), isChecked, getActivity());
		}
	};
	
	public FilterVendorsFragment() {
		super();
	}
	
	public static FilterVendorsFragment getInstance(){
		FilterVendorsFragment fragment = new FilterVendorsFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){
			// An instance that still exists is kept; the parcelled copy is used only when the
			// singleton is gone.
			if(VendorFilterHandler.isInstanceNull()){
				VendorFilterHandler handler = savedInstanceState.getParcelable(BUNDLE_FILTER_HANDLER);
				VendorFilterHandler.setInstance(handler);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.filter_vendors_layout, container, false);
		mSortSpinner = (Spinner)view.findViewById(R.id.sortSpinner);
		mSortSpinner.setOnItemSelectedListener(this);
		mCuisinesHolder = (ViewGroup)view.findViewById(R.id.cuisinesLayout);
		mQuickFiltersHolder = (ViewGroup)view.findViewById(R.id.quickFilters);
		mAllCuisinesView = (FPRadioButton)view.findViewById(R.id.allCuisinesButton);
		mAllCuisinesView.setOnCheckedChangeListener(this);
		mQuickFiltersLayout = view.findViewById(R.id.quickFiltersView);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setCuisines(VendorFilterHandler.getInstance().getCuisines());
		setQuickFilters(VendorFilterHandler.getInstance().getAllQuickFilters());
		createSortAdapter();
		updateAllCuisinesView();

		// EventBus rejects a second registration of the same subscriber, so registration is
		// checked first.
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
	public void onSaveInstanceState(Bundle outState) {
		// The handler singleton itself is stored, so all filter and sort state comes back through
		// onCreate rather than from the views.
		outState.putParcelable(BUNDLE_FILTER_HANDLER, VendorFilterHandler.getInstance());
		super.onSaveInstanceState(outState);
	}
	
	private void updateAllCuisinesView(){
		if(mAllCuisinesView != null){
			// The listener is removed while the state is set from code; otherwise onCheckedChanged
			// would treat it as a tap on All and clear every cuisine.
			mAllCuisinesView.setOnCheckedChangeListener(null);
			// All is checked exactly when no cuisine is selected: zero current cuisines checks it,
			// one or more unchecks it.
			if(VendorFilterHandler.getInstance().getCurrentCuisines().size() > 0 ){
				mAllCuisinesView.setChecked(false);
			}else{
				mAllCuisinesView.setChecked(true);
			}
			mAllCuisinesView.setOnCheckedChangeListener(this);
		}
	}
	
	@Override
	public void	onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// The label is set after the framework has restored the view's saved state.
		mAllCuisinesView.setCustomText(R.string.NEXTGEN_ALL);
	}
	
	private void clearSelectedCuisines(){
		// Separators sit between the checkboxes, so only Checkable children are reset; the cuisine
		// listener stays attached, so each box unchecked here reports false to the handler through
		// onCuisineChecked.
		if(mCuisinesHolder != null){
			int count = mCuisinesHolder.getChildCount();
			for(int i = 0; i < count; i++){
				View v = mCuisinesHolder.getChildAt(i);
				if(v instanceof Checkable){
					((Checkable)v).setChecked(false);
				}
			}
		}
		updateAllCuisinesView();
	}
	
	private void clearQuickFilters(){
		if(mQuickFiltersHolder != null){
			int count = mQuickFiltersHolder.getChildCount();
			for(int i = 0; i < count; i++){
				View v = mQuickFiltersHolder.getChildAt(i);
				if(v instanceof Checkable){
					((Checkable)v).setChecked(false);
				}
			}
		}
	}
	
	private CompoundButton getCuisineView(String name){
		FPCheckbox view = new FPCheckbox(getActivity());
		setButtonProperties(view);
		view.setClickable(true);
		view.setFocusable(true);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_default_size));
		view.setText(name);
		// The name is the tag that onEvent(CuisineChangedEvent) looks up with findViewWithTag and
		// that onCheckedChanged sends to the handler.
		view.setTag(name);
		view.setButtonDrawable(R.drawable.custom_checkbox);
		view.setChecked(VendorFilterHandler.getInstance().getCurrentCuisines().contains(name));
		return view;
	}
	
	private CompoundButton getQuickFilterView(FoodCharacteristic filter){
		FPCheckbox view = new FPCheckbox(getActivity());
		setButtonProperties(view);
		view.setClickable(true);
		view.setFocusable(true);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_default_size));
		// Without a name the id is shown through setCustomText, the same call used with a string
		// resource for the All label.
		if(filter.getName() != null){
			view.setText(filter.getName());
		}else{
			view.setCustomText(filter.getId());
		}
		view.setTag(filter.getId());
		view.setButtonDrawable(R.drawable.custom_checkbox);
		view.setChecked(VendorFilterHandler.getInstance().getCurrentQuickFilters().contains(filter));
		return view;
	}
	
	private void setButtonProperties(TextView view){
		LayoutParams params;
		// Radio buttons get RadioGroup.LayoutParams; both kinds fill the width and get the small
		// margin on every side but the right.
		if(view instanceof RadioButton){
			params = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}else{
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		int margin_small = (int)getResources().getDimension(R.dimen.padding_small);
		params.setMargins(margin_small, margin_small, 0, margin_small);
		view.setLayoutParams(params);
		view.setTypeface(TypefaceFactory.getInstance().getFont(getActivity(), "fonts/Roboto-Regular.ttf"));
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_default_size));
		view.setTextColor(getResources().getColor(R.color.grey_text_color));
	}
	
	private View getSeparatorView(){
		View view = new View(getActivity());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.separator_height));
		view.setLayoutParams(params);
		view.setBackgroundColor(getResources().getColor(R.color.grey_separator_color));
		return view;
	}
	
	private int getSortPosition(int sort){
		// Returns the index of sort in SORT_PARAMETERS, or -1 when absent; for three entries whose
		// third equals sort, the loop returns 2.
		int position = 0;
		for(int s : VendorFilterHandler.SORT_PARAMETERS){
			if(s == sort){
				return position;
			}
			++position;
		}
		return -1;
	}
	
	private void createSortAdapter(){
		if(mSortSpinner != null){
			SortAdapter adapter = new SortAdapter(getActivity(), VendorFilterHandler.SORT_PARAMETERS);
			mSortSpinner.setAdapter(adapter);
			// The spinner starts at the handler's current sort, so onItemSelected sees no change
			// and does not set it again.
			mSortSpinner.setSelection(getSortPosition(VendorFilterHandler.getInstance().getCurrentSort()));
		}
	}
	
	private void setCuisines(ArrayList<String> cuisines){
		if(mCuisinesHolder != null){
			// Each cuisine adds a separator and then its checkbox, so n cuisines give 2n children;
			// a null list leaves the holder empty.
			mCuisinesHolder.removeAllViews();
			if(cuisines != null){
				for(String cuisine : cuisines){
					mCuisinesHolder.addView(getSeparatorView());
					CompoundButton view = getCuisineView(cuisine);
					view.setOnCheckedChangeListener(this);
					mCuisinesHolder.addView(view);
				}
			}
		}
	}
	
	public void setQuickFilters(ArrayList<FoodCharacteristic> quickFilters){
		// A null list leaves the existing quick filter views and their visibility as they are,
		// while an empty list hides the whole section.
		if(mQuickFiltersHolder != null && quickFilters != null){
			mQuickFiltersHolder.removeAllViews();
			if(quickFilters.isEmpty()){
				mQuickFiltersLayout.setVisibility(View.GONE);
			}else{
				mQuickFiltersLayout.setVisibility(View.VISIBLE);
				for(FoodCharacteristic quickFilter : quickFilters){
					mQuickFiltersHolder.addView(getSeparatorView());
					CompoundButton view = getQuickFilterView(quickFilter);
					view.setOnCheckedChangeListener(mQuickFiltersListener);
					mQuickFiltersHolder.addView(view);
				}
			}
		}
	}
	
	private void onCuisineChecked(String cuisine, boolean isChecked){
		VendorFilterHandler.getInstance().setCuisineFilterChecked(cuisine, isChecked);
		updateAllCuisinesView();
	}

	// -------------------------------------------------------------
	// EVENTS
	// -------------------------------------------------------------
	
	public void onEvent(FiltersClearedEvent event){
		boolean mClearCuisinesList = false;
		boolean mClearQuickFiltersList = false;
		// type 0: everything cleared, 1: cuisines cleared, 2: quick filters cleared
		if(event.type == 0){
			mClearCuisinesList = true;
			mClearQuickFiltersList = true;
		}else if(event.type == 1){
			if(!mPreventChangeOnCuisineFilters){
				mClearCuisinesList = true;
			}
			// The flag is consumed by every type 1 event, whether or not it suppressed the clear.
			mPreventChangeOnCuisineFilters = false;
		}else if(event.type == 2){
			mClearQuickFiltersList = true;
		}
		if(mClearCuisinesList){
			clearSelectedCuisines();
		}
		if(mClearQuickFiltersList){
			clearQuickFilters();
		}
	}
	
	public void onEvent(CuisineChangedEvent event){
		if(getView() != null){
			// Cuisine checkboxes are tagged with their name, so this finds the box for
			// event.cuisine; when none exists only the All state is refreshed.
			FPCheckbox view = (FPCheckbox)getView().findViewWithTag(event.cuisine);
			if(view != null){
				// Only a real difference is applied, with the listener detached so the change is
				// not sent back to the handler.
				if(event.isChecked != view.isChecked()){
					view.setOnCheckedChangeListener(null);
					view.setChecked(event.isChecked);
					view.setOnCheckedChangeListener(this);
				}
			}
			updateAllCuisinesView();
		}
	}
	
	public void onEvent(QuickFilterChangedEvent event){
		if(getView() != null){
			FPCheckbox view = (FPCheckbox)getView().findViewWithTag(event.filter);
			if(view != null){
				// Same pattern as for cuisines, but the quick filter listener is the one
				// reattached.
				if(event.isChecked != view.isChecked()){
					view.setOnCheckedChangeListener(null);
					view.setChecked(event.isChecked);
					view.setOnCheckedChangeListener(mQuickFiltersListener);
				}
			}
		}
	}
	
	public void onEvent(FiltersListChanged event){
		// Both lists are rebuilt from the handler, replacing every checkbox and its checked state.
		setCuisines(VendorFilterHandler.getInstance().getCuisines());
		setQuickFilters(VendorFilterHandler.getInstance().getAllQuickFilters());
	}
	
	public void onEvent(SortChangedEvent event){
		if(mSortSpinner != null){
			int sort = event.newSort;
			int position = getSortPosition(sort);
			// Only a different position is set, so the spinner and onItemSelected do not send the
			// same sort back to the handler.
			if(position != mSortSpinner.getSelectedItemPosition()){
				mSortSpinner.setSelection(position);
			}
		}
	}
	
	// -------------------------------------------------------------
	// END EVENTS
	// -------------------------------------------------------------
	
	@Override
	protected String getScreenName() {
		return null;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Any state change of the All button, not only checking it, clears the cuisines; the flag
		// is set before the handler clears, so a following type 1 clear event skips the views
		// already cleared.
		if(buttonView.getId() == R.id.allCuisinesButton){
			clearSelectedCuisines();
			mPreventChangeOnCuisineFilters = true;
			VendorFilterHandler.getInstance().clearCuisineFilters();
		}else{
			// Every other button on this listener is a cuisine checkbox whose tag is its name.
			onCuisineChecked((String)buttonView.getTag(), isChecked);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// position indexes SORT_PARAMETERS, the same array given to SortAdapter; the handler is
		// updated only when the sort actually changes.
		int newSort = VendorFilterHandler.SORT_PARAMETERS[position];
		if(newSort != VendorFilterHandler.getInstance().getCurrentSort()){
			VendorFilterHandler.getInstance().setCurrentSort(newSort);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
