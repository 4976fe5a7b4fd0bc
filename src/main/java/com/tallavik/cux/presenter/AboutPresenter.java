/*
 * Turns clicks on the about screen into view calls. The two legal-page handlers read a title and a
 * URL from string resources and ask the view to open them as a web page. The feedback handler only
 * forwards to the view.
 */
package com.tallavik.cux.presenter;

import android.app.Activity;
import android.view.View;

import com.tallavik.cux.R;
import com.tallavik.cux.view.AboutView;

public class AboutPresenter extends Presenter<AboutView>
{
	public AboutPresenter(Activity activity, AboutView view) {
		super(activity, view);
	}

	public void onTermsOfServiceClicked(View v) {
		final String pageTitle = mActivity.getString(R.string.terms_of_service);
		final String pageUrl = mActivity.getString(R.string.url_terms_of_service);
		mView.onLaunchWebView(pageTitle, pageUrl);
	}

	public void onPrivacyPolicyClicked(View v) {
		final String pageTitle = mActivity.getString(R.string.privacy_policy);
		final String pageUrl = mActivity.getString(R.string.url_privacy_policy);
		mView.onLaunchWebView(pageTitle, pageUrl);

	}

	public void onSendFeedbackClicked(View v) {
		mView.onFeedbackClicked();
	}

}
