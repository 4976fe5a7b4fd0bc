/*
 * Stores the logged-in account's e-mail, validated flag and id in a private SharedPreferences
 * file, reached through one shared instance built on the application context. Writes use apply, so
 * they return before the data reaches disk.
 */
package com.tallavik.cux.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the account screens remember of the logged-in account, kept across restarts.
 */
public class AccountCacher {
    private static final String PREFS_NAME = "com.tallavik.cux.model.AccountCacher";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_VALIDATED = "validated";
    private static final String KEY_RAZER_ID = "razer_id";

    private static AccountCacher sInstance;

    private final SharedPreferences mPrefs;

    private AccountCacher(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads cannot create two instances. Later calls ignore their
     * context.
     */
    public static synchronized AccountCacher getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AccountCacher(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setAccountEmail(String email) {
        mPrefs.edit().putString(KEY_EMAIL, email).apply();
    }

    public String getAccountEmail() {
        // Null until an e-mail has been set, and again after clearCache.
        return mPrefs.getString(KEY_EMAIL, null);
    }

    public void setIsAccountValidated(boolean validated) {
        mPrefs.edit().putBoolean(KEY_VALIDATED, validated).apply();
    }

    public void setRazerID(String razerId) {
        mPrefs.edit().putString(KEY_RAZER_ID, razerId).apply();
    }

    public void clearCache() {
        // Removes every key in this preferences file, not only the three named above.
        mPrefs.edit().clear().apply();
    }
}
