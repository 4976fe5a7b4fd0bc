/*
 * Pairs a login name with a verified flag. Equality and hash use only Login, so two entries that
 * differ only in Verified count as the same.
 */
package com.tallavik.android.synapsesdk;

public class LoginData {
	public String Login = "";
	public boolean Verified = false;

	public LoginData() {

	}

	public LoginData(String login, boolean verified) {
		this.Login = login;
		this.Verified = verified;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof LoginData) {
			return ((LoginData) o).Login.equals(Login);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Login.hashCode();
	}

	@Override
	public String toString() {
		return "LoginData [Login=" + Login + ", Verified=" + Verified + "]";
	}
}
