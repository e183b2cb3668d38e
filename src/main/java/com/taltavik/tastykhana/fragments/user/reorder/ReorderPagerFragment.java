/*
 * Subclasses supply only their adapter through getAdapter. The base builds the list with a loader
 * footer and forwards every row tap and scroll event to the parent fragment, if that parent
 * implements ReorderPagerFragmentListener. mReorders and mIsLoading outlive view recreation, while
 * the adapter and loading view exist only between onCreateView and onDestroyView. For that reason
 * the setters update the fields first and touch views only when they exist.
 */
package com.taltavik.tastykhana.fragments.user.reorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.ReorderItemAdapter;
import com.taltavik.tastykhana.custom.fragments.FoodpandaFragment;
import com.taltavik.tastykhana.data.models.Reorder3;

import java.util.ArrayList;

/**
 * One tab of the reorder screen: the shared list of past orders in the tab's own adapter, with a
 * loading row at its end. Taps and scrolling go to the reorder screen, which holds the tabs in its
 * child manager; the list can be set and the loading row toggled before the view exists.
 */
public abstract class ReorderPagerFragment extends FoodpandaFragment implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {

    /**
     * Stays null until setReorders is called; it is handed to getAdapter each time the view is
     * built.
     */
    private ArrayList<Reorder3> mReorders;
    private ReorderItemAdapter mAdapter;
    private View mLoadingView;
    /**
     * Remembered so that a view created later starts with the right loader visibility.
     */
    private boolean mIsLoading;

    /**
     * Extending OnScrollListener lets the parent receive each tab's scroll events unchanged.
     */
    public interface ReorderPagerFragmentListener extends AbsListView.OnScrollListener {
        void makeReorder(Reorder3 reorder);
    }

    /**
     * Called once per view creation with the current list, which may still be null.
     */
    protected abstract ReorderItemAdapter getAdapter(ArrayList<Reorder3> orders);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reorder_list, container, false);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        // The loader sits in a frame, so hiding it leaves no empty row.
        FrameLayout footer = new FrameLayout(inflater.getContext());
        mLoadingView = inflater.inflate(R.layout.restaurant_list_loader, footer, false);
        footer.addView(mLoadingView);
        // The footer carries null data and is not selectable, so tapping the loader does nothing.
        listView.addFooterView(footer, null, false);
        mAdapter = getAdapter(mReorders);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // Applies a loading state that was requested before this view existed.
        mLoadingView.setVisibility(mIsLoading ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that setters called while no view exists update only the fields, not views
        // that are no longer shown.
        mLoadingView = null;
        mAdapter = null;
    }

    public void setReorders(ArrayList<Reorder3> reorders) {
        mReorders = reorders;
        if (mAdapter != null) {
            mAdapter.setReorders(reorders);
        }
    }

    public void showLoadingIndicator() {
        mIsLoading = true;
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingIndicator() {
        mIsLoading = false;
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    private ReorderPagerFragmentListener getListener() {
        Fragment parent = getParentFragment();
        // Returns null when there is no parent fragment or the parent does not implement the
        // interface; every forwarding method then does nothing.
        return parent instanceof ReorderPagerFragmentListener ? (ReorderPagerFragmentListener) parent : null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For the footer row this returns the footer's null data, which the instanceof test
        // filters out.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Reorder3 && getListener() != null) {
            getListener().makeReorder((Reorder3) item);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (getListener() != null) {
            getListener().onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (getListener() != null) {
            getListener().onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    protected String getScreenName() {
        return null;
    }
}
