/*
 * Storage.DeleteSetting treats any value other than SUCCESS as a failure.
 */
package com.tallavik.android.synapsesdk;

public enum RefreshTokenResponse
{
    SUCCESS,
    FAILED_NEED_ACTIVITY,
    FAILED_PASSWORD_MISMATCH,
    FAILED_NO_NETWORK,
    FAILED,
}
