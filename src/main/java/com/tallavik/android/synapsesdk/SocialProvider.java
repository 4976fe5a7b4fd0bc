package com.tallavik.android.synapsesdk;

/**
 * Provider named in social search requests.
 */
public enum SocialProvider {
    UNDEFINED,
    FACEBOOK,
    SKYPE
}
