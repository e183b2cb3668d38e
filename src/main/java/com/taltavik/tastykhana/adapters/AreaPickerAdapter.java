/*
 * Area picker that turns on the base adapter's empty-list row and fills that row with a message
 * naming the current city, reusing the filtering and indexing of ItemsPickerAdapter.
 */
package com.taltavik.tastykhana.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.Area;

public class AreaPickerAdapter extends ItemsPickerAdapter<Area> {

	/**
	 * Same value as the base class's own empty-header type.
	 */
	protected static final int VIEW_TYPE_EMPTY_HEADER = 2;

	protected String mCityName;

	public AreaPickerAdapter(Filter.FilterListener listener, String cityName) {
		super(listener);
		this.mCityName = cityName;
	}

	@Override
	protected View getEmptyHeaderView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = getInflater(parent.getContext()).inflate(
					R.layout.empty_area_row, parent, false);
		}
		FoodPandaTextView textView = ((FoodPandaTextView) view
				.findViewById(R.id.textView));
		textView.setCustomText(R.string.NEXTGEN_CITY_WITHOUT_VENDORS,
				this.mCityName);
		return view;
	}

	@Override
	protected boolean hasEmptyHeader() {
		return true;
	}

	/**
	 * Does not refresh the list; the new name appears the next time the empty row is bound.
	 */
	public void setCityName(String cityName) {
		this.mCityName = cityName;
	}
}
