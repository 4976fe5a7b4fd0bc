/*
 * Enumerates four gender constants, with Undefined as the first.
 */
package com.tallavik.android.synapsesdk;

public enum Gender {
	Undefined, human, male, female
}
