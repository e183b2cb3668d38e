/*
 * City picker that splits cities into a top-cities section and a section for the rest, each under
 * a localized header. It reuses the filtering and section indexing of ItemsPickerAdapter.
 */
package com.taltavik.tastykhana.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.City;

import java.util.ArrayList;

public class CityPickerAdapter extends ItemsPickerAdapter<City> {

	private static final String TOP_ITEM = "top_item";
	private static final String NORMAL_ITEM = "normal_item";

	public CityPickerAdapter(Filter.FilterListener listener) {
		super(listener);
	}

	@Override
	protected String getItemSection(City item) {
			// A null item goes to the normal section.
			return item != null && item.isTopCity() ? TOP_ITEM : NORMAL_ITEM;
	}

	@Override
	public Object[] getSections() {
		// Gives SectionIndexer callers no section labels, while the adapter's own mSections still
		// drives the header rows.
		return new Object[] {};
	}

	@Override
	protected View getSectionHeaderView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = getInflater(parent.getContext()).inflate(
					R.layout.items_picker_header_line, parent, false);
		}
		int section = getSectionForPosition(position);
		String text = mSections[section];
		final FoodPandaTextView textView = ((FoodPandaTextView) view.findViewById(R.id.text));
		// Section keys are the two constants, so the key alone picks which localized title to
		// show.
		if (TOP_ITEM.equalsIgnoreCase(text)) {
			textView.setCustomText(R.string.NEXTGEN_TOP_CITIES);
		} else {
			textView.setCustomText(R.string.NEXTGEN_MORE);
		}
		return view;
	}
	
	@Override
	public void setList(ArrayList<City> list) {
		boolean displayHeaders = false;
		if (list != null && list.size() > 0) { 
			// Only the first and last cities are compared: [top, top, other] shows headers, while
			// a list of only top cities does not.
			displayHeaders = list.get(0).isTopCity() != list.get(list.size() - 1).isTopCity();
		}
		// Set first so that the indexing in super.setList uses it; if the setting changes,
		// setDisplayHeaders also re-indexes the current filtered list.
		setDisplayHeaders(displayHeaders);
		super.setList(list);
	}
}
