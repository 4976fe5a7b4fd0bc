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
 * Sends a request to the server to get an access token
 */
public class TokenRequest extends OAuthRequest {

    /**
     * usual TAG like class name
     */
    private static final String TAG = TokenRequest.class.getSimpleName();

    /**
     * params required for this request
     */
    private static final String CLIENT_ID = "client_id";
    private static final String GRANT_TYPE = "grant_type";
    private static final String REFRESH_TOKEN = "refresh_token";

    /**
     * okHttp request object
     */
    Request request = null;

    /**
     * Token Response from server
     */
    TokenResponse m_response = new TokenResponse();

    /** For a subclass that builds its own form into request. */
    protected TokenRequest() {
    }

    /**
     * Constructs a Token request
     *
     * @param uuid                OAuth id
     * @param socialAccessToken   Oauth Token
     * @param headersFromPrecheck headers to add to the request
     */
    public TokenRequest(String uuid, String socialAccessToken, Header[] headersFromPrecheck) {

        // Password-grant form. The social uuid and token are sent as "uuid" and "token", and the
        // client id and scope come from the SDK singleton.
        RequestBody formBody = new FormBody.Builder()
                .add(GRANT_TYPE, "password")
                .add("refresh_token", "1")
                .add(CLIENT_ID, SynapseSDK.GetInstance().GetOAuthClientId())
                .add("uuid", uuid)
                .add("token", socialAccessToken)
                .add("scope", SynapseSDK.GetInstance().GetScope())
                .build();

        Request.Builder requestBuilder = new Request.Builder().url(URL.concat("/token")).post(formBody);
        // Headers from the precheck step are copied unchanged. A null array throws
        // NullPointerException here, outside Execute's catch.
        for (Header header : headersFromPrecheck) {
            requestBuilder.addHeader(header.getName(), header.getValue());
        }
        request = requestBuilder.build();
    }

    /**
     * Executes the request
     *
     * @return true if request is successful, otherwise false
     */
    public boolean Execute() {

        // Every exception, including InvalidRefreshTokenException for a non-JSON body, is logged
        // and swallowed. The result depends only on whether a token was parsed.
        try {
            String rawResponse = HttpUtility.getInstance().getStringResponse(request);
            try {
                m_response.Parse(rawResponse);
            } catch (JSONException je) {
                // a response that isn't JSON is treated as an invalid refresh token
                throw new InvalidRefreshTokenException();
            }
            // Reached only for an empty body, which is then stored as the error text.
            if (!m_response.IsSuccess()) m_response.SetError(rawResponse);
        } catch (Exception ex) {
            Logger.e(TAG, "Execute failed", ex);
        }
        // isSuccess is never reset, so a response that has succeeded once keeps reporting success
        // on later calls.
        return m_response.IsSuccess();
    }

    /**
     * Gets the response
     *
     * @return The response
     */
    public TokenResponse GetResponse() {
        return m_response;
    }
}
