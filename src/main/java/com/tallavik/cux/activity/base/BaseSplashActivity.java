/*
 * Gives splash screens a SplashPresenter, created in onCreate. On every onResume the presenter is
 * asked to start the next activity. A logout sends the user to the default login activity.
 */
package com.tallavik.cux.activity.base;

import android.os.Bundle;

import com.tallavik.cux.presenter.Presenter;
import com.tallavik.cux.presenter.SplashPresenter;
import com.tallavik.cux.view.SplashView;

public abstract class BaseSplashActivity extends BaseActivity implements SplashView {

    private SplashPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new SplashPresenter(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, not just the first, so coming back to the splash triggers
        // navigation again.
        mPresenter.startNextActivity();
    }

    @Override
    protected void onLoggedOut() {
        onLaunchDefaultLoginActivity();
    }

    @Override
    protected Presenter getPresenter() {
        return mPresenter;
    }
}
