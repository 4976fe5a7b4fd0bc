package com.tallavik.android.synapsesdk;

/**
 * This enum specifies the type of Authenticator to use
 */
public enum AuthenticatorType {
	/**
	 * Comms Authenticator
	 */
	COMMS,
	
	/**
	 * Null Authenticator
	 */
	NONE,
}
