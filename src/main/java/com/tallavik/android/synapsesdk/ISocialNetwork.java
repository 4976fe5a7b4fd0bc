/*
 * Contract for an object that can copy itself and render XML text.
 */
package com.tallavik.android.synapsesdk;

public interface ISocialNetwork {
	ISocialNetwork Clone();
	String BuidXml();
}
