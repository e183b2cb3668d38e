/*
 * Dialog base that places a subclass's content view over a shared header layout and hosts an
 * ItemPickerHeaderFragment in the header slot as a child fragment. The header is only added on
 * first creation, using the subclass's title, subtitle and search settings; after a restore the
 * child manager brings it back. Loading state is kept in mIsShowLoading, seeded from the
 * show_loading argument and reapplied to the header on each resume. Back presses pop the child
 * back stack first and only reach the dialog once that stack is empty.
 */
package com.taltavik.tastykhana.custom.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.fragments.pickers.area.ItemPickerHeaderFragment;
import com.taltavik.tastykhana.fragments.pickers.area.ItemPickerHeaderSearchFragment;

public abstract class FoodpandaDialogWithHeader extends FPDialogFragment implements Listeners.FPLoadingListener,
        DialogInterface.OnKeyListener, ItemPickerHeaderSearchFragment.ItemPickerFragmentListener {

    /**
     * Kept between showLoading and hideLoading calls so onResume can apply it once the header
     * exists. It is not written to saved instance state.
     */
    private boolean mIsShowLoading = false;
    /**
     * Boolean argument read in onCreate, on first creation only.
     */
    protected static final String SHOW_LOADING_INITIALLY_BUNDLE = "show_loading";

    protected abstract String getTitleAsString();

    protected abstract int getTitleAsIntResource();

    /**
     * Returns -1 by default, which is passed unchanged to the header factory.
     */
    protected int getSubTitleResource() {
        return -1;
    }

    protected boolean isSearchAllowed() {
        return true;
    }

    protected abstract View getNormalView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState);

    public abstract int getType();
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null) {
            getDialog().setOnKeyListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_TITLE removes the platform dialog title; setStyle has to run before
        // onCreateDialog.
        setStyle(STYLE_NO_TITLE, getTheme());

        // add the header
        if (savedInstanceState == null) {
            // Only on first creation. After recreation the child manager restores the header, and
            // the tag keeps the lookups below pointed at it.
            if (getArguments() != null) {
                mIsShowLoading = getArguments().getBoolean(SHOW_LOADING_INITIALLY_BUNDLE);
            }

            Fragment fr = ItemPickerHeaderFragment.getInstance(getTitleAsString(), getTitleAsIntResource(),
                    getSubTitleResource(), isSearchAllowed());
            // This tag must match the one getHeaderFragment looks up.
            addInnerFragment(R.id.headerLayout, fr, false, "ItemPickerHeaderFragment");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // this is a base view
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.dialog_with_header, container, false);

        // populate normal view on top of the header view
        View normalView = getNormalView(inflater, view, savedInstanceState);

        // make sure to remove the parent of the view
        if (normalView.getParent() != null) {
            ((ViewGroup) normalView.getParent()).removeView(normalView);
        }

        // Any existing parent is removed first, because addView throws if the view already has
        // one, for example when the subclass inflated it attached to the container.
        view.addView(normalView);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the stored state to the header on every resume. These implementations ignore
        // both arguments.
        if (mIsShowLoading) {
            showLoading(false, 0);
        } else {
            hideLoading(false, 0);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes only a Back key-up, while the dialog is visible and the child back stack is
        // non-empty; otherwise it returns false and the dialog handles Back as usual. While
        // stopped the pop is skipped but the key is still consumed, because popping after state
        // save throws.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {

            if (event.getAction() == KeyEvent.ACTION_UP && isVisible()) {

                if (getChildFragmentManager().getBackStackEntryCount() > 0) {

                    if (!isStopped()) {
                        getChildFragmentManager().popBackStackImmediate();
                    }

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void showLoading(boolean lockScreen, int messageId) {
        // The header may not be added yet; the flag is updated anyway so onResume applies it
        // later.
        ItemPickerHeaderFragment fr = getHeaderFragment();
        if (fr != null) {
            fr.setLoadingVisibility(true);
        }

        mIsShowLoading = true;
    }

    @Override
    public void hideLoading(boolean lockScreen, int messageId) {
        ItemPickerHeaderFragment fr = getHeaderFragment();
        if (fr != null) {
            fr.setLoadingVisibility(false);
        }

        mIsShowLoading = false;
    }

    private ItemPickerHeaderFragment getHeaderFragment() {
        return (ItemPickerHeaderFragment) getChildFragmentManager().findFragmentByTag(
                "ItemPickerHeaderFragment");
    }

    protected int getContainerId(View container) {
        // Returns the id of the container's parent, not of the container itself. A null container
        // gives 0, and a container without a parent throws NullPointerException.
        return (container == null) ? 0 : ((ViewGroup)container.getParent()).getId();
    }
}
