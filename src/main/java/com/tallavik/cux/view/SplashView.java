/*
 * Navigation targets that SplashPresenter chooses between. Unlike the other views it does not
 * extend View, so it has no progress methods.
 */
package com.tallavik.cux.view;

public interface SplashView {
    void onLaunchDefaultLoginActivity();
    void onLaunchSSOActivity(String account);
    void onLaunchLandingActivity();
}
