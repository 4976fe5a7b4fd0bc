/*
 * Enumerates four login kinds: undefined, email, phone and OAuth.
 */
package com.tallavik.android.synapsesdk;

public enum LoginType {
	Undefined, Email, Phone, OAUTH
}
