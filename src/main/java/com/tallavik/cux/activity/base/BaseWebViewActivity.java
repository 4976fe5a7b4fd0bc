/*
 * Shows a page in an embedded WebViewFragment. The static startActivity puts a title and URL into
 * intent extras for a chosen subclass. onCreate reads them back, enables the up button and hands
 * both to the fragment found in the layout. The activity implements the fragment's URL-loading and
 * page-event listener interfaces, and its callbacks here only log. This screen has no presenter,
 * and subclasses define logout.
 */
package com.tallavik.cux.activity.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;

import com.tallavik.cux.R;
import com.tallavik.cux.base.IntentFactory;
import com.tallavik.cux.fragment.WebViewFragment;
import com.tallavik.cux.presenter.Presenter;

public abstract class BaseWebViewActivity extends BaseActivity
implements WebViewFragment.UrlLoadingListener, WebViewFragment.PageLoadStartedListener
        , WebViewFragment.PageLoadFinishedListener, WebViewFragment.PageLoadErroredListener {

    private static String TAG = BaseWebViewActivity.class.getSimpleName();

    private WebViewFragment webViewFragment;
    private String pageTitle, pageUrl;

    /**
     * Both values travel as extras under IntentFactory keys. For example, startActivity(ctx,
     * SomeWebScreen.class, "Help", url) opens that subclass, and its onCreate reads "Help" and the
     * URL back.
     */
    public static void startActivity(Context context, Class<? extends BaseWebViewActivity> screen, String title, String url) {
        Log.d(TAG, "startActivity. url:" + url);

        Intent intent = new Intent(context, screen);
        intent.putExtra(IntentFactory.EXTRA_PAGE_TITLE, title);
        intent.putExtra(IntentFactory.EXTRA_PAGE_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        pageTitle = getIntent().getStringExtra(IntentFactory.EXTRA_PAGE_TITLE);
        // A null or whitespace-only title leaves the existing activity title unchanged. The
        // fragment still receives the raw value, which may be null.
        if (pageTitle != null && pageTitle.trim().length() > 0) {
            setTitle(pageTitle);
        }

        // Fills the URL from the intent extra when it is not already set; if the extra is absent
        // it stays null and is passed on as is.
        if (pageUrl == null || pageUrl.isEmpty()) {
            pageUrl = getIntent().getStringExtra(IntentFactory.EXTRA_PAGE_URL);
            Log.d(TAG, "url from extra:" + pageUrl);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.mvpWebViewFragment);
        // Without the fragment the error is only logged, and no page is loaded.
        if (webViewFragment != null) {
            webViewFragment.setTitle(pageTitle);
            webViewFragment.loadUrl(pageUrl);
        } else {
            Log.e(TAG, "fragment not found");
        }
    }

    @Override
    protected Presenter getPresenter() {
        // This screen works without a presenter.
        return null;
    }

    @Override
    protected abstract void onLoggedOut();

    public void loadUrl(String url) {
        Log.i(TAG, "loadUrl - " + url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every requested URL itself instead of handing it
        // off.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home/up arrow acts like the back button. Any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void onPageErrored(WebView view, int errorCode, String description, String failingUrl) {
        Log.i(TAG, "onPageErrored - " + failingUrl);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.i(TAG, "onPageFinished - " + url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.i(TAG, "onPageStarted - " + url);
    }

}
