package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.HttpUtility;
import com.tallavik.android.synapsesdk.Logger;

import okhttp3.Request;

import org.apache.http.Header;

/*
  Sends a request to the server to validate the current OAuth access token
*/
public class TokenValidationRequest extends OAuthRequest {

    /**
     * Usual TAG, like class name
     */
    private static final String TAG = TokenValidationRequest.class.getSimpleName();
    /**
     * okHttp request object
     */
    Request request = null;

    /**
     * Token validation Response from server
     */
    TokenResponse m_response = new TokenResponse();

    /**
     * Construtor for this request
     *
     * @param accessToken         access token to validate
     * @param headersFromPrecheck headers to add to the request
     */
    public TokenValidationRequest(String accessToken, Header[] headersFromPrecheck) {
        // The token is appended as the access_token query parameter of a GET to /tokeninfo.
        Request.Builder requestBuilder = new Request.Builder().url(URL.concat("/tokeninfo").concat("?access_token=").concat(accessToken));
        // Precheck headers are copied unchanged. A null array throws here, outside Execute's
        // catch.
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

        try {
            String result = HttpUtility.getInstance().getStringResponse(request);
            // Success only means the body was non-empty JSON. An exception, including malformed
            // JSON, is logged and the earlier flag value is returned.
            m_response.Parse(result);
            // Reached only for an empty body, which is stored as the error text.
            if (!m_response.IsSuccess()) m_response.SetError(result);
        } catch (Exception ex) {
            Logger.e(TAG, "Execute failed", ex);
        }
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
