package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.HttpUtility;
import com.tallavik.android.synapsesdk.InvalidRefreshTokenException;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * Sends the refresh grant to the OAuth server to get a new access token; TokenRequest's form and
 * handling otherwise.
 */
public class TokenRefreshRequest extends OAuthRequest {

    private static final String TAG = TokenRefreshRequest.class.getSimpleName();

    Request request = null;

    TokenResponse m_response = new TokenResponse();

    public TokenRefreshRequest(String refreshToken, Header[] headersFromPrecheck) {
        RequestBody formBody = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .add("client_id", SynapseSDK.GetInstance().GetOAuthClientId())
                .add("scope", SynapseSDK.GetInstance().GetScope())
                .build();

        Request.Builder requestBuilder = new Request.Builder().url(URL.concat("/token")).post(formBody);
        for (Header header : headersFromPrecheck) {
            requestBuilder.addHeader(header.getName(), header.getValue());
        }
        request = requestBuilder.build();
    }

    public boolean Execute() {
        try {
            String rawResponse = HttpUtility.getInstance().getStringResponse(request);
            try {
                m_response.Parse(rawResponse);
            } catch (JSONException je) {
                throw new InvalidRefreshTokenException();
            }
            if (!m_response.IsSuccess()) m_response.SetError(rawResponse);
        } catch (Exception ex) {
            Logger.e(TAG, "Execute failed", ex);
        }
        return m_response.IsSuccess();
    }

    public TokenResponse GetResponse() {
        return m_response;
    }
}
