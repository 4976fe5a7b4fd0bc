/*
 * Checked exception with a fixed message stating that a logged-in user is required.
 */
package com.tallavik.android.synapsesdk;

public class NotLoggedInException extends Exception {
	private static final long serialVersionUID = -5071859342102370324L;

	public NotLoggedInException() {
		super("Method requires a logged in user.");
	}
}
