/*
 * Drives e-mail login and password reset. onLogin validates the form, then LoginAsyncTask calls
 * LoginWithEmail. On OK, UpdateInfoAsyncTask fetches user data, records the user in the system
 * account list and in AccountCacher, saves the avatar to external storage and tells the view the
 * login succeeded. onForgotPassword sends a reset request in its own task and reports by toast or
 * through onLoginFailed. onResume starts the success intent whenever the shared auth model already
 * reports a login.
 */
package com.tallavik.cux.presenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.tallavik.android.synapsesdk.LoginData;
import com.tallavik.android.synapsesdk.LoginIDNotVerifiedException;
import com.tallavik.android.synapsesdk.UserDataV7;
import com.tallavik.cux.R;
import com.tallavik.cux.base.BundleFactory;
import com.tallavik.cux.base.IntentFactory;
import com.tallavik.cux.custom.RazerToast;
import com.tallavik.cux.model.AccountCacher;
import com.tallavik.cux.model.AndroidConnectivityModel;
import com.tallavik.cux.model.CredentialsModel;
import com.tallavik.cux.model.ModelCache;
import com.tallavik.cux.model.SynapseAuthenticationModel;
import com.tallavik.cux.view.LoginView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LoginPresenter extends Presenter<LoginView>
{
	private static final String TAG = LoginPresenter.class.getSimpleName();
	/**
	 * Holds the view passed to the most recent onLogin call.
	 */
	View signInView;
	private SynapseAuthenticationModel mAuthModel;
	private CredentialsModel mCredentialsModel;
	private AndroidConnectivityModel mConnectivityModel;
	private AccountManager mAccountManager;

	public LoginPresenter(Activity activity, LoginView view) {
		super(activity, view);

		// Let's get the model objects from the cache. But, constructor is fine, too.
		mAuthModel = ModelCache.getInstance(mActivity).getAuthenticationModel();
		mCredentialsModel = new CredentialsModel();
		mConnectivityModel = new AndroidConnectivityModel(activity);
		mAccountManager = (AccountManager) activity.getSystemService(Context.ACCOUNT_SERVICE);
	}

	@Override
	public void onResume() {
		// Runs on every resume, so coming back to this screen while logged in launches the success
		// intent again; this activity is not finished here.
		if (mAuthModel.IsLoggedIn()) {
			mActivity.startActivity(IntentFactory.getSuccessIntent(mActivity.getIntent()));
		}
	}

	public void onLogin(View v) {
		signInView = v;
		// Checks stop at the first failure, in this order: e-mail, then password, then network,
		// each reported with an empty message. Unlike sign-up, there is no terms check.
		if (!mCredentialsModel.ValidateEmail(mView.getEmail())) {
			mView.onLoginFailed(new SynapseAuthenticationModel.Status(SynapseAuthenticationModel.Code.BAD_EMAIL, ""));
		} else if (!mCredentialsModel.ValidatePassword(mView.getPassword())) {
			mView.onLoginFailed(new SynapseAuthenticationModel.Status(SynapseAuthenticationModel.Code.BAD_PASSWORD, ""));
		} else if (!mConnectivityModel.isNetworkConnected()) {
			mView.onLoginFailed(new SynapseAuthenticationModel.Status(SynapseAuthenticationModel.Code.NO_NETWORK, ""));
		} else {
			// The dialog stays until LoginAsyncTask gets a non-OK code or UpdateInfoAsyncTask
			// ends; accounts held by the auth model are cleared before the task starts.
			mView.showProgress(R.string.label_please_wait, R.string.label_logging_in, false);
			mAuthModel.removeAllAccounts();
			new LoginAsyncTask().execute(1);
		}
	}

	/**
	 * A valid e-mail gets the password reset mailed to it; the request runs off the main thread.
	 */
	public void onForgotPassword() {
		Log.v(TAG, "onForgotPassword");
		String email = mView.getEmail();
		if (!mCredentialsModel.ValidateEmail(email)) {
			mView.onLoginFailed(new SynapseAuthenticationModel.Status(SynapseAuthenticationModel.Code.BAD_EMAIL, ""));
		} else {
			new ResetPasswordAsyncTask().execute(email);
		}
	}

	/**
	 * Refreshes the password, SSO credentials and last-login time of the account whose USER_ID
	 * matches the current user and returns. Otherwise it adds an account named after the first
	 * e-mail login, but only when user data has one.
	 */
	private void addNewAccount(final UserDataV7 userDataV7) {
		Account[] accounts = mAccountManager.getAccountsByType("RazerLtd");
		for (Account account : accounts) {
			String razerUUID = mAccountManager.getUserData(account, BundleFactory.USER_ID);

			// account already exist
			if (razerUUID != null && razerUUID.equals(mAuthModel.getRazerUser().GetId())) {
				mAccountManager.setPassword(account, mAuthModel.getOAuthCredentials());
				mAccountManager.setUserData(account, BundleFactory.SSO_CREDENTIALS, mAuthModel.getSSOCredentials());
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
	 * Writes the avatar as a PNG named after the current user's id into rzr_prof_dir under
	 * external storage; a null avatar writes nothing. Quality 100 has no effect for PNG, which is
	 * lossless.
	 */
	private void saveProfilePictureToStorage(UserDataV7 userDataV7)
	{
		Bitmap profpic = userDataV7.GetAvatar();
		if (profpic == null) {
			return;
		}

		String externaldir = Environment.getExternalStorageDirectory().toString();
		File Dirprof = new File(externaldir + "/rzr_prof_dir");
		if (!Dirprof.isDirectory()) {
			Dirprof.mkdir();
		}
		// Re-checked after mkdir, so a directory that could not be created only logs a warning.
		if (!Dirprof.isDirectory()) {
			Log.w(TAG, "Could not locate or create Razer profile directory.");
		} else {
			try {
				String profilename = mAuthModel.getRazerUser().GetId();
				File Imageprof = new File(Dirprof, profilename + ".png");
				FileOutputStream out = new FileOutputStream(Imageprof);
				if (!profpic.compress(Bitmap.CompressFormat.PNG, 100, out))
					Log.w(TAG, "Could not save prof picture to external storage.");
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private class LoginAsyncTask extends AsyncTask<Integer, Void, SynapseAuthenticationModel.Status>
	{
		private boolean hasRazerId = false;

		@Override
		protected SynapseAuthenticationModel.Status doInBackground(Integer... ints) {
			final String email = mView.getEmail();
			final String password = mView.getPassword();

			SynapseAuthenticationModel.Status status;
			try {
				status = mAuthModel.LoginWithEmail(email, password);
			} catch (LoginIDNotVerifiedException e) {
				status = new SynapseAuthenticationModel.Status(SynapseAuthenticationModel.Code.LOGIN_ID_NOT_VERIFIED, e.GetRegistrationKey());
			}

			// And, if that succeeded, let's see if the account already has a razer id.
			if (status.code == SynapseAuthenticationModel.Code.OK) {
				// Still on the background thread, and queried only after an OK login.
				hasRazerId = !TextUtils.isEmpty(mAuthModel.getRazerId());
			}
			return status;
		}

		@Override
		protected void onPostExecute(SynapseAuthenticationModel.Status loginResult) {
			// Only OK continues, to the user-data task, with progress still showing. Every other
			// code, LOGIN_ID_NOT_VERIFIED included, goes to the view and hides progress.
			switch (loginResult.code) {
				case OK:
					new UpdateInfoAsyncTask().execute();
					break;

				default:
					mView.onLoginFailed(loginResult);
					mView.hideProgress();
					break;
			}
		}
	}

	private class ResetPasswordAsyncTask extends AsyncTask<String, Void, SynapseAuthenticationModel.Status>
	{
		@Override
		protected SynapseAuthenticationModel.Status doInBackground(String... emails) {
			// Only the first argument is used; onForgotPassword passes exactly one e-mail, already
			// validated.
			return mAuthModel.ResetPassword(emails[0]);
		}

		@Override
		protected void onPostExecute(SynapseAuthenticationModel.Status result) {
			// No progress dialog is shown for a reset, so nothing is hidden here. Success shows a
			// toast, and failure goes through onLoginFailed.
			if (result.code == SynapseAuthenticationModel.Code.OK) {
				new RazerToast(mActivity, mActivity.getString(R.string.toast_text_sent_reset_password), Toast.LENGTH_SHORT).show();
			} else {
				mView.onLoginFailed(result);
			}
		}
	}

	private class UpdateInfoAsyncTask extends AsyncTask<Void, Void, UserDataV7>
	{
		@Override
		protected UserDataV7 doInBackground(Void... params) {
			UserDataV7 userDataV7 = null;
			try {
				// Any exception becomes null, which onPostExecute treats as no data.
				userDataV7 = mAuthModel.getUserDataV7();
			} catch (Exception ex) {
				userDataV7 = null;
			}
			return userDataV7;
		}

		@Override
		protected void onPostExecute(UserDataV7 userDataV7) {
			// Runs even with null data; it can then still refresh a matching account, but cannot
			// add one.
			addNewAccount(userDataV7);


			// Avatar saving happens only when user data was fetched; progress is hidden and
			// onLoginSuccess called either way, since the login itself succeeded.
			if (userDataV7 != null) {
				if (userDataV7.GetEmailLoginCount() > 0) {
					// The validated flag is set when any e-mail login is verified and is never
					// cleared here. An empty id leaves the cached ID unchanged.
					for (int i = 0; i < userDataV7.GetEmailLoginCount(); i++) {
						LoginData loginData = userDataV7.GetEmailLogin(i);
						if (loginData != null && loginData.Verified) {
							AccountCacher.getInstance(mActivity).setIsAccountValidated(true);
						}
					}
				}
				if (!TextUtils.isEmpty(userDataV7.GetRazerId())) {
					AccountCacher.getInstance(mActivity).setRazerID(userDataV7.GetRazerId());
				}

				saveProfilePictureToStorage(userDataV7);
			}
			mView.hideProgress();
			mView.onLoginSuccess();
		}
	}
}
