/*
 * Runs the sign-up screen: an embedded email/password fragment holds the credentials, a checkbox
 * records agreement to the terms, and the create button hands off to a CreateAccountPresenter. The
 * presenter reads input back through getEmail, getPassword and isTermsAndConditionsChecked, and
 * reports through createAccountFailed or createAccountSuccess. Failures appear inline in an error
 * text view rather than as a toast.
 */
package com.tallavik.cux.activity.base;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import com.kogitune.activity_transition.ActivityTransition;
import com.tallavik.cux.R;
import com.tallavik.cux.base.IntentFactory;
import com.tallavik.cux.model.ModelCache;
import com.tallavik.cux.model.SynapseAuthenticationModel;
import com.tallavik.cux.presenter.CreateAccountPresenter;
import com.tallavik.cux.presenter.Presenter;
import com.tallavik.cux.view.CreateAccountView;
import com.tallavik.cux.view.EmailPasswordView;

public abstract class BaseCreateAccountActivity extends BaseActivity implements CreateAccountView
{
    private static final String TAG = BaseCreateAccountActivity.class.getSimpleName();
    CreateAccountPresenter mPresenter;

    EmailPasswordView mEmailPasswordFragment;
    SynapseAuthenticationModel mAuthModel;
    TextView mTermsTextView;
    CheckBox mTermsCheckBox;
    TextView error_msg_tv;
    AccountManager mAccountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The presenter is built before super.onCreate so the base class finds it non-null and
        // forwards its onCreate call.
        mPresenter = new CreateAccountPresenter(this, this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_account);

        // The shared-element transition onto the create button runs only when the launching intent
        // carries the animated flag set to true.
        if (getIntent().getExtras()!=null&&getIntent().getExtras().getBoolean(IntentFactory.EXTRA_TRANSITION_ANIMATED_KEY))
        {
            ActivityTransition.with(getIntent()).to(findViewById(R.id.btn_create_activity_create_account)).start(savedInstanceState);
        }

        mAccountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        mAuthModel = ModelCache.getInstance(this).getAuthenticationModel();

        mTermsCheckBox = (CheckBox) findViewById(R.id.cb_terms_activity_create_account);
        error_msg_tv = (TextView) findViewById(R.id.btn_error_activity_create_account);
        mTermsTextView = (TextView) findViewById(R.id.tv_terms_activity_create_account);
		
		// A second load gives the terms text its own Animation instance instead of sharing the
		// checkbox's.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_delay);
		mTermsCheckBox.startAnimation(anim);
		anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_delay);
        mTermsTextView.startAnimation(anim);
		
        mEmailPasswordFragment = (EmailPasswordView)getFragmentManager().findFragmentById(R.id.fragment_email_password_activity_create_account);
        // Hands the plain terms text to the presenter; setTextTerms and setTextTermsMovement are
        // the view methods through which styled text and a movement method can replace it.
        mPresenter.onAgreeTerms(mTermsTextView.getText().toString());

        findViewById(R.id.btn_create_activity_create_account).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mPresenter.onCreateAccount();
            }
        });

    }

    /**
     * A forced logout found by the base class on resume has no further effect on this screen.
     */
    @Override
    protected void onLoggedOut()
    {

    }

    @Override
    protected Presenter getPresenter()
    {
        return mPresenter;
    }

    @Override
    public boolean isTermsAndConditionsChecked()
    {
        return mTermsCheckBox.isChecked();
    }

    /**
     * Starts from the status message and replaces it with a localized string for four known codes;
     * any other code keeps the message, and an empty result falls back to a generic error. For
     * example, BAD_EMAIL shows the invalid-email string whatever its message, while an unlisted
     * code with an empty message shows the unknown-error string.
     */
    @Override
    public void createAccountFailed(SynapseAuthenticationModel.Status reason)
    {
        String result = reason.message;

        switch (reason.code)
        {
            case NO_NETWORK:
                result = getResources().getString(R.string.toast_text_error_network_disconnected);
                break;
            case BAD_EMAIL:
                result = getResources().getString(R.string.toast_text_error_invalid_email);
                break;
            case BAD_PASSWORD:
                result = getResources().getString(R.string.toast_text_error_invalid_password);
                break;
            case TOC_UNCHECKED:
                result = getResources().getString(R.string.toast_text_error_tos_not_checked_activity_create_account);
                break;
        }

        if (result.isEmpty())
        {
            result = getResources().getString(R.string.toast_text_error_unknown_activity_create_account);
        }

        // The error view is made visible here, and nothing in this class hides it again.
        error_msg_tv.setVisibility(View.VISIBLE);
        error_msg_tv.setText(result);
    }

    @Override
    public void createAccountSuccess()
    {
        Log.v(TAG, "createAccountSuccess");
    }

    @Override
    public void setTextTerms(SpannableString spannableString)
    {
        mTermsTextView.setText(spannableString);
    }

    @Override
    public void setTextTermsMovement(MovementMethod movementMethod)
    {
        mTermsTextView.setMovementMethod(movementMethod);
    }

    /**
     * Email and password are read live from the fragment looked up in onCreate, so these must not
     * be called before onCreate has run.
     */
    @Override
    public String getEmail()
    {
        return mEmailPasswordFragment.getEmail();
    }

    @Override
    public String getPassword()
    {
        return mEmailPasswordFragment.getPassword();
    }
}
