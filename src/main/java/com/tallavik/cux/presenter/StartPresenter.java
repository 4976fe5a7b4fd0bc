/*
 * Backs the start screen's three actions: login, create account and skip. On create and on each
 * resume it asks the view to navigate home when the cached authentication model reports a session.
 * Login and create-account are forwarded to the view. Skip starts whatever activity IntentFactory
 * builds from the incoming intent.
 */
package com.tallavik.cux.presenter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.tallavik.cux.base.IntentFactory;
import com.tallavik.cux.model.ModelCache;
import com.tallavik.cux.model.SynapseAuthenticationModel;
import com.tallavik.cux.view.StartView;

public class StartPresenter extends Presenter<StartView> {
    private SynapseAuthenticationModel mAuthModel;

    public StartPresenter(Activity activity, StartView startView) {
        super(activity, startView);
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

    void navigateHomeIfLoggedIn() {
        if (mAuthModel.IsLoggedIn())
            mView.navigateHomeIfLoggedIn();
    }

    public void onLogin(View v) {
        mView.onLoginClicked();
    }

    public void onCreateAccount(View v) {
        IntentFactory.getSuccessIntent(mActivity.getIntent());
        mView.onCreateAccountClicked();
    }

    public void onSkip(View v) {
        // When IntentFactory returns null, the click does nothing.
        Intent intent = IntentFactory.getSkipIntent(mActivity.getIntent());
        if (intent != null)
            mActivity.startActivity(intent);

    }
}
