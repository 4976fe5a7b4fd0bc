/*
 * Builds the shared sign-in screen for concrete login activities. onCreate inflates the layout,
 * looks up the views, creates a LoginPresenter with this activity passed for both arguments, and
 * sends sign-in and forgot-password taps to it. The LoginView accessors getEmail and getPassword
 * read from the embedded email/password fragment. onLoginFailed turns a status code into a message
 * on the error label. Each subclass decides what happens on success.
 */
package com.tallavik.cux.activity.base;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.kogitune.activity_transition.ActivityTransition;
import com.tallavik.cux.R;
import com.tallavik.cux.base.IntentFactory;
import com.tallavik.cux.model.ModelCache;
import com.tallavik.cux.model.SynapseAuthenticationModel;
import com.tallavik.cux.presenter.LoginPresenter;
import com.tallavik.cux.presenter.Presenter;
import com.tallavik.cux.view.EmailPasswordView;
import com.tallavik.cux.view.LoginView;

public abstract class BaseLoginActivity extends BaseActivity implements LoginView {
    private static final String TAG = BaseLoginActivity.class.getSimpleName();

    LoginPresenter mPresenter;

    TextView mForgotPassTextView;
    View signinButton;
    View forgotPasswordButton;
    TextView error_msg_tv;
    EmailPasswordView mEmailPasswordFragment;
    AccountManager mAccountManager;
    SynapseAuthenticationModel mAuthModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        error_msg_tv =(TextView)findViewById(R.id.login_error_msg_tv);
        mForgotPassTextView = (TextView) findViewById(R.id.tv_forgot_password_activity_login);
        signinButton = findViewById(R.id.btn_signin_activity_login);
        // Uses the same view id as mForgotPassTextView, so the fade-in animation and the click
        // listener act on one widget.
        forgotPasswordButton = findViewById(R.id.tv_forgot_password_activity_login);
        mAccountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        mAuthModel = ModelCache.getInstance(this).getAuthenticationModel();
        mPresenter = new LoginPresenter(this, this);

        Bundle startingBundle = getIntent().getExtras();
        // Bundle.getBoolean returns false when the key is absent, so the transition runs only when
        // the extras exist and the flag was set to true.
        if (startingBundle != null &&
                startingBundle.getBoolean(IntentFactory.EXTRA_TRANSITION_ANIMATED_KEY)) {

            ActivityTransition.with(getIntent()).to(findViewById(R.id.btn_signin_activity_login)).start(savedInstanceState);
        }
        // Runs on every create, including recreation after rotation, so the forgot-password link
        // fades in each time.
        Animation fadeInFoGoTextAnimation = AnimationUtils.loadAnimation(BaseLoginActivity.this, R.anim.fade_in_delay);
        mForgotPassTextView.startAnimation(fadeInFoGoTextAnimation);

        // Comes from the platform FragmentManager, not the support one; getEmail and getPassword
        // depend on this fragment being in the layout.
        mEmailPasswordFragment = (EmailPasswordView) getFragmentManager().findFragmentById(R.id.fragment_email_password_activity_login);

        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.onLogin(v);
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.onForgotPassword();
            }
        });
        setTitle(IntentFactory.getTitle(getIntent()));
    }

    /**
     * A logout notice needs no action on the login screen, so it is ignored.
     */
    @Override
    protected void onLoggedOut() {
        //Do Nothing
    }

    @Override
    protected Presenter getPresenter() {
        return mPresenter;
    }


    @Override
    public void onLoginFailed(SynapseAuthenticationModel.Status reason) {
        Log.v(TAG, "loginFailed: " + reason);

        // Starts from the status's own message. Known codes replace it with a localized string,
        // and other codes keep it. For example, BAD_PASSWORD shows the invalid-password text. An
        // unlisted code with an empty message reaches the isEmpty check and shows the generic
        // unknown-error text.
        String msg = reason.message;
        switch (reason.code) {
            case BAD_EMAIL:
                msg = getResources().getString(R.string.toast_text_error_invalid_email);
                break;
            case BAD_PASSWORD:
                msg = getResources().getString(R.string.toast_text_error_invalid_password);
                break;
            case NO_NETWORK:
                msg = getResources().getString(R.string.toast_text_error_network_disconnected);
                break;
            case AUTHENTICATION:
                msg= getString(R.string.auth_error_msg);
                break;
        }

        if (msg.isEmpty())
            msg = getResources().getString(R.string.toast_text_error_unknown_activity_login);

        // Nothing in this class hides the label again, so an earlier error stays visible until a
        // later failure overwrites it.
        error_msg_tv.setVisibility(View.VISIBLE);
        error_msg_tv.setText(msg);
    }

    @Override
    public String getEmail() {
        return mEmailPasswordFragment.getEmail();
    }

    @Override
    public String getPassword() {
        return mEmailPasswordFragment.getPassword();
    }

    @Override
    public abstract void onLoginSuccess();
}
