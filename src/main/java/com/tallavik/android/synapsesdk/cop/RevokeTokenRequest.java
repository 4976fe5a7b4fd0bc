/*
 * Revokes an OAuth refresh token with a GET to the /revoke path, sending the token as the
 * refresh_token query parameter. Execute runs the prepared okhttp request through HttpUtility and
 * counts an empty reply as success. Any non-empty reply is stored as the error text.
 */
package com.tallavik.android.synapsesdk.cop;

import android.net.Uri;

import com.tallavik.android.synapsesdk.HttpUtility;
import com.tallavik.android.synapsesdk.Logger;

import okhttp3.Request;

public class RevokeTokenRequest extends OAuthRequest {
    private static final String TAG = RevokeTokenRequest.class.getSimpleName();
    private static final String REFRESH_TOKEN = "refresh_token";
    Request request = null;
    RevokeTokenResponse m_response = new RevokeTokenResponse();

    public RevokeTokenRequest(Token token) {
        String authUrl = URL.concat("/revoke");

        // The Uri builder encodes the token value as a query parameter.
        String params = Uri.parse(authUrl).buildUpon()
                .appendQueryParameter(REFRESH_TOKEN, token.refreshToken).build().toString();

        Request.Builder reqBuilder = new Request.Builder().url(params).get();
        request = reqBuilder.build();
    }

    public boolean Execute() {

        try {
            String responseStr = HttpUtility.getInstance().getStringResponse(request);
            m_response.Parse(responseStr);
            if (!m_response.IsSuccess())
                m_response.SetError(responseStr);
        } catch (Exception e) {
            Logger.e(TAG, "Execute failed", e);
        }

        // The flag is read after the catch, so an exception before parsing leaves it at its
        // previous value, which is false for a new request.
        return m_response.IsSuccess();
    }
}
