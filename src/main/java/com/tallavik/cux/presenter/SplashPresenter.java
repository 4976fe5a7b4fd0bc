/*
 * Picks the first screen after the splash. A logged-in user goes to the landing screen. Otherwise
 * the number of device accounts of the SSO type decides: exactly one leads to the SSO screen, and
 * zero or several lead to the default login. The account lookup runs synchronously on the caller's
 * thread.
 */
package com.tallavik.cux.presenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tallavik.cux.model.ModelCache;
import com.tallavik.cux.model.SynapseAuthenticationModel;
import com.tallavik.cux.view.SplashView;

public class SplashPresenter extends Presenter<SplashView> {
    private static final String TAG = SplashPresenter.class.getSimpleName();

    private SynapseAuthenticationModel mAuthModel;
    private AccountManager mAccountManager;

    public SplashPresenter(Activity activity, SplashView view) {
        super(activity, view);
        mAccountManager = (AccountManager) activity.getSystemService(Context.ACCOUNT_SERVICE);
        mAuthModel = ModelCache.getInstance(activity).getAuthenticationModel();
    }

    public void startNextActivity() {
        if (mAuthModel.isLoggedIn()) {
            mView.onLaunchLandingActivity();
        } else {
            // Example: one matching account passes its name to the SSO screen, while two matching
            // accounts are logged and fall back to the default login.
            Account[] accounts = mAccountManager.getAccountsByType("RazerLtd");
            if (accounts.length == 0) {
                // show default screen
                mView.onLaunchDefaultLoginActivity();
            } else if (accounts.length == 1){
                mView.onLaunchSSOActivity(accounts[0].name);
            } else {
                Log.e(TAG, "Multiple Razer accounts detected");
                mView.onLaunchDefaultLoginActivity();
            }
        }
    }
}
