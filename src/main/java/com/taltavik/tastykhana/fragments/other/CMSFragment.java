/*
 * Lists the CMS help pages and opens a detail screen for the tapped one. The adapter is created
 * once in onCreate and bound to the list each time the view is built. onStart requests the pages
 * only while mHelpPages is still null, so a fetched list is reused across restarts and view
 * re-creation. A tapped page's name and HTML content go into the help intent under the keys that
 * CMSDetailFragment reads.
 */
package com.taltavik.tastykhana.fragments.other;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.CMSAdapter;
import com.taltavik.tastykhana.custom.fragments.HomePageFragment;
import com.taltavik.tastykhana.data.models.HelpPage;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetCMSRequest;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.TranslationUtils;

import java.util.ArrayList;

public class CMSFragment extends HomePageFragment implements
		AdapterView.OnItemClickListener {

	private CMSAdapter mAdapter;

	private ArrayList<HelpPage> mHelpPages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is created here rather than in onCreateView, so it keeps the items set by
		// the response when the view is rebuilt.
		mAdapter = new CMSAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_help_list, null);

		ListView listView = (ListView) view.findViewById(R.id.listHelp);

		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The list is fetched only once per fragment instance. After an error response mHelpPages
		// stays null, so the next onStart sends the request again.
		if (mHelpPages == null) {
			GetCMSRequest cmsRequest = new GetCMSRequest(this,
					mHelpInfoResponseListener);
			cmsRequest.start();
		}
	}

	@Override
	protected String getScreenName() {
		return "About Screen";
	}

	@Override
	public String getTitle(final Context context) {
		return TranslationUtils.getInstance().loadString(context, null,
				mTitleListener, R.string.NEXTGEN_HELP);
	}

	VolleyListener<ArrayList<HelpPage>> mHelpInfoResponseListener = new VolleyListener<ArrayList<HelpPage>>() {

		@Override
		public void onResponse(ArrayList<HelpPage> response) {

			// Storing the response is what stops onStart from requesting the pages again.
			mHelpPages = response;
			mAdapter.setListItems(mHelpPages);

		}

		@Override
		public void onErrorResponse(VolleyError error) {
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		HelpPage clickedItem = mAdapter.getItem(position);

		// Only the title and text extras are set, never the terms flag, so the detail screen shows
		// this page's content as passed in the intent.
		Intent helpIntent = NavigationUtils.goToHelp(getActivity());
		helpIntent.putExtra(CMSDetailFragment.INTENT_TITLE_KEY,
				clickedItem.getName());
		helpIntent.putExtra(CMSDetailFragment.INTENT_TEXT_KEY,
				clickedItem.getContent());

		startActivity(helpIntent);

	}

}
