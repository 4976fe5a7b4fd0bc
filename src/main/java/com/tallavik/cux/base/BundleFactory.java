package com.tallavik.cux.base;

import android.os.Bundle;

/**
 * The user data of a "RazerLtd" system account. AccountManager keeps user data as strings only,
 * so the login time is stored as its decimal text.
 */
public class BundleFactory {
    public static final String USER_ID = "com.tallavik.cux.base.USER_ID";
    public static final String SSO_CREDENTIALS = "com.tallavik.cux.base.SSO_CREDENTIALS";
    public static final String LAST_LOGIN_TIME = "com.tallavik.cux.base.LAST_LOGIN_TIME";

    private BundleFactory() {
    }

    public static Bundle createAccountInfoBundle(String userId, String ssoCredentials, long time) {
        Bundle bundle = new Bundle();
        bundle.putString(USER_ID, userId);
        bundle.putString(SSO_CREDENTIALS, ssoCredentials);
        bundle.putString(LAST_LOGIN_TIME, Long.toString(time));
        return bundle;
    }
}
