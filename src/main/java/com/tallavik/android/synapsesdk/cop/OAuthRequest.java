/*
 * Exposes one public, mutable static base address for the OAuth service.
 */
package com.tallavik.android.synapsesdk.cop;

public class OAuthRequest
{

    public static String URL = "https://oauth2.service.example";
}
