/*
 * Declares the contract for account-based authentication. It covers listing accounts, login and
 * auto-login, token refresh with or without an activity, adding an account, changing and
 * confirming a password, clearing saved credentials, and setting an icon from a bitmap or a
 * resource id.
 */
package com.tallavik.android.synapsesdk;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.graphics.Bitmap;

import java.io.IOException;

public interface IAuthenticator {
	/**
	 * An interface field, so it is implicitly public static final.
	 */
	String KEY_USERNAME = "Auth_username";

	boolean HasAuthenticator();

	boolean Login(Account account, Activity currentActivity)
			throws OperationCanceledException, AuthenticatorException,
			IOException;

	RefreshTokenResponse RefreshToken();

	RefreshTokenResponse RefreshToken(Activity currentActivity);

	Account[] GetAccounts();

	boolean TryAutoLogin(Activity currentActivity);

	void ClearSavedCredentials();

	void AddAccount(Activity currentActivity)
			throws OperationCanceledException, AuthenticatorException,
			IOException;

	void ChangePassword(Activity currentActivity, IRazerUser user)
			throws OperationCanceledException, AuthenticatorException,
			IOException, NotLoggedInException;

	boolean ConfirmCredentials(Activity currentActivity, String password);

	void GetAuthenticatorVersion();

	void SetAuthenticatorIcon(Bitmap icon);

	void SetAuthenticatorIcon(int resourceId);
}
