package com.tallavik.android.synapsesdk;

import com.tallavik.android.synapsesdk.cop.CopResponse;

/**
 * This exception is for Authentication Errors
 * 
 */
public class AuthenticationException extends CopException {
	private static final long serialVersionUID = -950171774250886835L;

	/**
	 * Constructs an AuthenticationException
	 * 
	 * @param response
	 *            the response to build the exception from
	 */
	public AuthenticationException(CopResponse response) {
		super(response);
	}
}
