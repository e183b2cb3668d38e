/*
 * Shows one HTML page in a WebView, with the content chosen from the hosting activity's intent
 * extras. If the terms-and-conditions flag is set, it fetches the list of CMS pages with a request
 * and loads the page whose code matches the terms page code. Otherwise it loads the HTML passed in
 * the text extra. The title comes from the title extra and falls back to the translated help
 * string.
 */
package com.taltavik.tastykhana.fragments.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.ActionBarFragment;
import com.taltavik.tastykhana.data.models.HelpPage;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetCMSRequest;
import com.taltavik.tastykhana.utils.TranslationUtils;

import java.util.ArrayList;

public class CMSDetailFragment extends ActionBarFragment {

	public static final String INTENT_TITLE_KEY = "title";

	public static final String INTENT_TEXT_KEY = "text";

	public static final String INTENT_SHOW_TERMS_AND_CONDITIONS_KEY = "terms-and-conditions";

	private static final String JSON_TERMS_AND_CONDITIONS_CODE = "terms-and-conditions.htm";

	private static final String MIME_TYPE = "text/html";

	private static final String ENCODING = "utf-8";

	private WebView mWebView;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_help_detail, container,
				false);

		mWebView = (WebView) view.findViewById(R.id.webViewHelp);

		// JavaScript and zoom are set up before any content is loaded, so both content paths below
		// get these settings.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);

		// A missing boolean extra reads as false, so the flag must be set explicitly for the
		// remote terms page to be fetched instead of the text extra.
		if (getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras()
						.getBoolean(INTENT_SHOW_TERMS_AND_CONDITIONS_KEY)) {
			showTermsAndConditions();
		} else {
			fillWebView();
		}

		return view;
	}

	private void fillWebView() {

		if (getActivity().getIntent().getExtras() != null) {

			String text = getActivity().getIntent().getExtras()
					.getString(INTENT_TEXT_KEY);

			// The text is handed over as raw HTML with a null base URL, so no page address is used
			// to resolve it.
			mWebView.loadDataWithBaseURL(null, text, MIME_TYPE, ENCODING, null);
		}

	}

	private void showTermsAndConditions() {
		// The request runs asynchronously, and the WebView stays empty until the listener below
		// receives the page list.
		GetCMSRequest cmsRequest = new GetCMSRequest(this,
				mHelpInfoResponseListener);
		cmsRequest.start();
	}

	VolleyListener<ArrayList<HelpPage>> mHelpInfoResponseListener = new VolleyListener<ArrayList<HelpPage>>() {

		@Override
		public void onResponse(ArrayList<HelpPage> response) {

			HelpPage pageTermsAndConidions = null;

			// The loop does not stop at a match, so if several pages share the terms code, the
			// last one in the response is the one shown.
			for (HelpPage page : response) {

				if (JSON_TERMS_AND_CONDITIONS_CODE.equals(page.getCode())) {
					pageTermsAndConidions = page;
				}
			}

			// When no page matches, an empty string is loaded, which leaves a blank page.
			mWebView.loadDataWithBaseURL(
					null,
					pageTermsAndConidions != null ? pageTermsAndConidions
							.getContent() : "", MIME_TYPE, ENCODING, null);

		}

		@Override
		public void onErrorResponse(VolleyError error) {
		}
	};

	@Override
	protected String getScreenName() {
		return null;
	}

	@Override
	public String getTitle(final Context context) {

		String title = null;

		if (getActivity().getIntent().getExtras() != null) {

			title = getActivity().getIntent().getExtras()
					.getString(INTENT_TITLE_KEY);
		}

		// Used only when the intent carries no title, for example when the terms page is opened
		// through the flag alone. The translated string is loaded through the inherited title
		// listener.
		if (title == null) {
			title = TranslationUtils.getInstance().loadString(context, null,
					mTitleListener, R.string.NEXTGEN_HELP);
		}
		return title;
	}
}
