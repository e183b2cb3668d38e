/*
 * Backs a ListView whose rows are a block of plain-text event strings followed by the subclass's
 * items, and getCount includes both. Every position below getEventsCount() is an event row, built
 * here from event_list_item and disabled for selection. Later positions are normal rows, drawn by
 * the subclass through getNormalView, and their index into the item list is the position minus the
 * event count. setEvents swaps the event list and refreshes the list, while addAll and clear
 * change the items without notifying observers.
 */
package com.taltavik.tastykhana.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class LocalEventsAdapter<T> extends BaseAdapter {
  protected static final int TYPE_NORMAL = 0;
  protected static final int TYPE_EVENT = 1;
  /**
   * Holds the same list object passed to the constructor, so addAll and clear also change the
   * caller's list.
   */
  private List<T> mItems;
  private List<String> mEvents;

  protected LocalEventsAdapter(List<T> items) {
    mItems = items;
  }

  public void addAll(Collection<? extends T> collection) {
    if (mItems == null) {
      mItems = new ArrayList<T>();
    }
    mItems.addAll(collection);
  }

  public void clear() {
    if (mItems != null) {
      mItems.clear();
    }
  }

  @Override
  public int getViewTypeCount() {
    // One view type per TYPE_ constant, so the list recycles event rows and normal rows in
    // separate pools.
    return 2;
  }

  // Offset of the first event row; subclasses may override
  protected int getEventStartPosition(){
      return 0;
  }

  private View getEventView(Context context, View convertView, ViewGroup parent, int position) {
    View result = convertView;

    // A recycled row is reused only if it is already a text view; the cast below relies on the
    // event_list_item root being a FoodPandaTextView.
    if (result == null || !(result instanceof FoodPandaTextView)) {
      result = LayoutInflater.from(context).inflate(R.layout.event_list_item, parent, false);
    }

    // Fill the view
    Object item = getItem(position);
    if (item instanceof String) {
      ((FoodPandaTextView) result).setText((String) item);
    }

    return result;
  }

  protected int getEventsCount(){
      int result = 0;
      if (mEvents != null) {
          result += mEvents.size();
      }
      return result;
  }

  @Override
  public int getCount() {
    int result = getEventsCount();
    if (mItems != null) {
	    result += mItems.size();
    }
    return result;
  }

  @Override
  public boolean isEnabled(int position) {
    return getItemViewType(position) == TYPE_NORMAL;
  }

  @Override
  public Object getItem(int position) {
    Object result = null;

    int itemType = getItemViewType(position);

    if (itemType == TYPE_EVENT) {
        position = position - getEventStartPosition();
        if (position < 0)
            position = 0;
      // Reached only when position < getEventsCount(), which is non-zero only when mEvents is set.
      if (position < mEvents.size()) {
        result = mEvents.get(position);
      }
    }

    if (itemType == TYPE_NORMAL) {
      // With 2 events and the default start of 0, position 3 maps to item index 3 - 0 - 2 = 1.
      position = (position - getEventStartPosition()) - getEventsCount();
      if (position < 0) {
        position = 0;
      }

        if (position < mItems.size()) {
            result = mItems.get(position);
        }
    }


    return result;
  }

  @Override
  public int getItemViewType(int position) {
    int result = TYPE_NORMAL;

    if (position < getEventsCount()) {
      result = TYPE_EVENT;
    }

    return result;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    View result = null;

    int itemType = getItemViewType(position);

    if (itemType == TYPE_EVENT) {
      result = getEventView(parent.getContext(), convertView, parent, position);
    }

    if (itemType == TYPE_NORMAL) {
      result = getNormalView(position, convertView, parent);
    }

    return result;
  }

  protected abstract View getNormalView(int position, View convertView, ViewGroup parent);

  /**
   * Adds the event count so the result is a list position; returns -1 only when there is no item
   * list.
   */
  public int getPosition(T item) {
    return mItems != null ? mItems.indexOf(item) + getEventsCount() : -1;
  }

  public void setEvents(List<String> events) {
    mEvents = events;
    notifyDataSetChanged();
  }
}
