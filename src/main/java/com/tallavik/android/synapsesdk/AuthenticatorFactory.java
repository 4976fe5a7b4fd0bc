package com.tallavik.android.synapsesdk;

import android.content.Context;

/**
 * This class implements the Factory pattern to implement the IAuthenticator
 * interface.
 */
public class AuthenticatorFactory {
	private static IAuthenticator instance = null;
	
	/**
	 * Private constructor. This Factory is internal.
	 */
	private AuthenticatorFactory() {}

	/**
	 * Returns the IAuthenticator for the given account type
	 * @param context The application context
	 * @param serviceCode The service code for the app
	 * @param authenticatorType The type of IAuthenticator to create
	 * @return The IAuthenticator for the given account type
	 */
	public static synchronized IAuthenticator getInstance(Context context,
			int serviceCode, AuthenticatorType authenticatorType) {
		if (instance == null) {
			if (authenticatorType == null)
				return instance;

			switch (authenticatorType) {
			case COMMS:
				instance = new CommsAuthenticator(context, serviceCode);
				break;
			default:
				instance = null;
			}
		}

		return instance;
	}
}
