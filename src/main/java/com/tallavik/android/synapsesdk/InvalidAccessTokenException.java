/*
 * Checked exception with no message or cause of its own.
 */
package com.tallavik.android.synapsesdk;

public class InvalidAccessTokenException extends Exception {
	private static final long serialVersionUID = -950171774250886835L;
}
