/*
 * Contract for the account-creation screen. It takes progress handling from View and email and
 * password reading from EmailPasswordView. It adds the terms checkbox and terms text, the creation
 * results, and opening a titled web page.
 */
package com.tallavik.cux.view;

import android.text.SpannableString;
import android.text.method.MovementMethod;

import com.tallavik.cux.model.SynapseAuthenticationModel;

public interface CreateAccountView extends View, EmailPasswordView {
    boolean isTermsAndConditionsChecked();
    void createAccountSuccess();
    void createAccountFailed(SynapseAuthenticationModel.Status status);
    void setTextTerms(SpannableString text);
    void setTextTermsMovement(MovementMethod movement);

    void onAccountCreated();
    void onLaunchWebView(String title, String url);
}
