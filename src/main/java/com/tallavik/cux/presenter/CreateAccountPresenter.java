/*
 * Drives sign-up. onCreateAccount checks the form locally, then runs two background tasks in
 * sequence: the first calls SignupWithEmail and, on OK, the second fetches the user's data,
 * records the user in the system account list and in AccountCacher, and tells the view the account
 * exists. onAgreeTerms builds the tappable terms text, whose two links open web pages through the
 * view. The auth model comes from ModelCache and is shared with other presenters; the credentials,
 * connectivity and account-manager helpers are made per presenter. The progress dialog is shown
 * before the first task and hidden on each path that ends the chain.
 */
package com.tallavik.cux.presenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;

import com.tallavik.android.synapsesdk.LoginData;
import com.tallavik.android.synapsesdk.UserDataV7;
import com.tallavik.cux.R;
import com.tallavik.cux.base.BundleFactory;
import com.tallavik.cux.model.AccountCacher;
import com.tallavik.cux.model.AndroidConnectivityModel;
import com.tallavik.cux.model.CredentialsModel;
import com.tallavik.cux.model.ModelCache;
import com.tallavik.cux.model.SynapseAuthenticationModel;
import com.tallavik.cux.view.CreateAccountView;

public class CreateAccountPresenter extends Presenter<CreateAccountView>
{
	private static final String TAG = CreateAccountPresenter.class.getSimpleName();

	/**
	 * Shared auth model; after signup, addNewAccount reads the current user's id and the OAuth and
	 * SSO credentials from it.
	 */
	private SynapseAuthenticationModel mAuthModel;
	private CredentialsModel mCredentialsModel;
	private AndroidConnectivityModel mConnectivityModel;
	private AccountManager mAccountManager;

	public CreateAccountPresenter(Activity activity, CreateAccountView view) {
		super(activity, view);

		// Let's get the model objects from the cache.  But, constructor is fine, too.
		mAuthModel = ModelCache.getInstance(mActivity).getAuthenticationModel();
		mCredentialsModel = new CredentialsModel();
		mConnectivityModel = new AndroidConnectivityModel(mActivity);
		mAccountManager = (AccountManager)activity.getSystemService(Context.ACCOUNT_SERVICE);
	}


	public void onCreateAccount() {

		// Checks run in a fixed order and stop at the first failure, so one attempt reports one
		// status: e-mail, then password, then the terms box, then the network. For example, a bad
		// e-mail with no network reports only BAD_EMAIL. Each failure status carries an empty
		// message.
		if (!mCredentialsModel.ValidateEmail(mView.getEmail())) {
			mView.createAccountFailed(
					new SynapseAuthenticationModel.Status(SynapseAuthenticationModel.Code.BAD_EMAIL, ""));
		}
		else if (!mCredentialsModel.ValidatePassword(mView.getPassword())) {
			mView.createAccountFailed(
					new SynapseAuthenticationModel.Status(SynapseAuthenticationModel.Code.BAD_PASSWORD, ""));
		}
		else if (!mView.isTermsAndConditionsChecked()) {
			mView.createAccountFailed(
					new SynapseAuthenticationModel.Status(SynapseAuthenticationModel.Code.TOC_UNCHECKED, ""));
		}
		else if (!mConnectivityModel.isNetworkConnected()) {
			mView.createAccountFailed(
					new SynapseAuthenticationModel.Status(SynapseAuthenticationModel.Code.NO_NETWORK, ""));
		}
		else {
			// The dialog stays up until CreateAccountAsyncTask gets a non-OK code or
			// UpdateInfoAsyncTask finishes, because those are the two places that call
			// hideProgress.
			mView.showProgress(R.string.label_please_wait, R.string.label_creating_account, false);
			// Accounts held by the auth model are cleared on the main thread before the signup
			// task starts.
			mAuthModel.removeAllAccounts();
			// The integer argument is not read by doInBackground.
			new CreateAccountAsyncTask().execute(1);
		}
	}

	/**
	 * htmlString is wrapped as plain text, with no markup parsing. The spans only respond to taps
	 * because the view is given LinkMovementMethod at the end.
	 */
	public void onAgreeTerms(final String htmlString) {

		final SpannableString spannableString = new SpannableString(htmlString);

		// Register onclick listener for the terms of service
		ColoredClickableSpan clickableSpanTermsOfService = new ColoredClickableSpan() {
			@Override
			public void onClick(View widget) {
				openWebView(mActivity.getString(R.string.label_terms_of_service),
						mActivity.getString(R.string.url_terms_of_service));
			}
		};
		// The terms link color is resolved from resources; setColor only stores it until
		// updateDrawState applies it.
		clickableSpanTermsOfService.setColor(mActivity.getResources().getColor(R.color.white));
		// Each span covers the label where the text first holds it, so the text must contain the
		// label as it stands.
		String termsLabel = mActivity.getString(R.string.label_terms_of_service);
		int termsStart = htmlString.indexOf(termsLabel);
		spannableString.setSpan(clickableSpanTermsOfService, termsStart, termsStart + termsLabel.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Register onclick listener for the privacy policy
		ColoredClickableSpan clickableSpanPrivacyPolicy = new ColoredClickableSpan() {
			@Override
			public void onClick(View widget) {
				openWebView(mActivity.getString(R.string.label_privacy_policy),
						mActivity.getString(R.string.url_privacy_policy));
			}
		};
		// Same rule for its label. This span gets no color, so updateDrawState only underlines it
		// and keeps the paint's color.
		String privacyLabel = mActivity.getString(R.string.label_privacy_policy);
		int privacyStart = htmlString.indexOf(privacyLabel);
		spannableString.setSpan(clickableSpanPrivacyPolicy, privacyStart, privacyStart + privacyLabel.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The text is set first and the movement method second. Without the movement method, the
		// spans still draw but taps never reach onClick.
		mView.setTextTerms(spannableString);
		mView.setTextTermsMovement(LinkMovementMethod.getInstance());
	}

	private void openWebView(String title, String url)
	{
		mView.onLaunchWebView(title, url);
	}

	/**
	 * If an existing account's USER_ID data equals the auth model's current user id, its password,
	 * SSO credentials and last-login time are refreshed. Otherwise a new account is added, named
	 * after the first e-mail login, with the OAuth credentials as password and a bundle of id, SSO
	 * credentials and current time. With null or login-less user data and no match, nothing is
	 * written.
	 */
	private void addNewAccount(final UserDataV7 userDataV7)
	{
		Account[] accounts = mAccountManager.getAccountsByType("RazerLtd");
		for (Account account : accounts)
		{
			String razerUUID = mAccountManager.getUserData(account, BundleFactory.USER_ID);

			// account already exist
			if (razerUUID != null && razerUUID.equals(mAuthModel.getRazerUser().GetId()))
			{
				mAccountManager.setPassword(account, mAuthModel.getOAuthCredentials());
				mAccountManager.setUserData(account, BundleFactory.SSO_CREDENTIALS, mAuthModel.getSSOCredentials());
				// Epoch milliseconds are stored as a decimal string, since account user data holds
				// strings.
				mAccountManager.setUserData(account, BundleFactory.LAST_LOGIN_TIME, "" + System.currentTimeMillis());
				return;
			}
		}

		if (userDataV7 != null && userDataV7.GetEmailLoginCount() > 0) {
			LoginData loginData = userDataV7.GetEmailLogin(0);
			final Account account = new Account(loginData.Login, "RazerLtd");
			mAccountManager.addAccountExplicitly(account,
								mAuthModel.getOAuthCredentials(),
								BundleFactory.createAccountInfoBundle(mAuthModel.getRazerUser().GetId(),
										mAuthModel.getSSOCredentials(), System.currentTimeMillis()));
		}
	}

	/**
	 * A color of -1 means none was set; the paint's own color is then kept, and only the underline
	 * is applied.
	 */
	private abstract class ColoredClickableSpan extends ClickableSpan
	{
		private int color = -1;
		public void setColor(int color) {
			this.color = color;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(true);
			if(color != -1) {
				ds.setColor(color);
			}
		}
	}

	/**
	 * Reads the e-mail and password from the view inside doInBackground and calls SignupWithEmail
	 * off the main thread.
	 */
	private class CreateAccountAsyncTask extends AsyncTask<Integer, Void, SynapseAuthenticationModel.Status>
	{
		@Override
		protected SynapseAuthenticationModel.Status doInBackground(Integer... ints) {
			final String email = mView.getEmail();
			final String password = mView.getPassword();
			return mAuthModel.SignupWithEmail(email, password);
		}

		@Override
		protected void onPostExecute(SynapseAuthenticationModel.Status createAccountStatus) {
			// On OK the progress dialog stays up and the user-data task is chained. Any other code
			// is reported to the view and ends the flow.
			if (createAccountStatus.code == SynapseAuthenticationModel.Code.OK) {
				new UpdateInfoAsyncTask().execute();
			}
			else {
				mView.createAccountFailed(createAccountStatus);
				mView.hideProgress();
			}
		}
	}

	/**
	 * Fetches user data off the main thread, then stores it on the main thread in onPostExecute.
	 */
	private class UpdateInfoAsyncTask extends AsyncTask<Void,Void,UserDataV7>
	{
		@Override
		protected UserDataV7 doInBackground(Void... params) {
            UserDataV7 userDataV7 = null;
            try {
                // Any exception from getUserDataV7 becomes null, which onPostExecute treats as no
                // data.
                userDataV7 = mAuthModel.getUserDataV7();
            }
            catch (Exception ex) {
                userDataV7 = null;
            }
            return userDataV7;
        }

        @Override
        protected void onPostExecute(UserDataV7 userDataV7) {
            // addNewAccount runs even with null data: it can still refresh a matching account, but
            // cannot add a new one.
            addNewAccount(userDataV7);

			// Progress is hidden and onAccountCreated called even when user data could not be
			// fetched, since the account was created.
			if(userDataV7 != null) {
                if (userDataV7.GetEmailLoginCount() > 0)
                {
                    // The validated flag is set if any e-mail login is verified; nothing here ever
                    // sets it back to false.
                    for (int i = 0; i < userDataV7.GetEmailLoginCount(); i++) {
                        LoginData loginData = userDataV7.GetEmailLogin(i);
                        if (loginData != null && loginData.Verified) {
                            AccountCacher.getInstance(mActivity).setIsAccountValidated(true);
                        }
                    }
                }
                // A null or empty id leaves the cached ID as it was.
                if (!TextUtils.isEmpty(userDataV7.GetRazerId())) {
                    AccountCacher.getInstance(mActivity).setRazerID(userDataV7.GetRazerId());
                }
			}
			mView.hideProgress();
			mView.onAccountCreated();
		}
	}
}
