/*
 * CopException built from a login response that also keeps the response's registration key, read
 * once at construction.
 */
package com.tallavik.android.synapsesdk;

import com.tallavik.android.synapsesdk.cop.LoginResponse;

public class LoginCopException extends CopException {

	private String m_registrationKey;
	
	public LoginCopException(LoginResponse response) {
		super(response);
		
		m_registrationKey = response.GetRegistrationKey();
	}

	public String GetRegistrationKey()
	{
		return m_registrationKey;
	}
}
