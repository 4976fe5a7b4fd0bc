package com.tallavik.android.synapsesdk.cop;

import android.text.TextUtils;

import com.tallavik.android.synapsesdk.Logger;

import org.json.JSONException;

/**
 * Parses the response and extracts the token information
 */
public class TokenResponse {

    private Token m_token;
    private String m_Error;
    private static final String TAG = TokenResponse.class.getSimpleName();
    private boolean isSuccess;

    /**
     * Gets the token information
     *
     * @return The token information
     */
    public Token GetToken() {
        return m_token;
    }

    public String GetError() {
        return m_Error;
    }

    public void SetError(String error) {
        m_Error = error;
    }

    /**
     * Parses the response string
     *
     * @param rawResponse token string
     * @throws JSONException
     */
    protected void Parse(String rawResponse) throws JSONException {
        if (!TextUtils.isEmpty(rawResponse)) {
            m_token = new Token(rawResponse);
            isSuccess = true;
        } else {
            Logger.e(TAG, "Token is null or empty");
        }
    }

    /**
     * if a token was parsed, isSuccess will be true
     *
     * @return true if a token was parsed
     */
    public boolean IsSuccess() {
        return isSuccess;
    }
}
