/*
 * Contract for a screen that saves an entered ID, with save success, save failure and
 * login-finished callbacks.
 */
package com.tallavik.cux.view;

import com.tallavik.cux.model.SynapseAuthenticationModel;

public interface CreateRazerIdView extends View {
    String getRazerId();
    void saved();
    void saveFailed(SynapseAuthenticationModel.Status status);
    void onLoginFinished();
}
