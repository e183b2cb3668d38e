/*
 * Shows the search field of a picker header, with the keyboard opened as soon as the view exists.
 * It sends every edit, and an empty text when the view is destroyed, to the parent fragment if
 * that parent implements ItemPickerFragmentListener. A loading indicator can be switched from
 * outside. Its state is stored in a field and saved, so it survives both view recreation and
 * fragment recreation.
 */
package com.taltavik.tastykhana.fragments.pickers.area;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.FoodpandaFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.utils.Utils;

/**
 * Search variant of the picker header. ItemPickerHeaderFragment puts it in place of itself with a
 * back stack entry, so the back key or the close button brings the normal header back. Every text
 * change goes to the dialog holding the header, which filters its list.
 */
public class ItemPickerHeaderSearchFragment extends FoodpandaFragment implements TextWatcher, View.OnClickListener {

    private static final String SHOW_LOADING_BUNDLE = "showLoading";

    private FoodPandaEditText mSearchEditText;
    private View mLoadingIndicator;
    /**
     * Holds the last requested loading state even while no view exists.
     */
    private boolean mIsDisplayingLoading = false;

    public interface ItemPickerFragmentListener {
        void onSearchTextChanged(String text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The current value is the fallback, so a bundle without the key keeps the indicator
            // hidden.
            mIsDisplayingLoading = savedInstanceState.getBoolean(SHOW_LOADING_BUNDLE, mIsDisplayingLoading);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.items_picker_search_header, container, false);
        mSearchEditText = (FoodPandaEditText) root.findViewById(R.id.headerSearchEditText);
        mSearchEditText.setCustomHint(R.string.NEXTGEN_SEARCH);
        // Registered before any text is set, so a text restored into the field on recreation also
        // reaches the parent.
        mSearchEditText.addTextChangedListener(this);
        root.findViewById(R.id.closeSearchAction).setOnClickListener(this);
        mLoadingIndicator = root.findViewById(R.id.loadingIndicator);
        // Applies the stored state to the new indicator, which is why setLoadingVisibility writes
        // the field before touching the view.
        setLoadingVisibility(mIsDisplayingLoading);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSearchEditText.requestFocus();
        // The keyboard is shown only after the view exists and has focus, so it is attached to the
        // search field.
        Utils.showKeyboard(getActivity(), mSearchEditText);
    }

    @Override
    public void onDestroyView() {
        // Leaving the search shows the whole list again.
        Utils.hideKeyboard(getActivity(), mSearchEditText);
        // Sent before the fields are cleared, while the parent is still reachable through
        // getParentFragment.
        notifySearchText("");
        mSearchEditText = null;
        mLoadingIndicator = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOW_LOADING_BUNDLE, mIsDisplayingLoading);
    }

    /**
     * The header sits in the child manager of the picker dialog, so the dialog is the parent.
     */
    private void notifySearchText(String text) {
        Fragment parent = getParentFragment();
        // Any other parent, or none, gets nothing, and the text is dropped.
        if (parent instanceof ItemPickerFragmentListener) {
            ((ItemPickerFragmentListener) parent).onSearchTextChanged(text);
        }
    }

    /**
     * Kept first, so a view created later shows the same state.
     */
    public void setLoadingVisibility(boolean loadingVisibility) {
        mIsDisplayingLoading = loadingVisibility;
        // Before onCreateView and after onDestroyView the indicator is null, and only the field
        // changes.
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(loadingVisibility ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The pop is skipped once the state has been saved. popBackStack runs asynchronously, and
        // onDestroyView then sends the empty text.
        if (v.getId() == R.id.closeSearchAction && getFragmentManager() != null && !isSaveInstanceCalled()) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Fires on every edit, typed or set in code, so the parent filters on each character.
        notifySearchText(s.toString());
    }

    @Override
    protected String getScreenName() {
        // Returns null, so no screen name is reported for this header.
        return null;
    }
}
