/*
 * Callbacks SSOStartPresenter uses: login success, switching accounts and reporting an SSO error.
 */
package com.tallavik.cux.view;

public interface SSOStartView extends View {
    void onLoginSuccess();
    void switchAccounts();
    void ssoError();

}
