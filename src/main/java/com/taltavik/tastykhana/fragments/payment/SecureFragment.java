/*
 * Shows a payment verification page in a WebView and waits for it to reach a completion address.
 * The page comes from an external URL or, when none was given, from raw HTML. Once a started or
 * failing URL contains either of two completion markers, the WebView is hidden and an
 * Adyen3DSecure request for the order starts. mRequestListener turns that answer into the hosting
 * activity's result and then finishes the activity.
 */
package com.taltavik.tastykhana.fragments.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.ActionBarFragment;
import com.taltavik.tastykhana.data.models.payment.PayResponse;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.Adyen3DSecure;

public class SecureFragment extends ActionBarFragment {



    private static final String BUNDLE_HTML = "HTML_BUNDLE";

    private WebView mWebView;
    private String mHtml;
    private String mOrderCode;
    private String mUrl;


    public static SecureFragment getInstance(String threeDUrl, String html, String order){
        SecureFragment fragment = new SecureFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_HTML, html);
        bundle.putString("external_url", threeDUrl);
        bundle.putString("order", order);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            mHtml = getArguments().getString(BUNDLE_HTML);
            mOrderCode = getArguments().getString("order");
            mUrl = getArguments().getString("external_url");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_web_view, container, false);
        mWebView = (WebView)v.findViewById(R.id.webView);
        // The URL wins when both are supplied; mHtml is loaded only when no URL was passed.
        if (mUrl != null){
            mWebView.loadUrl(mUrl);
        }
        else {
            mWebView.loadData(mHtml, "text/html", "UTF-8");
        }



        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new PaymentWebClient());
        mWebView.setVisibility(View.VISIBLE);
        return v;
    }


    private class PaymentWebClient extends WebViewClient {


        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm){
            // Answers every HTTP authentication challenge, from any host or realm, with the same
            // fixed credential pair.
            handler.proceed("HTTP_AUTH_USER_PLACEHOLDER", "HTTP_AUTH_PASSWORD_PLACEHOLDER");
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            // Matching is by substring, so any host or query around either marker still triggers
            // the status check.
            if (url != null && (url.contains("3d-secure-complete-redirect") || url.contains("/payment-gateway/complete-web-flow-payment"))){
                makePaymentCheck();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            // The completion address is also caught when it fails to load, so the status check
            // still runs if that page itself returns an error.
            if (failingUrl != null && (failingUrl.contains("3d-secure-complete-redirect") || failingUrl.contains("/payment-gateway/complete-web-flow-payment"))){
                makePaymentCheck();
            }
        }

    }


    /**
     * Starts the status request for the stored order code, then hides the WebView while the answer
     * is pending.
     */
    private void makePaymentCheck(){
        new Adyen3DSecure(mOrderCode,this, mRequestListener).withLoadingForced().start();
        mWebView.setVisibility(View.GONE);
    }

    protected VolleyListener<PayResponse> mRequestListener = new VolleyListener<PayResponse>() {
        @Override
        public void onResponse(PayResponse response) {
            // Success needs an attached activity, a non-null response and a status that is neither
            // "error" nor "canceled", compared ignoring case; any other status counts as success.
            // Every other case with an attached activity finishes with result code 88.
            if (getActivity() != null && response != null && !"error".equalsIgnoreCase(response.getStatus()) &&
                    !"canceled".equalsIgnoreCase(response.getStatus())){
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            else if(getActivity() != null){
                getActivity().setResult(88);
                getActivity().finish();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed status request gives the activity the same result code 88 as an error or
            // canceled status.
            if(getActivity() != null){
                getActivity().setResult(88);
                getActivity().finish();
            }
        }
    };


    /**
     * Both the title and the screen name are null for this screen.
     */
    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    protected String getScreenName() {
        return null;
    }
}
