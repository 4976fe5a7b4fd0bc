/*
 * Drives the single-sign-on start screen. On create and on every resume it checks the cached
 * authentication model and goes straight to the success path if a session already exists. Tapping
 * continue shows a progress dialog and starts a background task that looks up device accounts of
 * the SSO type and logs in with the only one. The task then reports back on the UI thread. The
 * view and activity references come from the Presenter base class.
 */
package com.tallavik.cux.presenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.tallavik.cux.R;
import com.tallavik.cux.model.ModelCache;
import com.tallavik.cux.model.SynapseAuthenticationModel;
import com.tallavik.cux.view.SSOStartView;

public class SSOStartPresenter extends Presenter<SSOStartView> {
    private static final String TAG = SSOStartPresenter.class.getSimpleName();

    /**
     * Taken from ModelCache, the same source SplashPresenter and StartPresenter use for login
     * state.
     */
    private SynapseAuthenticationModel mAuthModel;
    private AccountManager mAccountManager;

    public SSOStartPresenter(Activity activity, SSOStartView view) {
        super(activity, view);
        mAccountManager = (AccountManager) activity.getSystemService(Context.ACCOUNT_SERVICE);
        mAuthModel = ModelCache.getInstance(activity).getAuthenticationModel();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        navigateHomeIfLoggedIn();
    }

    @Override
    public void onResume() {
        super.onResume();
        navigateHomeIfLoggedIn();
    }

    /**
     * Runs on resume as well as on create, so returning to this screen after a login elsewhere
     * skips it.
     */
    private void navigateHomeIfLoggedIn() {
        if (mAuthModel.isLoggedIn())
            mView.onLoginSuccess();
    }

    public void continueWithSSO(View view) {
        // The false flag makes the dialog non-cancelable. In the shown code it is hidden only on
        // the OK path of onPostExecute.
        mView.showProgress(R.string.label_please_wait, R.string.label_logging_in, false);
        new SSOLoginAsyncTask().execute();
    }

    public void switchAccounts(View view) {
        mView.switchAccounts();
    }

    private class SSOLoginAsyncTask extends AsyncTask<Void, Void, SynapseAuthenticationModel.Status> {
        @Override
        protected SynapseAuthenticationModel.Status doInBackground(Void... params) {
            // Stays null unless exactly one account is found. Zero accounts and several accounts
            // both leave it null, and onPostExecute turns null into ssoError.
            SynapseAuthenticationModel.Status status = null;

            Account[] accounts = mAccountManager.getAccountsByType("RazerLtd");
            if (accounts.length != 1)
                Log.e(TAG, "Multiple SSO accounts detected.");
            else
                status = mAuthModel.LoginWithSSO(accounts[0]);
            return status;
        }

        @Override
        protected void onPostExecute(SynapseAuthenticationModel.Status status) {
            // Runs on the UI thread. A null status means the lookup did not yield exactly one
            // account.
            if (status == null) {
                Log.e(TAG, "Error logging in with SSO.");
                mView.ssoError();
            } else {
                // Every code other than OK is shown to the user as the same SSO error.
                switch (status.code) {
                    case OK:
                        mView.hideProgress();
                        mView.onLoginSuccess();
                        break;
                    default:
                        mView.ssoError();
                        break;
                }
            }
        }
    }
}
