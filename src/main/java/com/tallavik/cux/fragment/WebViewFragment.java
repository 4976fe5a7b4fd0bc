/*
 * Inflates a title and a WebView and installs a WebViewClient that forwards each loading event to
 * the hosting activity. An event goes on only when the activity implements the matching listener
 * interface. The activity is looked up on each event rather than stored. setTitle and loadUrl use
 * views set in onCreateView, so they work only after the view exists.
 */
package com.tallavik.cux.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tallavik.cux.R;

/**
 * Shows one web page under its title. The hosting activity hears of the page's loading through
 * whichever of the listener interfaces it implements.
 */
public class WebViewFragment extends Fragment {

    public interface UrlLoadingListener {
        /**
         * Returning true stops the WebView from loading the URL itself.
         */
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    public interface PageLoadStartedListener {
        void onPageStarted(WebView view, String url, Bitmap favicon);
    }

    public interface PageLoadFinishedListener {
        void onPageFinished(WebView view, String url);
    }

    public interface PageLoadErroredListener {
        void onPageErrored(WebView view, int errorCode, String description, String failingUrl);
    }

    private TextView mTitleTextView;
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        mTitleTextView = (TextView) view.findViewById(R.id.tv_title_fragment_web_view);
        mWebView = (WebView) view.findViewById(R.id.wv_fragment_web_view);
        // Each override asks getActivity() at event time, so an activity recreated after rotation
        // is reached without any re-registration.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Without an implementing activity this returns false and the WebView loads the
                // URL normally. Once detached, getActivity() is null, instanceof fails, and false
                // is returned as well.
                return getActivity() instanceof UrlLoadingListener
                        && ((UrlLoadingListener) getActivity()).shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Started, finished and error events are dropped silently when the activity lacks
                // the matching interface.
                if (getActivity() instanceof PageLoadStartedListener) {
                    ((PageLoadStartedListener) getActivity()).onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (getActivity() instanceof PageLoadFinishedListener) {
                    ((PageLoadFinishedListener) getActivity()).onPageFinished(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only this four-argument error callback is forwarded.
                if (getActivity() instanceof PageLoadErroredListener) {
                    ((PageLoadErroredListener) getActivity()).onPageErrored(view, errorCode, description, failingUrl);
                }
            }
        });
        return view;
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }
}
