/*
 * Handles the account-verification screen. Continue is passed straight to the view. Resending the
 * verification email first checks connectivity, then calls the authentication model on a
 * background thread and reports the outcome to the view on the UI thread. Without a network the
 * failure is reported at once with a NO_NETWORK status and an empty message, and no task is
 * started.
 */
package com.tallavik.cux.presenter;

import android.app.Activity;
import android.os.AsyncTask;

import com.tallavik.cux.model.AndroidConnectivityModel;
import com.tallavik.cux.model.ModelCache;
import com.tallavik.cux.model.SynapseAuthenticationModel;
import com.tallavik.cux.view.VerifyAccountView;

import java.util.HashMap;
import java.util.Map;

public class VerifyAccountPresenter extends Presenter<VerifyAccountView> {
    private static final String TAG = VerifyAccountPresenter.class.getSimpleName();

    private SynapseAuthenticationModel mAuthModel;
    private AndroidConnectivityModel mConnectivityModel;

    public VerifyAccountPresenter(Activity activity, VerifyAccountView verifyAccountView) {
        super(activity, verifyAccountView);
        mAuthModel = ModelCache.getInstance(mActivity).getAuthenticationModel();
        // Created fresh for each presenter, unlike the auth model, which comes from ModelCache.
        mConnectivityModel = new AndroidConnectivityModel(mActivity);
    }

    public void onContinue() {
        Map<String, Object> result = new HashMap<>();

        mView.onContinue();
    }

    public void onResendEmail() {
        if (!mConnectivityModel.isNetworkConnected()) {
            mView.verificationResendFailed(new SynapseAuthenticationModel.Status(SynapseAuthenticationModel.Code.NO_NETWORK, ""));
        } else {
            // doInBackground does not read the argument 1.
            new AsyncResendEmail().execute(1);
        }
    }

    private class AsyncResendEmail extends AsyncTask<Integer, Void, SynapseAuthenticationModel.Status> {
        @Override
        protected SynapseAuthenticationModel.Status doInBackground(Integer... params) {
            SynapseAuthenticationModel.Status status = mAuthModel.ResendVerificationEmail(null, null);
            return status;
        }

        @Override
        protected void onPostExecute(SynapseAuthenticationModel.Status status) {
            // Expects the model to return a non-null Status. OK calls verificationResent, and
            // every other code passes the status to verificationResendFailed.
            if (status.code == SynapseAuthenticationModel.Code.OK)
                mView.verificationResent();
            else
                mView.verificationResendFailed(status);
        }
    }
}
