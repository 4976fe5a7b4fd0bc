/*
 * Subtype of LoginCopException that adds nothing beyond its type.
 */
package com.tallavik.android.synapsesdk;

import com.tallavik.android.synapsesdk.cop.LoginResponse;

public class LoginIDNotVerifiedException extends LoginCopException {
	private static final long serialVersionUID = -950171774250886835L;

	public LoginIDNotVerifiedException(LoginResponse response) {
		super(response);
	}
}
