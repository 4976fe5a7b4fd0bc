/*
 * Sets up the account-verification screen. It creates a VerifyAccountPresenter, inflates the
 * layout and sends continue and resend-email taps to the presenter. The outcome of a resend
 * arrives through verificationResent or verificationResendFailed, and each shows a short toast.
 * Subclasses implement onContinue.
 */
package com.tallavik.cux.activity.base;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.tallavik.cux.R;
import com.tallavik.cux.model.SynapseAuthenticationModel;
import com.tallavik.cux.presenter.Presenter;
import com.tallavik.cux.presenter.VerifyAccountPresenter;
import com.tallavik.cux.view.VerifyAccountView;

public abstract class BaseVerifyAccountActivity extends BaseActivity implements VerifyAccountView {
    private static final String TAG = BaseVerifyAccountActivity.class.getSimpleName();

    VerifyAccountPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, so getPresenter already returns a non-null presenter
        // while the base onCreate runs.
        presenter = new VerifyAccountPresenter(this, this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_account);

        findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onContinue();
            }
        });
        findViewById(R.id.resend_email_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onResendEmail();
            }
        });
    }

    @Override
    public Presenter getPresenter() {
        return presenter;
    }

    @Override
    public void verificationResent() {
        Log.v(TAG, "verificationResent");
        Toast.makeText(this, R.string.toast_text_sent_activity_verify_account, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void verificationResendFailed(SynapseAuthenticationModel.Status reason) {
        Log.v(TAG, "verificationResendFailed: " + reason);

        // Only NO_NETWORK gets a localized string; every other code keeps the status's message. An
        // empty message falls back to the generic send-failure text.
        String msg = reason.message;
        switch (reason.code) {
            case NO_NETWORK:
                msg = getResources().getString(R.string.toast_text_error_network_disconnected);
                break;
        }

        if (msg.isEmpty())
            msg = getResources().getString(R.string.toast_text_error_send_activity_verify_account);

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public abstract void onContinue();
}
