/*
 * Holds the outcome of a token revocation: success when the reply body is empty, plus an error
 * string set by the caller.
 */
package com.tallavik.android.synapsesdk.cop;

import android.text.TextUtils;

import org.json.JSONException;

public class RevokeTokenResponse {

    private boolean isSuccess;
    private static final String TAG = RevokeTokenResponse.class.getSimpleName();

    private String m_Error;

    public RevokeTokenResponse() {
    }

    public String GetError() {
        return m_Error;
    }

    public void SetError(String error) {
        m_Error = error;
    }

    /**
     * Null or empty input sets success; any other input leaves the flag unchanged.
     */
    protected void Parse(String response) throws JSONException {
        if (TextUtils.isEmpty(response))
            isSuccess = true;
    }

    public boolean IsSuccess() {
        return isSuccess;
    }
}
