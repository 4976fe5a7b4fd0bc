/*
 * Holds an OAuth token (refresh token, access token, type, scope and expiry) and converts it to
 * and from a JSON object keyed by the constant names. A token can be built empty, parsed from a
 * JSON string, or built from server values with getToken, which turns a lifetime into an absolute
 * expiry. getJsonString writes expiry under expires_in, so feeding its output back into the JSON
 * constructor restores the same expiry value.
 */
package com.tallavik.android.synapsesdk.cop;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Token {

    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String TOKEN_TYPE = "token_type";
    private static final String SCOPE = "scope";
    private static final String EXPIRES_IN = "expires_in";

    public String refreshToken;
    public String accessToken;
    public String tokenType;
    /**
     * getToken stores epoch milliseconds here. The JSON constructor stores whatever number
     * expires_in held.
     */
    public long expiry;
    public String scope;

    /**
     * Constructs token with default values
     */
    public Token(){

        refreshToken = "";
        accessToken = "";
        expiry = 0;
        scope = "";
        tokenType = "";
    }

    /**
     * Constructs token with json string
     * @param jsonTokenData json string
     * @throws JSONException
     */
    public Token(String jsonTokenData) throws JSONException {

        // Text that is not a JSON object throws JSONException to the caller.
        JSONObject token = new JSONObject(jsonTokenData);

        // The opt getters return an empty string or 0 for a missing key instead of throwing.
        refreshToken = token.optString(REFRESH_TOKEN);
        accessToken = token.optString(ACCESS_TOKEN);
        tokenType = token.optString(TOKEN_TYPE);
        scope = token.optString(SCOPE);
        expiry = token.optLong(EXPIRES_IN);
    }

    public static Token getToken(String refreshToken, String accessToken, long expiresIn, String scope){

        Token token = new Token();
        token.refreshToken=refreshToken;
        token.accessToken=accessToken;
        // The lifetime in seconds becomes an absolute time, for example expiresIn 3600 gives now
        // plus 3,600,000 ms. tokenType keeps the default empty string.
        token.expiry= TimeUnit.SECONDS.toMillis(expiresIn) + System.currentTimeMillis();
        token.scope=scope;

        return  token;
    }

    /**
     * Coverts Token object to String
     * @return json string
     */
    public String getJsonString(){

        JSONObject tokenJsonObject = new JSONObject();

        try {
            tokenJsonObject.put(REFRESH_TOKEN,refreshToken);
            tokenJsonObject.put(ACCESS_TOKEN,accessToken);
            tokenJsonObject.put(TOKEN_TYPE,tokenType);
            tokenJsonObject.put(SCOPE,scope);
            tokenJsonObject.put(EXPIRES_IN,expiry);

        } catch (JSONException e) {
            // On a JSONException the trace is printed and whatever fields were already added are
            // still serialized.
            e.printStackTrace();
        }

        return tokenJsonObject.toString();
    }
}
