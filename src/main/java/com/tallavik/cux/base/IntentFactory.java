package com.tallavik.cux.base;

import android.content.Intent;

/**
 * The extras a calling app puts on the intents that start the account screens, and readers for
 * the ones the screens take back out.
 */
public class IntentFactory {
    private static final String PREFIX = "com.tallavik.cux.base.IntentFactory.";

    public static final String SSO_USER_EMAIL = PREFIX + "SSO_USER_EMAIL";
    public static final String EXTRA_TRANSITION_ANIMATED_KEY = PREFIX + "EXTRA_TRANSITION_ANIMATED_KEY";
    public static final String EXTRA_PAGE_TITLE = PREFIX + "EXTRA_PAGE_TITLE";
    public static final String EXTRA_PAGE_URL = PREFIX + "EXTRA_PAGE_URL";
    /** The intent to start once the user is logged in. */
    public static final String EXTRA_SUCCESS_INTENT = PREFIX + "EXTRA_SUCCESS_INTENT";
    /** The intent to start when the user skips logging in. */
    public static final String EXTRA_SKIP_INTENT = PREFIX + "EXTRA_SKIP_INTENT";
    /** A string resource id for the welcome text of the SSO start screen. */
    public static final String EXTRA_WELCOME = PREFIX + "EXTRA_WELCOME";
    public static final String EXTRA_TITLE = PREFIX + "EXTRA_TITLE";

    private IntentFactory() {
    }

    public static Intent getSuccessIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_SUCCESS_INTENT);
    }

    public static Intent getSkipIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_SKIP_INTENT);
    }

    /** 0 when the intent names no welcome text. */
    public static int getWelcome(Intent intent) {
        return intent.getIntExtra(EXTRA_WELCOME, 0);
    }

    public static String getTitle(Intent intent) {
        return intent.getStringExtra(EXTRA_TITLE);
    }
}
