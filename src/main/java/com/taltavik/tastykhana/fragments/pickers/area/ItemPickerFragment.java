/*
 * Shows a searchable list of Parcelable items in a dialog, tracks the chosen item and reports it
 * to a listener. Arguments from getBundleParams carry the title and preselected item. onCreate
 * then either restores the list, selection and dismiss flag from saved state, or asks the subclass
 * to load data through tryLoadingData, which passes the items to setItems. The list, the adapter
 * and mCurrentItem are shared: new items, filter results and country or language events all
 * re-check the current item's row and may scroll to it. A click updates the current item, may
 * dismiss the dialog, and then notifies the listener.
 */
package com.taltavik.tastykhana.fragments.pickers.area;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.ItemsPickerAdapter;
import com.taltavik.tastykhana.callbacks.addressHandler.CountryChangedEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.LanguageChangedEvent;
import com.taltavik.tastykhana.custom.fragments.FoodpandaDialogWithHeader;
import com.taltavik.tastykhana.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public abstract class ItemPickerFragment<T extends Parcelable> extends FoodpandaDialogWithHeader implements AdapterView.OnItemClickListener,
															   Filter.FilterListener{
	private static final String BUNDLE_SCREEN_NAME = "screen_name";
	private static final String BUNDLE_SELECTED_POSITION = "selected_position";
	private static final String BUNDLE_SELECTED_ITEM = "selected_item";
	private static final String BUNDLE_TITLE = "title";
	private static final String BUNDLE_TITLE_LOCAL = "title_local";
	private static final String BUNDLE_OFFSET = "offset";


    private static final String BUNDLE_SHOULD_DISMISS ="should_dismiss";


    private static final String BUNDLE_ITEMS="items";



	private ListView mListView;
	private String mScreenName;
    protected T mCurrentItem;
    private ItemPickerListener<T> mListener;
    protected ItemsPickerAdapter<T> mAdapter;
    private boolean mShouldDismissAfterSelection;
    /**
     * True until the first filter result after setItems, so only that result scrolls to the
     * selection and later searches only re-check it.
     */
    private boolean mFirstFilter = true;


	protected static <T extends Parcelable> Bundle getBundleParams(int currentItem,
												   String title, int titleLocalResource, boolean showLoadingInitially) {
		Bundle args = getBundleParams( null,title, titleLocalResource, showLoadingInitially);
		args.putInt( BUNDLE_SELECTED_POSITION, currentItem );
		return args;
	}

	/**
	 * The selected item is stored only when non-null, so passing null leaves the picker with no
	 * preselection.
	 */
	protected static <T extends Parcelable> Bundle getBundleParams(T currentItem,
												   String title,int titleLocalResource, boolean showLoadingInitially) {
		Bundle args = new Bundle();
		args.putString(BUNDLE_TITLE,title);
		args.putInt(BUNDLE_TITLE_LOCAL,titleLocalResource);
		if(currentItem!=null) {
			args.putParcelable( BUNDLE_SELECTED_ITEM, currentItem );
		}
		args.putBoolean( "show_loading", showLoadingInitially );
		return args;
	}

	public interface ItemPickerListener<T>{
		void onItemSelected(T item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments()!=null){
			mScreenName = getArguments().getString(BUNDLE_SCREEN_NAME);
		}

        mAdapter = getAdapter();

		if(savedInstanceState!=null){

            mShouldDismissAfterSelection = savedInstanceState.getBoolean(BUNDLE_SHOULD_DISMISS);

            // The restored list goes straight to the adapter without passing through setItems, so
            // there is no equality check and no current-item remapping.
            mItems = savedInstanceState.getParcelableArrayList(BUNDLE_ITEMS);


            mCurrentItem = savedInstanceState.getParcelable(BUNDLE_SELECTED_ITEM);


            mAdapter.setList(mItems);


        } else {


            // The preselected item is read before loading so that setItems can map it into the
            // loaded list.
            loadInitialItem();

			tryLoadingData();

            setSelectedItem(mCurrentItem);

		}


	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a parent fragment can become the listener here; without one, clicks still update
		// the selection but notify nobody.
		if(getParentFragment() instanceof  ItemPickerListener){
			try{
                mListener = (ItemPickerListener<T>) getParentFragment();
			}catch (ClassCastException e){

			}
		}
	}

	@Override
	public View getNormalView(LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.items_picker_layout, container, false);
		mListView= (ListView) view.findViewById(android.R.id.list);

		mListView.setAdapter(getAdapter());
		mListView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// On first display the list scrolls to the selected row. After recreation the saved scroll
		// offset is applied and the row is only checked, so the user's scroll position is kept.
		if(savedInstanceState==null){
			setListViewSelectedItem(mCurrentItem,true);
		} else {
			int offset = savedInstanceState.getInt(BUNDLE_OFFSET);
			mListView.setSelection(offset);
			setListViewSelectedItem(mCurrentItem,false);
		}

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

	/**
	 * Empties the list and the adapter, then reloads, so items from the previous country or
	 * language are not shown.
	 */
	protected void resetLists() {
		mItems = null;
		if(mAdapter!=null) {
			mAdapter.setList(mItems);
		}
		mAdapter.notifyDataSetChanged();
		tryLoadingData();
	}

	protected abstract void tryLoadingData();


	public void onEvent(CountryChangedEvent e) {
		resetLists();
	}

	public void onEvent(LanguageChangedEvent e) {
		resetLists();
	}

	/**
	 * Returns -1 when the item or list is null or the item is absent; indexOf matches with equals.
	 */
	protected int getPositionInList(T item) {
        ArrayList<T> items = mItems;
		int position = item!=null && items!=null?items.indexOf(item):-1;
		return position;
	}

	private void loadInitialItem() {

		if(getArguments()!=null) {
			int position = getArguments().getInt(BUNDLE_SELECTED_POSITION,-1);

			try {
                mCurrentItem = getArguments().getParcelable(BUNDLE_SELECTED_ITEM);
			} catch (ClassCastException e) {

			}
		}

	}


	@Override
	public void onSearchTextChanged(String text){
		if(getAdapter()!=null){
			getAdapter().getFilter().filter(text);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A null item triggers neither a dismiss nor a notification.
		mCurrentItem = getAdapter().getItem(position);
		if(mCurrentItem!=null){
			if(mShouldDismissAfterSelection){
				if(isVisible()){
					dismissAllowingStateLoss();
				}
			}
            notifyListener();
		}
	}

    protected void notifyListener() {
        if(mListener!=null) {
            mListener.onItemSelected(mCurrentItem);
        }
    }

    @SuppressLint("NewApi")
	protected void enableScrollbar(boolean enable) {
		mListView.setFastScrollEnabled(enable);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mListView.setFastScrollAlwaysVisible(enable);
		}
	}

    private ArrayList<T> mItems;

	/**
	 * A list equal to the current one by Utils.areListsEqual is ignored, so repeated loads keep
	 * the filter and scroll state.
	 */
	protected void setItems(ArrayList<T> items){
        boolean areListsEqual = Utils.areListsEqual(mItems, items);
		if(areListsEqual){
			return;
		}

		mItems = items;

		if(getAdapter()!=null) {
			getAdapter().setList(items);
		}
		mFirstFilter = true;
		// replace mCurrentItem with the matching instance from the new list


        if(items!=null && mListView!=null) {
            int pos = getPositionInList(mCurrentItem);
			if(pos>=0 &&items.size() > pos)
                mCurrentItem = items.get(pos);
        }
	}

	/**
	 * Puts realPosition a quarter of the screen height below the top; on a 1920px tall display the
	 * row sits 480px down. Negative positions do nothing, and the offset falls back to 0 when the
	 * fragment is not attached.
	 */
	@SuppressLint("NewApi")
	private void setListViewPosition(final int realPosition, boolean smooth) {
        if(mListView!=null && realPosition>=0){
			final int distance;
			if(isAdded() && !isDetached()) {
				distance = getResources().getDisplayMetrics().heightPixels / 4;
			} else {
				distance = 0;
			}
			if(smooth) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mListView.smoothScrollToPositionFromTop(realPosition,distance);
				} else {
					mListView.smoothScrollToPosition(realPosition);
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mListView.setSelectionFromTop(realPosition,distance);
				} else {
					mListView.setSelection(realPosition);
				}
				// apply the selection again once the list has been laid out
				mListView.post(new Runnable() {
					@Override
					public void run() {
						if(!mListView.isInTouchMode()) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								mListView.setSelectionFromTop(realPosition, distance);
							} else {
								mListView.setSelection(realPosition);
							}
						}
					}
				});
			}
		}
	}


	/**
	 * Asks the adapter for the item's row. It checks that row and may scroll to it, and does
	 * nothing when the row is already checked.
	 */
	private void setListViewSelectedItem(T itemPosition, boolean scroll) {
		final int realPosition = getAdapter().getRealPosition(itemPosition);
		if(mListView!=null) {
			int currentSelected = mListView.getCheckedItemPosition();
			if(currentSelected!=realPosition){
				mListView.setItemChecked( realPosition, true );
				if(scroll) {
					setListViewPosition(realPosition, false);
				}
			}
		}
	}

	/**
	 * The list moves only for a non-null item that differs from the current one by equals, but the
	 * field is always assigned, including to null.
	 */
	public void setSelectedItem(T item) {
		if(item!=null && !item.equals(mCurrentItem)) {
			setListViewSelectedItem(item,true);
		}
		mCurrentItem = item;
	}


	@Override
	public void onFilterComplete(int count) {
		ArrayList<T> items = mItems;
		if(mCurrentItem!=null && items!=null) {
			int realPosition = getAdapter().getRealPosition(mCurrentItem);

			if(mListView!=null){
				mListView.setItemChecked( realPosition , true );
			}

			if (mFirstFilter) {
				setListViewPosition(realPosition, false);
				mFirstFilter = false;
			}
		}else{
			if(mListView!=null){
				mListView.setItemChecked( -1, true );
			}
		}
	}



	protected ItemsPickerAdapter<T> getAdapter() {
		if(mAdapter==null){
			mAdapter = new ItemsPickerAdapter<>(this);
		}
		return mAdapter;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_SHOULD_DISMISS, mShouldDismissAfterSelection);
        outState.putParcelable(BUNDLE_SELECTED_ITEM, mCurrentItem);
        outState.putParcelableArrayList(BUNDLE_ITEMS, mItems);

        outState.putString(BUNDLE_SCREEN_NAME,mScreenName);
        if(mListView!=null) {
			outState.putInt(BUNDLE_OFFSET, mListView.getFirstVisiblePosition());
		}
    }

    public boolean isShouldDismissAfterSelection() {
        return mShouldDismissAfterSelection;
    }

    public void setShouldDismissAfterSelection(boolean shouldDismissAfterSelection) {
        mShouldDismissAfterSelection = shouldDismissAfterSelection;
    }

	@Override
	protected String getTitleAsString() {
		if(getArguments()!=null){
			String string = getArguments().getString(BUNDLE_TITLE);
			return string;
		}else{
			return null;
		}
	}

	@Override
	protected int getTitleAsIntResource() {
		if(getArguments()!=null){
			int res = getArguments().getInt(BUNDLE_TITLE_LOCAL);
			return res;
		}else{
			return 0;
		}
	}

    public T getCurrentItem() {
        return mCurrentItem;
    }
}
