/*
 * Checked exception where every instance carries the same fixed message; LicenseProcessor throws
 * it.
 */
package com.tallavik.android.synapsesdk;

public class InvalidTokenException extends Exception {
	private static final long serialVersionUID = 1798773417025135315L;

	public InvalidTokenException() {
		super("The user token is invalid or expired");
	}
}
