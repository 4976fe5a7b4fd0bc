package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.SynapseSDK;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.http.Header;

/**
 * Sends the refresh grant to the OAuth server to get a new access token; executed and answered as
 * TokenRequest is.
 */
public class TokenRefreshRequest extends TokenRequest {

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
}
