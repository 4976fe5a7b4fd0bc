/*
 * Read-only view of a user: ids, tokens, server address, account and online state.
 */
package com.tallavik.android.synapsesdk;

import android.accounts.Account;

import com.tallavik.android.synapsesdk.cop.Token;

public interface IRazerUser {
	String GetId();

	String GetToken();

	String GetUsername();

	String GetServerIp();

	Account GetAccount();

	boolean IsOnline();

	Token GetOAuthToken();

}
