/*
 * Callbacks VerifyAccountPresenter uses for continuing and for the outcome of resending the
 * verification email. A failure carries its status.
 */
package com.tallavik.cux.view;

import com.tallavik.cux.model.SynapseAuthenticationModel;

public interface VerifyAccountView extends View {
    void onContinue();
    void verificationResent();
    void verificationResendFailed(SynapseAuthenticationModel.Status status);
}
