/*
 * Shows the page at the URL passed in its arguments in a JavaScript-enabled WebView and watches
 * navigation for the address that marks a finished location pick. The URL goes through
 * getParameters into the arguments, is read in onCreate, loaded in onCreateView and saved again in
 * onSaveInstanceState. The nested WebViewClient answers HTTP auth for the loaded host and hands
 * the marker URL's query values to the hosting RestaurantActivity.
 */
package com.taltavik.tastykhana.fragments.restaurant;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.custom.fragments.FoodpandaFragment;
import com.taltavik.tastykhana.utils.UrlUtils;

import java.util.HashMap;

public class DominosWebFragment extends FoodpandaFragment {

	private static final String BUNDLE_URL = "URL_BUNDLE";
	
	private WebView mWebView;
	private String mUrl;
	
	private class DominosWebView extends WebViewClient{
		@Override
        public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
			// Credentials are given only when the challenging host equals, ignoring case, the host
			// of the URL this fragment loaded; any other host, or a null mUrl, gets the default
			// handling.
			String expectedHost = mUrl != null ? Uri.parse(mUrl).getHost() : null;
			if(expectedHost != null && expectedHost.equalsIgnoreCase(host)){
				handler.proceed("HTTP_AUTH_USER_PLACEHOLDER", "HTTP_AUTH_PASSWORD_PLACEHOLDER");
			}else{
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
			
        }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The web flow signals a picked location by redirecting to this address
			if(url != null && getActivity() != null){
				if(url.contains("success-mobile-location")){
					HashMap<String, String> queryMap = UrlUtils.getQueryMap(url);
					// If no query map can be built, the page stays visible and nothing is
					// forwarded.
					if(queryMap != null){
						mWebView.setVisibility(View.GONE);
						((RestaurantActivity)getActivity()).loadOnContinueFromWebView(queryMap);
					}
				}
			}			
		}
	}
	
	public static Bundle getParameters(String url){
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_URL, url);
		return bundle;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null){
			mUrl = getArguments().getString(BUNDLE_URL);
		}
		// Saved state is read after the arguments, so the value stored in onSaveInstanceState wins
		// when the fragment is recreated.
		if(savedInstanceState != null){
			mUrl = savedInstanceState.getString(BUNDLE_URL);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_web_view, container, false);
		mWebView = (WebView)view.findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new DominosWebView());
		mWebView.loadUrl(mUrl);
		
		return view;
	}
	
	@Override
	protected String getScreenName() {
		return "Custom Chain Address Selection";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_URL, mUrl);
	}
}
