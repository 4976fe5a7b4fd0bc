package com.tallavik.cux.model;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * The sign-up rules of the account SDK (SignupRequest), checked before anything is sent.
 */
public class CredentialsModel {

    public boolean ValidateEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** 8 to 200 characters, both limits included. */
    public boolean ValidatePassword(String password) {
        return password != null && password.length() >= 8 && password.length() <= 200;
    }
}
