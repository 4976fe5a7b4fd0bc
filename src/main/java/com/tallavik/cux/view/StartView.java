/*
 * Callbacks StartPresenter uses to navigate home, open login or open account creation.
 */
package com.tallavik.cux.view;

public interface StartView extends View {
    void navigateHomeIfLoggedIn();
    void onLoginClicked();
    void onCreateAccountClicked();
}
