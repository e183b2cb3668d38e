/*
 * Generic searchable picker list that can group items into sections, with a header row before each
 * section. setList keeps a copy of the full list, then either filters it against the last search
 * text or passes it straight to updateFilteredItems. updateFilteredItems works out the section
 * keys and where each section starts. getCount, getItemViewType, getItem and getRealPosition all
 * map adapter positions to filtered-list indexes through those results, so both must be rebuilt
 * whenever the filtered list or mDisplayHeaders changes. Subclasses change the grouping and the
 * rows through getItemSection, hasEmptyHeader and the view hooks.
 */
package com.taltavik.tastykhana.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.images.FPImageView;
import com.taltavik.tastykhana.data.models.Country;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

@SuppressLint("DefaultLocale")
public class ItemsPickerAdapter<T> extends BaseAdapter implements SectionIndexer {

	protected boolean mDisplayHeaders = false;

	/**
	 * Maps each section key to the adapter position of its header, or of its first item when
	 * headers are off.
	 */
	protected TreeMap<String, Integer> mAlphaIndexer;

	/**
	 * Normalized strings keyed by their raw text, filled by getParsedString.
	 */
	private ArrayMap<String, String> mStrings = new ArrayMap<String, String>();

	/**
	 * Copy of the full unfiltered list; every filter pass starts from it.
	 */
	protected ArrayList<T> mList;

	private ArrayList<T> mFilteredList;

	/**
	 * Section keys in the order they first appear in the filtered list.
	 */
	protected String[] mSections;

	private LayoutInflater mInflater;

	/**
	 * Last search text applied; setList reuses it so that a new list stays filtered.
	 */
	protected String mConstraint;

	protected Filter mFilter;

	protected Filter.FilterListener mFilterListener;

	private static final int VIEW_TYPE_NORMAL = 0;
	private static final int VIEW_TYPE_HEADER = 1;
	private static final int VIEW_TYPE_EMPTY_HEADER = 2;

	public ItemsPickerAdapter(Filter.FilterListener listener) {
		super();
		this.mFilterListener = listener;
	}

	protected String getItemSection(T item) {
		String section = null;
		// The default section is the upper-cased first character of toString(); an item with empty
		// text gets a null section and is left out of the index.
		if (item.toString() != null && item.toString().length() > 0) {
			String ch = item.toString().substring(0, 1);
			section = ch.toUpperCase(Locale.getDefault());
		}
		return section;
	}

	protected void updateFilteredItems(ArrayList<T> filteredMetas) {
		TreeMap<String, Integer> indexer = new TreeMap<String, Integer>();
		ArrayList<String> sectionList = new ArrayList<String>();
		int pos = 0;
		// characters counts the header rows placed so far, so pos + characters is where a new
		// section's header goes. With headers, [Apple, Avocado, Banana] maps A to 0 and B to 3,
		// giving rows header A, Apple, Avocado, header B, Banana; without headers B maps to 2.
		int characters = 0;
		String currentCh = null;

		if (filteredMetas != null) {
			for (T item : filteredMetas) {
				String ch = getItemSection(item);
				if (ch != null && ch.length() > 0) {
					if (!indexer.containsKey(ch)) {
						indexer.put(ch, pos + characters);
						sectionList.add(ch);
					}

					// characters grows on every change of key, so it equals the number of headers
					// only when each section's items are contiguous.
					if (!ch.equals(currentCh)) {
						if (mDisplayHeaders) {
							characters++;
						}
						currentCh = ch;
					}
					pos++;
				}
			}
		}
		String[] sectionsArr = new String[sectionList.size()];
		sectionList.toArray(sectionsArr);

		mSections = sectionsArr;
		mAlphaIndexer = indexer;
		mFilteredList = filteredMetas;
		notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		int type = getItemViewType(position);
		return type != VIEW_TYPE_HEADER;
	}

	@Override
	public int getPositionForSection(int section) {
		// Sections out of range point to the last row.
		return mAlphaIndexer != null && mSections.length > section ? mAlphaIndexer
				.get(mSections[section]) : getCount() - 1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Counts the sections that start at or before position and so returns the last one that
		// has begun. With starts A=0 and B=3, position 2 gives 0 and position 4 gives 1; no
		// sections also gives 0.
		int pos = -1;
		if (mSections != null) {
			for (String section : mSections) {
				if (mAlphaIndexer.get(section) > position) {
					break;
				}
				pos++;
			}
		}
		if (pos < 0) {
			pos = 0;
		}
		return pos;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mFilteredList != null) {
			count = mFilteredList.size();
		}
		// With headers, each section adds one row, so 3 items in 2 sections give 5 rows.
		if (count > 0 && mDisplayHeaders && mSections != null) {
			count += mSections.length;
		}

		// An empty, non-null filtered list gets one extra row when a subclass enables the empty
		// header.
		if (mFilteredList != null && mFilteredList.isEmpty() && hasEmptyHeader()) {
			count++;
		}
		return count;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType;
		// Without headers every row is typed normal, including the empty-list row that getCount
		// may add.
		if (!mDisplayHeaders) {
			viewType = VIEW_TYPE_NORMAL;
		} else {

			int section = getSectionForPosition(position);
			// A row is a header only when it is exactly its section's start. An empty filtered
			// list has no sections, so position 0 falls through to the empty-header check.
			viewType = mSections.length > section
					&& mAlphaIndexer.get(mSections[section]) == position ? VIEW_TYPE_HEADER
					: (mFilteredList != null && mFilteredList.isEmpty() 
					&& hasEmptyHeader() && position == 0 ? VIEW_TYPE_EMPTY_HEADER : VIEW_TYPE_NORMAL);
		}
		return viewType;
	}

	@Override
	public T getItem(int position) {
		T item = null;
		if (mFilteredList != null) {
			if (!mDisplayHeaders) {
				item = mFilteredList.get(position);
			} else {

				int type = getItemViewType(position);
				if (type != VIEW_TYPE_HEADER && type != VIEW_TYPE_EMPTY_HEADER) {
					int section = getSectionForPosition(position);
					// Subtracts the headers up to and including this row's section: with headers
					// at 0 and 3, position 4 is in section 1 and maps to index 4 - 1 - 1 = 2.
					int filteredPosition = position - section - 1;
					item = mFilteredList.get(filteredPosition);
				}
			}
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	protected View getNormalView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = getInflater(parent.getContext()).inflate(
					R.layout.items_picker_line, parent, false);
		}
		T item = getItem(position);
		if (item != null) {
			((TextView) view.findViewById(R.id.text)).setText(item.toString());

			((TextView) view.findViewById(R.id.text)).setTag("Picker : "
					+ item.toString());

			FPImageView imageView = ((FPImageView) view.findViewById(R.id.image));
			// Only Country items show an image; for other items it is hidden, since a recycled row
			// may have shown one.
			if (item instanceof Country) {
				imageView.setVisibility(View.VISIBLE);
				String url = ((Country) item).getImageUrl();
				imageView.loadUrl(url);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
		return view;
	}

	protected View getSectionHeaderView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = getInflater(parent.getContext()).inflate(
					R.layout.items_picker_header_line, parent, false);
		}
		int section = getSectionForPosition(position);
		((TextView) view.findViewById(R.id.text))
				.setText(mSections[section].toUpperCase(Locale.getDefault()));
		return view;

	}
	
	/**
	 * Subclasses return true to get the extra empty-list row. getEmptyHeaderView is only called
	 * for that row, so its null is never used while this stays false.
	 */
	protected boolean hasEmptyHeader() {
		return false;
	}
	
	protected View getEmptyHeaderView(int position, View view, ViewGroup parent) {
		return null;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {

		// Final, so subclasses change rows only through getNormalView, getSectionHeaderView and
		// getEmptyHeaderView, chosen by the row's type.
		int type = getItemViewType(position);

		if (type == VIEW_TYPE_NORMAL) {
			view = getNormalView(position, view, parent);
		} else if (type == VIEW_TYPE_HEADER) {
			view = getSectionHeaderView(position, view, parent);
		} else if (type == VIEW_TYPE_EMPTY_HEADER) {
			view = getEmptyHeaderView(position, view, parent);
		}
		return view;
	}

	protected LayoutInflater getInflater(Context context) {
		// Created once from the first context passed in and reused by later calls.
		if (mInflater == null) {
			mInflater = LayoutInflater.from(context);
		}
		return mInflater;
	}

	@SuppressWarnings("unchecked")
	public void setList(ArrayList<T> list) {
		// When Utils.areListsEqual reports the lists equal, nothing is recomputed and no listener
		// is called.
		if (!Utils.areListsEqual(this.mList, list)) {
			if (list != null) {
				// ArrayList.clone makes a shallow copy, so later changes to the caller's list do
				// not reach the adapter.
				this.mList = (ArrayList<T>) list.clone();
			} else {
				this.mList = null;
			}

			if (mConstraint == null) {
				mConstraint = "";
			}

			// An empty or null list is indexed directly, without calling the filter listener.
			if (this.mList == null || this.mList.size() <= 0) {
				updateFilteredItems(this.mList);
			} else {
				// A non-empty saved search reruns the filter asynchronously; its publishResults
				// updates the rows and calls the listener.
				if (!TextUtils.isEmpty(mConstraint)) {
					getFilter().filter(mConstraint);
				} else {
					// Passes a separate copy so that mFilteredList never shares storage with
					// mList.
					updateFilteredItems((ArrayList<T>) this.mList.clone());
					if (mFilterListener != null) {
						mFilterListener.onFilterComplete(mFilteredList.size());
					}
				}
			}
		}
	}

	private String getParsedString(String source) {
		String parsedString = "";
		if (!TextUtils.isEmpty(source)) {
			// Checks the cache first; an empty cached value counts as a miss and is recomputed.
			// The cached form is then lower-cased with the default locale.
			parsedString = mStrings.get(source);
			if (TextUtils.isEmpty(parsedString)) {
				parsedString = Utils.clearPunctuationMarks(
						Utils.removeAccents(source));
				mStrings.put(source, parsedString);
			}

			parsedString = parsedString.toLowerCase(Locale.getDefault());
		}
		return parsedString;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {

				// Runs on the UI thread after performFiltering; the constraint is saved so that
				// setList can reapply it.
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					mConstraint = constraint.toString();
					updateFilteredItems((ArrayList<T>) results.values);
					if (mFilterListener != null) {
						mFilterListener.onFilterComplete(results.count);
					}

				}

				// Runs on a worker thread and keeps each item whose normalized toString() contains
				// the normalized search text, so an empty search keeps every item. With no list,
				// the values are null and the count stays 0.
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					if (constraint == null) {
						constraint = "";
					}

					ArrayList<T> objects = null;

					String consString = getParsedString(constraint.toString());

					if (mList != null) {
						objects = new ArrayList<T>();

						for (T object : mList) {
							String objectString = getParsedString(object.toString());
							if (objectString.toLowerCase().contains(
									consString.toLowerCase())) {
								objects.add(object);
							}
						}
					}

					FilterResults res = new FilterResults();
					res.values = objects;
					if (objects != null) {
						res.count = objects.size();
					}
					return res;
				}
			};
		}
		return mFilter;
	}

	public boolean isDisplayHeaders() {
		return mDisplayHeaders;
	}

	public void setDisplayHeaders(boolean displayHeaders) {
		if (displayHeaders != mDisplayHeaders) {
			// Header rows shift positions, so the current filtered list is re-indexed.
			mDisplayHeaders = displayHeaders;
			updateFilteredItems(mFilteredList);
		}
	}

	/**
	 * Takes an index into the full list, not an adapter position, and returns that item's adapter
	 * row, or -1.
	 */
	public int getRealPosition(int position) {
		return getRealPosition(mList != null && mList.size() > position ? mList.get(position) : null);
	}

	public int getRealPosition(T item) {
		int position = -1;
		if (mFilteredList != null && item != null) {
			position = mFilteredList.indexOf(item);
		}

		// Adds one for each header up to and including the item's own section: Banana at filtered
		// index 2 in section 1 ends at row 2 + 1 + 1 = 4.
		if (mDisplayHeaders && position >= 0 && mAlphaIndexer != null && item != null) {

			String ch = getItemSection(item);
			int pos = 0;

			for (String string : mSections) {
				if (string.equals(ch)) {
					break;
				}
				pos++;
			}
			position += pos + 1;
		}
		return position;
	}

}
