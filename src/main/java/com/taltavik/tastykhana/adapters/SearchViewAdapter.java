/*
 * Keeps a source list and a filtered copy that drives the list view. Every change to the source
 * (clear, addAll, setObjects) filters again with the last published search, so new data appears
 * already filtered. Typed text runs through the Filter: matching happens in performFiltering and
 * the result and search text are stored in publishResults. Matching compares each object's
 * toString with the search text, both without accents and lowercased.
 */
package com.taltavik.tastykhana.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Search results: the objects whose toString contains the typed text, ignoring case and accents.
 * With no text every object is shown. The last search is applied again when the objects change.
 */
public class SearchViewAdapter<T> extends BaseAdapter implements Filterable {

    /**
     * The caller's list, not a copy: clear and addAll change it too. May be null.
     */
    private List<T> mObjects;
    /**
     * Never null: every result of filterObjects is a new list.
     */
    private List<T> mFilteredObjects = new ArrayList<T>();
    /**
     * Last search published by the filter; an empty string shows everything.
     */
    private String mConstraint = "";
    /**
     * Created on first use and reused afterwards.
     */
    private Filter mFilter;

    public SearchViewAdapter(List<T> objects) {
        mObjects = objects;
        updateFilteredObjects(filterObjects(mObjects, mConstraint));
    }

    public void clear() {
        if (mObjects != null) {
            // Empties the caller's list as well.
            mObjects.clear();
        }
        updateFilteredObjects(filterObjects(mObjects, mConstraint));
    }

    public void addAll(Collection<T> collection) {
        if (mObjects == null) {
            // Created here when the adapter was built with null or set to null.
            mObjects = new ArrayList<T>();
        }
        mObjects.addAll(collection);
        updateFilteredObjects(filterObjects(mObjects, mConstraint));
    }

    public void setObjects(ArrayList<T> objects) {
        mObjects = objects;
        updateFilteredObjects(filterObjects(mObjects, mConstraint));
    }

    /**
     * The objects currently shown; never null.
     */
    public List<T> getList() {
        return mFilteredObjects;
    }

    private void updateFilteredObjects(List<T> filteredObjects) {
        mFilteredObjects = filteredObjects;
        notifyDataSetChanged();
    }

    private static String normalise(String text) {
        // Null becomes empty, which matches everything; both sides pass through here, so accents
        // and case never block a match.
        return text == null ? "" : Utils.removeAccents(text).toLowerCase(Locale.getDefault());
    }

    private static <T> List<T> filterObjects(List<T> objects, String constraint) {
        List<T> result = new ArrayList<T>();
        if (objects != null) {
            // Example: search "Cafe" becomes "cafe"; object "Café Central" becomes "cafe central",
            // which contains it and is kept.
            String search = normalise(constraint);
            // Iterates over a copy, since filtering can run on the filter's worker thread while
            // the source is being changed.
            for (T object : new ArrayList<T>(objects)) {
                // An empty search keeps every object in its original order.
                if (search.length() == 0 || normalise(String.valueOf(object)).contains(search)) {
                    result.add(object);
                }
            }
        }
        return result;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null constraint is treated as empty, so every object is returned.
                    List<T> objects = filterObjects(mObjects, constraint == null ? "" : constraint.toString());
                    FilterResults results = new FilterResults();
                    results.values = objects;
                    results.count = objects.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Stored only when results are published, so later source changes reuse the
                    // search that is on screen.
                    mConstraint = constraint == null ? "" : constraint.toString();
                    updateFilteredObjects((List<T>) results.values);
                }
            };
        }
        return mFilter;
    }

    @Override
    public int getCount() {
        // Safe without checks because mFilteredObjects is never null.
        return mFilteredObjects.size();
    }

    /**
     * Null when the position is past the shown objects, e.g. the first item of an empty result.
     */
    @Override
    public T getItem(int position) {
        // Positions past the end give null rather than throwing.
        return position < mFilteredObjects.size() ? mFilteredObjects.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the filtered list, so the same object gets another id after a
        // new search.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The layout's root is cast to TextView; the text is the object's toString, or "null"
            // for a null object.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_simple_text, parent, false);
        }
        ((TextView) view).setText(String.valueOf(getItem(position)));
        return view;
    }
}
