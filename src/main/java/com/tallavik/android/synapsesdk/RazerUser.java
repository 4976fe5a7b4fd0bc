/*
 * Holds a user's id, token, username, server IP, account and OAuth token, fixed once built, since
 * nothing sets them afterwards. One constructor builds from a stored Account and leaves the server
 * IP and OAuth token null. The other builds from a login response and leaves the account null.
 * IsOnline reports false only when the token is the literal "Offline".
 */
package com.tallavik.android.synapsesdk;

import android.accounts.Account;

import com.tallavik.android.synapsesdk.cop.LoginResponse;
import com.tallavik.android.synapsesdk.cop.Token;

public class RazerUser implements IRazerUser {

	private String m_id;
	private String m_token;
	private String m_serverIp;
	private String m_username;
	private Token m_oauth_token;
	private Account m_account;

	/**
	 * The username is taken from the account's name, so the account must not be null.
	 */
	RazerUser(String token, String razerId, Account account) {
		m_id = razerId;
		m_token = token;
		m_username = account.name;
		this.m_account = account;
		this.m_oauth_token = null;
	}

	RazerUser(LoginResponse loginResponse, String name, Token oAuthToken) {
		m_id = loginResponse.GetServerId();
		m_token = loginResponse.GetToken();
		// The server IP comes from the request status of the login reply.
		m_serverIp = loginResponse.GetRequestStatus().Server;
		m_username = name;
		m_oauth_token = oAuthToken;
	}

	@Override
	public String GetId() {
		return m_id;
	}

	@Override
	public String GetToken() {
		return m_token;
	}

	@Override
	public String GetUsername() {
		return m_username;
	}

	@Override
	public String GetServerIp() {
		return m_serverIp;
	}

	@Override
	public Account GetAccount() {
		return m_account;
	}

	@Override
	public boolean IsOnline() {
		return !(m_token.equals("Offline"));
	}

	@Override
	public Token GetOAuthToken() {
		return m_oauth_token;
	}
}
