/*
 * Shows a picker header: a title taken from a server string or a local resource, an optional
 * subtitle, and a search action that replaces this header with ItemPickerHeaderSearchFragment.
 * setLoadingVisibility switches between a loading indicator and the search action. It also keeps
 * that state across recreation and forwards it to a search header already present under its tag.
 * While the view exists, language change events redraw the title and subtitle.
 */
package com.taltavik.tastykhana.fragments.pickers.area;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.addressHandler.LanguageChangedEvent;
import com.taltavik.tastykhana.custom.fragments.FoodpandaFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;

import de.greenrobot.event.EventBus;

public class ItemPickerHeaderFragment extends FoodpandaFragment implements View.OnClickListener {

    public static final String TAG = "ItemPickerHeaderFragment";

    private static final String TITLE_BUNDLE_LOCAL = "title_local";
    private static final String SUBTITLE_BUNDLE = "subTitle";
    private static final String TITLE_BUNDLE_SERVER = "title";
    private static final String SHOW_LOADING_BUNDLE = "showLoading";
    private static final String ALLOW_SEARCH_BUNDLE = "allowSearch";

	private int mTitleResource;
	private int mSubTitleResource;
    private String mTitleServerResource;

	private View mSearchView;
	private View mLoadingIndicator;


	/**
	 * When false, search stays hidden whatever the loading state.
	 */
	private boolean mAllowSearch = true;

    /**
     * Kept so that a loading state set before the view exists, or before recreation, is applied in
     * onCreateView.
     */
    private boolean mIsDisplayingLoading = false;

	public static ItemPickerHeaderFragment getInstance(String serverTitle,int title, int subTitle) {
		return getInstance(serverTitle, title, subTitle, true);
	}

	/**
	 * Arguments are set only when the local title is positive or a server title is given;
	 * otherwise every field keeps its default and search stays allowed.
	 */
	public static ItemPickerHeaderFragment getInstance(String serverTitle,int title, int subTitle, boolean enableSearch) {
		ItemPickerHeaderFragment fr = new ItemPickerHeaderFragment();
		if(title > 0 || serverTitle!=null){
			Bundle bundle = new Bundle();
			bundle.putInt(TITLE_BUNDLE_LOCAL, title);
			bundle.putInt(SUBTITLE_BUNDLE, subTitle);
            bundle.putString(TITLE_BUNDLE_SERVER,serverTitle);
			bundle.putBoolean(ALLOW_SEARCH_BUNDLE, enableSearch);
			fr.setArguments(bundle);
		}
		return fr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments()!=null){
			mTitleResource = getArguments().getInt(TITLE_BUNDLE_LOCAL);
			mSubTitleResource = getArguments().getInt(SUBTITLE_BUNDLE);
            mTitleServerResource = getArguments().getString(TITLE_BUNDLE_SERVER);
			// Falls back to the field's initial true when the key is missing.
			mAllowSearch = getArguments().getBoolean(ALLOW_SEARCH_BUNDLE,mAllowSearch);
		}

        if(savedInstanceState!=null){
            mIsDisplayingLoading = savedInstanceState.getBoolean(SHOW_LOADING_BUNDLE,mIsDisplayingLoading);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.items_picker_normal_header, container, false);
		FoodPandaTextView tx = (FoodPandaTextView) root.findViewById(R.id.title);
        // A server title takes precedence over the local resource.
        if(mTitleServerResource ==null){
            tx.setCustomText(mTitleResource);
        } else {
            tx.setCustomText(mTitleServerResource);
        }

		FoodPandaTextView subtitle = (FoodPandaTextView) root.findViewById(R.id.subtitle);

		// The subtitle is hidden when its resource is 0 or negative.
		if(mSubTitleResource >0){
			subtitle.setCustomText(mSubTitleResource);
		}else{
			subtitle.setVisibility(View.GONE);
		}

		mLoadingIndicator = root.findViewById(R.id.loadingIndicator);
		mSearchView = root.findViewById(R.id.searchAction);
		mSearchView.setOnClickListener(this);
        setLoadingVisibility(mIsDisplayingLoading);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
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

	@Override
	protected String getScreenName() {
		return null;
	}

	@Override
	public void onClick(View v) {
		// The getView check ignores clicks that arrive once the view is gone; the search header is
		// added under the same tag that setLoadingVisibility looks up.
		if(v.getId() == R.id.searchAction){
			if(getView()!=null) {
				ItemPickerHeaderSearchFragment fr = new ItemPickerHeaderSearchFragment();
				replaceFragment(fr, "ItemPickerHeaderSearchFragment", true);
			}
		}
	}

	/**
	 * Repeats the title and subtitle binding from onCreateView on the live view, so resource-based
	 * text is set again after a language change.
	 */
	public void onEvent(LanguageChangedEvent e){
		ViewGroup view = (ViewGroup) getView();
		if(view!=null) {
			FoodPandaTextView tx = (FoodPandaTextView) view.findViewById( R.id.title );

            if(mTitleServerResource ==null){
                tx.setCustomText(mTitleResource);
            } else {
                tx.setCustomText(mTitleServerResource);
            }

			FoodPandaTextView subtitle = (FoodPandaTextView) view.findViewById( R.id.subtitle );
			if ( mSubTitleResource > 0 ) {
				subtitle.setCustomText( mSubTitleResource );
			} else {
				subtitle.setVisibility( View.GONE );
			}
		}

	}

	/**
	 * Loading shows the indicator and hides search; not loading shows search unless mAllowSearch
	 * is false. For example, not loading with search disallowed hides both views. The null checks
	 * let this run before onCreateView, which applies the remembered value later.
	 */
	public void setLoadingVisibility(boolean loadingVisibility){
        mIsDisplayingLoading = loadingVisibility;
        int searchVisibility = View.VISIBLE;
		int loadingVisibilityValue = View.GONE;
		if(loadingVisibility){
			searchVisibility = View.GONE;
			loadingVisibilityValue = View.VISIBLE;
		}
		if(!mAllowSearch){
			searchVisibility = View.GONE;
		}

		if(mSearchView!=null) {
			mSearchView.setVisibility( searchVisibility );
		}
		if(mLoadingIndicator!=null) {
			mLoadingIndicator.setVisibility( loadingVisibilityValue );
		}

        if(getFragmentManager()!=null){
            Fragment fr = getFragmentManager().findFragmentByTag("ItemPickerHeaderSearchFragment");
            if(fr!=null && fr instanceof ItemPickerHeaderSearchFragment){
                ItemPickerHeaderSearchFragment fragment = (ItemPickerHeaderSearchFragment) fr;
                fragment.setLoadingVisibility(loadingVisibility);
            }

        }

	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOW_LOADING_BUNDLE, mIsDisplayingLoading);
    }
}
