/*
 * Contract for the login screen. Credentials come through EmailPasswordView, and the result
 * arrives as success or as a failure status.
 */
package com.tallavik.cux.view;

import com.tallavik.cux.model.SynapseAuthenticationModel;

public interface LoginView extends EmailPasswordView, View {
    void onLoginSuccess();
    void onLoginFailed(SynapseAuthenticationModel.Status status);
}
