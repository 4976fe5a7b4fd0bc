/*
 * Handles sign-up, login, token refresh and account changes for the SDK, and keeps the login state
 * in shared preferences. Each login path first clears any existing state and runs a server
 * request. It then saves the user id and stores the response, encrypted, as the SSO credentials
 * with a timestamp. When an OAuth client id is configured, it also exchanges those credentials for
 * an OAuth token. Auto-login tries a stored username and password first. If there are none, it
 * works through the stored tokens: session token, then a refreshed access token, then a new
 * refresh token. The validity checks compare the stored timestamps against fixed day windows.
 */
package com.tallavik.android.synapsesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tallavik.android.synapsesdk.cop.AccountMergeRequest;
import com.tallavik.android.synapsesdk.cop.ChangePasswordRequest;
import com.tallavik.android.synapsesdk.cop.CopResponse;
import com.tallavik.android.synapsesdk.cop.LoginRequest;
import com.tallavik.android.synapsesdk.cop.LoginResponse;
import com.tallavik.android.synapsesdk.cop.LogoutRequest;
import com.tallavik.android.synapsesdk.cop.PasswordResetRequest;
import com.tallavik.android.synapsesdk.cop.RegisterRequest;
import com.tallavik.android.synapsesdk.cop.RequestVerificationRequest;
import com.tallavik.android.synapsesdk.cop.RevokeTokenRequest;
import com.tallavik.android.synapsesdk.cop.SendVerificationRequest;
import com.tallavik.android.synapsesdk.cop.SessionTokenRequest;
import com.tallavik.android.synapsesdk.cop.ThirdPartyLoginRequest;
import com.tallavik.android.synapsesdk.cop.Token;
import com.tallavik.android.synapsesdk.cop.TokenRefreshRequest;
import com.tallavik.android.synapsesdk.cop.TokenRequest;
import com.tallavik.android.synapsesdk.cop.UpdateLoginRequest;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

class Authentication {

    /**
     * The username, password and login type keys are read and cleared directly in the "SynapseSDK"
     * SharedPreferences file. The SSO, OAuth and timestamp keys go through
     * SynapseSharedPrefHelper. KEY_LOGINTYPE is used both ways.
     */
    private static final String KEY_LAST_LOGIN           = "KEY_LAST_LOGIN";
    private static final String KEY_OAUTH_CREDENTIALS    = "OAUTH_CREDENTIALS";
    private static final String KEY_USERNAME             = "Username";
    private static final String KEY_PASSWORD             = "Password";
    private static final String KEY_LOGINTYPE            = "LoginType";
    private static final String KEY_SSO_CREDENTIALS      = "KEY_SSO_CREDENTIALS";
    private static final String KEY_LAST_OAUTH_LOGIN     = "KEY_LAST_OAUTH_LOGIN";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). The refresh-token check allows 45 of these
     * and the session check allows 1.
     */
    long dayInMills = 86400000;
    /**
     * Subtracted from the elapsed time in both age checks, so each window is one second longer. A
     * session saved at T and checked at T + 86,400,500 gives 86,399,500, which is still under one
     * day.
     */
    long offset = 1000;

    /**
     * The single shared instance, created on the first call to getIntance.
     */
    private static Authentication instance;

    private Authentication()
    {
    }

    public static final Authentication getIntance()
    {
        if(instance == null)
            instance = new Authentication();

        return instance;
    }

    /**
     * Returns the registration key from the V5 form of the response. A failed request becomes an
     * AuthenticationException that carries the server response.
     */
    public String Register(String email, String password) throws AuthenticationException {
        RegisterRequest request = new RegisterRequest(email, password);
        if (!request.Execute()) {
            throw new AuthenticationException(request.GetResponse());
        }
        return request.GetV5Response().GetRegistrationKey();
    }

    /**
     * This overload only reports failure; it returns nothing on success.
     */
    public void Register(String username, String razerId, String nickname,
            String password, String passwconfirm) throws AuthenticationException {
        RegisterRequest request = new RegisterRequest(username, razerId, nickname, password, passwconfirm);
        if (!request.Execute()) {
            throw new AuthenticationException(request.GetResponse());
        }
    }

    public String Register(SignupRequest signupRequest) throws AuthenticationException {
        RegisterRequest request = new RegisterRequest(signupRequest);
        if (!request.Execute()) {
            throw new AuthenticationException(request.GetResponse());
        }
        return request.GetV5Response().GetRegistrationKey();
    }

    /**
     * Throws CopException rather than AuthenticationException when the server rejects the request.
     */
    public void resetPassword(String loginId) throws CopException {
        PasswordResetRequest request = new PasswordResetRequest(loginId);
        if (!request.Execute()) {
            throw new CopException(request.GetResponse());
        }
    }


    /**
     * Old credentials are cleared only when isLoggedin reports a live session. The autologin flag
     * is passed along but not read here. Success depends on OAuthLogin, so with an OAuth client id
     * configured the token exchange must also succeed.
     */
    public boolean Login(String loginId, String password, boolean autologin, int apiVersion) throws AuthenticationException,
            LoginIDNotVerifiedException {

        if (isLoggedin()) {
            ClearSavedCredentials();
            clearSSOCredentials();
            clearOAuthCredentials();
        }

        LoginRequest request = new LoginRequest(loginId, password, LoginType.Email,apiVersion);
        if (request.Execute()) {
            IRazerUser user = new RazerUser(request.GetResponse(), loginId, null);
            // The id is saved only when non-empty, so a response without an id leaves any earlier
            // UUID in place.
            if (!TextUtils.isEmpty(user.GetId())) {
                SynapseSharedPrefHelper.saveData(Constants.KEY_UUID, user.GetId());
            }
            return OAuthLogin(request.GetRawResponse());
        } else {
            // if valid login ID but not verified.
            if (!TextUtils.isEmpty(request.GetResponse().GetRegistrationKey())) {
                throw new LoginIDNotVerifiedException(request.GetResponse());
            }

            throw new AuthenticationException(request.GetResponse());
        }
    }

    /**
     * Same flow as the email login with an explicit login type. Here an unverified login id
     * surfaces only as a plain AuthenticationException.
     */
    public boolean Login(String loginId, String password, LoginType loginType, boolean autologin, int apiVersion) throws AuthenticationException {

        if (isLoggedin()) {
            ClearSavedCredentials();
            clearSSOCredentials();
            clearOAuthCredentials();
        }

        LoginRequest request = new LoginRequest(loginId, password, loginType, apiVersion);
        if (!request.Execute()) {
            throw new AuthenticationException(request.GetResponse());
        }

        IRazerUser user = new RazerUser(request.GetResponse(), loginId, null);
        if (!TextUtils.isEmpty(user.GetId())) {
            SynapseSharedPrefHelper.saveData(Constants.KEY_UUID, user.GetId());
        }

        return OAuthLogin(request.GetRawResponse());
    }

    /**
     * Logs in through a third-party authorization code. The user is built with an empty login id,
     * since the caller supplies none.
     */
    public boolean Login(String synapseApiVersion, String authCode, String thirdPartyName, String redirectUrl, String identifier) throws AuthenticationException {

        if (isLoggedin()) {
            ClearSavedCredentials();
            clearSSOCredentials();
            clearOAuthCredentials();
        }

        ThirdPartyLoginRequest request = new ThirdPartyLoginRequest(synapseApiVersion, authCode, thirdPartyName, redirectUrl, identifier);
        if (!request.Execute()) {
            throw new AuthenticationException(request.GetResponse());
        }

        IRazerUser user = new RazerUser(request.GetResponse(), "", null);
        if (!TextUtils.isEmpty(user.GetId())) {
            SynapseSharedPrefHelper.saveData(Constants.KEY_UUID, user.GetId());
        }

        return OAuthLogin(request.GetRawResponse());
    }

    /**
     * Builds SSO credentials from the id alone, with an empty token, and stores the given OAuth
     * token; the sessionToken argument is not used. saveOAuthCredentials stamps the OAuth login
     * time as now, so getToken accepts the token. getAccessToken then refreshes the access token,
     * and getSessionToken uses it to get a real session.
     */
    public boolean Login(String razerId, String sessionToken, Token token, int apiVersion) throws AuthenticationException, NotLoggedInException, LoginIDNotVerifiedException {
        // create a login response using the razer Id and Session Token
        LoginResponse response = new LoginResponse();
        response.Parse(Utilities.getInstance().getLogin(razerId,""));
        // create a IRazerUser using the oauth token
        IRazerUser loginCred = new RazerUser(response, "",token);
        //  Clear saved Credentials
        ClearSavedCredentials();
        clearSSOCredentials();
        clearOAuthCredentials();
        // save the oauth token
        saveOAuthCredentials(loginCred.GetOAuthToken());
        // save the login credential
        saveSSOCredentials(Utilities.getInstance().getLogin(razerId,""));

        if (!TextUtils.isEmpty(loginCred.GetId())) {
            SynapseSharedPrefHelper.saveData(Constants.KEY_UUID, loginCred.GetId());
        }
        // callAuthenticationFailed always throws. So a rejected refresh token or access token
        // reaches the caller as an AuthenticationException built from code 4003, not as a false
        // return.
        try {
            if (getAccessToken()) {
                try {
                    return getSessionToken(apiVersion);
                } catch (InvalidAccessTokenException e) {
                    callAuthenticationFailed();

                }
            }
        } catch (InvalidRefreshTokenException e) {
            callAuthenticationFailed();
        }
        return false;
    }

    /**
     * Restores a session from strings produced elsewhere. They are stored as given, without
     * encryption, so they must already be in the encrypted form that getSSOCredentials and
     * getToken decrypt. Both timestamps are set to lastLoginTime, so the 1-day and 45-day windows
     * count from that time, not from now.
     */
    public boolean Login(String razerUserUUID, String ssoToken, String oAuthToken, long lastLoginTime) {

        if (isLoggedin()) {
            ClearSavedCredentials();
            clearSSOCredentials();
            clearOAuthCredentials();
        }

        SynapseSharedPrefHelper.saveData(Constants.KEY_UUID, razerUserUUID);

        saveSSOCredentialsDirect(ssoToken,lastLoginTime);
        saveOAuthCredentialsDirect(oAuthToken,lastLoginTime);

        // TryAutoLogin turns most failures into NotLoggedInException. Both checked exceptions are
        // only printed here, and the method returns false.
        try {
            return TryAutoLogin(SynapseSDK.GetInstance().getApiVersion());
        } catch (NotLoggedInException e) {
            e.printStackTrace();
        } catch (LoginIDNotVerifiedException e) {
            e.printStackTrace();
        }

        return  false;
    }

    /**
     * A stored username and password take priority; the token chain in tryAutoLogin is used only
     * when either is missing. LoginIDNotVerifiedException is rethrown as is. Every other failure
     * is logged and replaced by NotLoggedInException, including decrypt errors, an unknown stored
     * login type from valueOf, and AuthenticationException.
     */
    public boolean TryAutoLogin(int apiVersion) throws NotLoggedInException, LoginIDNotVerifiedException {
        try {
            SharedPreferences mPreferences = SynapseSDK.AppContext
                    .getSharedPreferences("SynapseSDK", Context.MODE_PRIVATE);
            String sEncryptedUn = mPreferences.getString(KEY_USERNAME, null);
            String sEncryptedPw = mPreferences.getString(KEY_PASSWORD, null);
            String sLoginType = mPreferences.getString(KEY_LOGINTYPE, null);
            boolean loggedIn;
            if (!TextUtils.isEmpty(sEncryptedUn) && !TextUtils.isEmpty(sEncryptedPw)) {
                String sUn = Encryptor.Decrypt(sEncryptedUn);
                String sPw = Encryptor.Decrypt(sEncryptedPw);
                // With no stored login type the email overload is used. That overload can also
                // raise LoginIDNotVerifiedException.
                if (sLoginType == null) {
                    loggedIn = Login(sUn, sPw, true, apiVersion);
                } else {
                    loggedIn = Login(sUn, sPw, LoginType.valueOf(sLoginType), true, apiVersion);
                }
                return loggedIn;
            }
            return tryAutoLogin(apiVersion);
        } catch (LoginIDNotVerifiedException vEx) {
            Logger.e("Authentication", "Login Id not verified", vEx);

            throw vEx;
        } catch (Exception ex) {
            Logger.e("Authentication", "Autologin failed", ex);

            throw new NotLoggedInException();
        }
    }

    /**
     * Removes only the stored username, password and login type. The SSO and OAuth entries are
     * cleared separately. commit writes synchronously, so the keys are gone before the method
     * returns.
     */
    public void ClearSavedCredentials()
    {
        Logger.i("Authentication", "Clearing saved login data");

        SharedPreferences mPreferences = SynapseSDK.AppContext.getSharedPreferences("SynapseSDK", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(KEY_USERNAME);
        editor.remove(KEY_PASSWORD);
        editor.remove(KEY_LOGINTYPE);
        editor.commit();
    }


    /**
     * Ends the server session with the stored SSO credentials, then revokes the OAuth token if
     * getToken still finds one. Failures are only logged, and this method does not clear the
     * stored credentials itself.
     */
    public void Logout()
    {
        LogoutRequest logoutRequest = new LogoutRequest(getSSOCredentials());
        if(!logoutRequest.Execute()) {
            Logger.d("Authentication", "Logout failed: " + logoutRequest.GetResponse().GetStatus().Message);
        }

        // getToken is called twice, and each call decrypts and age-checks the stored token again.
        if (getToken() != null) {
            RevokeTokenRequest revRequest = new RevokeTokenRequest(getToken());

            if (!revRequest.Execute()) {
                Logger.d("Authentication", "Revoke Token failed");
            }
        }
    }

    /**
     * Returns null when no SSO credentials are stored or they cannot be decrypted.
     */
    public IRazerUser GetCurrentUser()
    {
        return getSSOCredentials();
    }

    /**
     * Rebuilds a login response string from the user's id and token and stores it. This also
     * resets KEY_LAST_LOGIN to now, restarting the 1-day session window.
     */
    public void SetCurrentUser(IRazerUser newUser)
    {
        String response = Utilities.getInstance().getLogin(newUser.GetId(),newUser.GetToken());
        saveSSOCredentials(response);
    }

    /**
     * Rewrites the stored password only when one is already saved, so accounts without saved
     * credentials get nothing written. Errors are logged, not thrown.
     */
    protected void UpdatePassword(String newPassword)
    {
        try
        {
            SharedPreferences mPreferences = SynapseSDK.AppContext.getSharedPreferences("SynapseSDK", Context.MODE_PRIVATE);
            String sEncryptedPw = mPreferences.getString(KEY_PASSWORD, null);

            if (sEncryptedPw != null)
            {
                Logger.i("Authentication", "Updating encrypted login data");
                sEncryptedPw = Encryptor.Encrypt(newPassword);

                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString(KEY_PASSWORD, sEncryptedPw);
                editor.commit();
            }
        }
        catch(Exception ex)
        {
            Logger.e("Authentication", "Failed to save updated password", ex);
        }
    }

    /**
     * Stores the raw login response as SSO credentials first, because getRefreshToken reads it
     * back through getSSOCredentials. Without an OAuth client id this is the whole login, and it
     * returns true. A rejected token exchange returns false.
     */
    private boolean OAuthLogin(String rawResponse) {

        boolean loggedIn = false;

        try {

            saveSSOCredentials(rawResponse);
            if (TextUtils.isEmpty(SynapseSDK.GetInstance().GetOAuthClientId())) {
                return true;
            }
            loggedIn = getRefreshToken(getSSOCredentials());

        } catch (InvalidRefreshTokenException e) {
            e.printStackTrace();
        }

        return loggedIn;
    }

    /**
     * Same as OAuthLogin, but the credentials and their timestamp are stored as given, without
     * encrypting.
     */
    private boolean OAuthLoginDirect(String credentials,long issuedTime) {

        boolean loggedIn = false;

        try {

            saveSSOCredentialsDirect(credentials,issuedTime);
            if (TextUtils.isEmpty(SynapseSDK.GetInstance().GetOAuthClientId())) {
                return true;
            }
            loggedIn = getRefreshToken(getSSOCredentials());

        } catch (InvalidRefreshTokenException e) {
            e.printStackTrace();
        }

        return loggedIn;
    }

    /**
     * With a refresh token younger than 45 days, it first tries for a session with the current
     * access token. If that fails, it refreshes the access token and calls itself again. If the
     * refresh token is also rejected, it requests a new refresh token from the SSO credentials and
     * calls itself again.
     */
    private boolean tryAutoLogin(int apiVersion) throws LoginIDNotVerifiedException {
        boolean loggedIn = false;
        Token token = getToken();

        // getToken has already cleared all stored state if the saved refresh token was too old. In
        // that case this branch is skipped and the check below fails.
        if (isValidRefreshToken(token)) {
            try {
                try {
                    loggedIn = getSessionToken(apiVersion);
                } catch (InvalidAccessTokenException e) {
                    try {
                        loggedIn = getAccessToken();
                        if (loggedIn) {
                            // After a successful refresh, the recursive call retries
                            // getSessionToken with the newly stored access token.
                            loggedIn = tryAutoLogin(apiVersion);
                        }
                    } catch (InvalidRefreshTokenException e1) {
                        try {
                            loggedIn = getRefreshToken(getSSOCredentials());
                            if (loggedIn) {
                                loggedIn = tryAutoLogin(apiVersion);
                            }
                        } catch (InvalidRefreshTokenException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            } catch (AuthenticationException e) {
                loggedIn = false;
                e.printStackTrace();
            }

        }
        // With no OAuth client id there are no tokens: isLoggedin keeps a valid SSO session alone.
        else if (isLoggedin())
        {
            loggedIn = true;
        }
        else
        {
            // Nothing usable is stored, so all three groups of credentials are removed. A later
            // isLoggedin then reports false.
            ClearSavedCredentials();
            clearSSOCredentials();
            clearOAuthCredentials();
        }

        return loggedIn;
    }

    /**
     * Exchanges the SSO id and token for a full OAuth token. It stores a new copy, which also
     * stamps KEY_LAST_OAUTH_LOGIN and restarts the 45-day window. Any saved username and password
     * are then dropped, so later auto-logins use tokens.
     */
    private  boolean getRefreshToken(IRazerUser loginCred) throws InvalidRefreshTokenException {
        if(loginCred == null) {
            throw new InvalidRefreshTokenException();
        }

        //new Refresh token
        TokenRequest gettokenRequest = new TokenRequest(loginCred.GetId(), loginCred.GetToken(), ServerUtility.getFormHeaders());
        if (!gettokenRequest.Execute()) {
            throw new InvalidRefreshTokenException();
        } else {
            //save token to session
            Token token = gettokenRequest.GetResponse().GetToken();
            saveOAuthCredentials(Token.getToken(token.refreshToken, token.accessToken, token.expiry, token.scope));
            ClearSavedCredentials();
            return true;
        }
    }

    /**
     * Uses the stored refresh token to get a new access token. The result is merged through
     * updateOAuthCredentials, which keeps the old refresh token and does not change the 45-day
     * timestamp. Both a missing token and a rejected request throw InvalidRefreshTokenException.
     */
    private boolean getAccessToken() throws AuthenticationException, InvalidRefreshTokenException {

        Token token = getToken();
        if (token == null) {
            throw new InvalidRefreshTokenException();
        } else {
            TokenRefreshRequest accesstokenRequest = new TokenRefreshRequest(token.refreshToken, ServerUtility.getFormHeaders());
            if (!accesstokenRequest.Execute()) {
                throw new InvalidRefreshTokenException();
            } else {
                token = accesstokenRequest.GetResponse().GetToken();
                // Update the oauth token
                updateOAuthCredentials(token);
                return true;
            }
        }

    }

    /**
     * Reads the stored OAuth token and SSO credentials and passes both to the overload below.
     */
    private boolean getSessionToken(int apiVersion) throws AuthenticationException, InvalidAccessTokenException, LoginIDNotVerifiedException {
        //Request Session Token with Session Token Request
        Token token =  getToken();
        IRazerUser cred = getSSOCredentials();
        return  getSessionToken(cred, token,apiVersion);
    }

    /**
     * The access token counts only while its expiry, compared as epoch milliseconds, is in the
     * future. On success the new session response replaces the stored SSO credentials, and
     * KEY_LAST_LOGIN resets to now.
     */
    private boolean getSessionToken(IRazerUser cred, Token token, int apiVersion ) throws AuthenticationException, InvalidAccessTokenException, LoginIDNotVerifiedException {
        if (!isValidAccessToken(token)) {
            throw new InvalidAccessTokenException();
        }

        if (cred != null) {
            SessionTokenRequest sessionTokenRequest = new SessionTokenRequest(cred.GetId(), token.accessToken,apiVersion);
            if (!sessionTokenRequest.Execute()) {
                // A rejected session request that carries a registration key signals an unverified
                // login id. Any other rejection is treated as a bad access token, so tryAutoLogin
                // goes on to refresh.
                if (!TextUtils.isEmpty(sessionTokenRequest.GetResponse().GetRegistrationKey())) {
                    throw new LoginIDNotVerifiedException(sessionTokenRequest.GetResponse());
                }
                throw new InvalidAccessTokenException();
            } else {
                // Update the session
                saveSSOCredentials(sessionTokenRequest.GetRawResponse());
                ClearSavedCredentials();
                return true;
            }
        } else {
            // callAuthenticationFailed throws, so the false return below is not reached on this
            // path.
            callAuthenticationFailed();
        }

        return false;

    }

    /**
     * Always throws. It builds a failure response locally with code 4003, so callers get the same
     * exception type as from server rejections.
     */
    private static void callAuthenticationFailed() throws AuthenticationException {

        // Token is not valid
        CopResponse response = new CopResponse();
        response.Parse(HttpUtility.getInstance().GetFailResponse(4003, "Invalid Authentication Token"));
        throw new AuthenticationException(response);
    }

    /**
     * Checks a login id and password without storing or clearing anything. It returns the user
     * built from the server response.
     */
    public IRazerUser VerifyRazerLogin(String loginId, String password) throws AuthenticationException {
        LoginRequest loginRequest = new LoginRequest(loginId, password);
        if (!loginRequest.Execute()) {
            throw new AuthenticationException(loginRequest.GetResponse());
        }

        return new RazerUser(loginRequest.GetResponse(), "", null);
    }

    /**
     * Runs the same request and builds the result the same way as VerifyRazerLogin.
     */
    public IRazerUser VerifyRazerLoginV5(String loginId, String password) throws AuthenticationException {
        LoginRequest loginRequest = new LoginRequest(loginId, password);
        if (!loginRequest.Execute()) {
            throw new AuthenticationException(loginRequest.GetResponse());
        }

        return new RazerUser(loginRequest.GetResponse(), "", null);
    }

    /**
     * Returns false without a request when isLoggedin is false. On success it returns true only
     * when the server id in the response equals the merged account's id.
     */
    public boolean MergeAccount(IRazerUser accountToMerge) throws CopException, InvalidTokenException {
        boolean merged = false;

        if (isLoggedin()) {
            IRazerUser user = getSSOCredentials();
            AccountMergeRequest mergeRequest = new AccountMergeRequest(user.GetId(), user.GetToken(), accountToMerge.GetId(), accountToMerge.GetToken());
            // IsTokenValid on the failed response decides the exception type: CopException for
            // other errors, InvalidTokenException when the token was rejected.
            if(!mergeRequest.Execute()) {
                if(mergeRequest.GetResponse().IsTokenValid()) {
                    throw new CopException(mergeRequest.GetResponse());
                } else {
                    throw new InvalidTokenException();
                }
            } else {
                merged = TextUtils.equals(mergeRequest.GetResponse().GetServerId(), accountToMerge.GetId());
            }
        }
        return merged;
    }

    /**
     * After a successful change, the stored encrypted password is updated with newPassword1, so a
     * later TryAutoLogin uses the new one.
     */
    void ChangePassword(IRazerUser user, String oldPassword, String newPassword1, String newPassword2)
            throws CopException, InvalidTokenException {
        ChangePasswordRequest request = new ChangePasswordRequest(user.GetId(), user.GetToken(), oldPassword,
                newPassword1, newPassword2);
        if (request.Execute()) {
            Authentication.getIntance().UpdatePassword(newPassword1);
        } else if (request.GetResponse().IsTokenValid()) {
            throw new CopException(request.GetResponse());
        } else {
            throw new InvalidTokenException();
        }
    }

    public void RequestVerification(IRazerUser user,
                                    String verificationLoginId, LoginType loginIdType, String userLoginId)
            throws CopException, InvalidTokenException {
        RequestVerificationRequest request;
        // A null userLoginId builds the request from the user object; otherwise the given login id
        // string is used.
        if (userLoginId == null) {
            request = new RequestVerificationRequest(user, verificationLoginId,
                    loginIdType);
        } else {
            request = new RequestVerificationRequest(userLoginId, verificationLoginId,
                    loginIdType);
        }

        if (!request.Execute()) {
            if (request.GetResponse().IsTokenValid()) {
                throw new CopException(request.GetResponse());
            } else {
                throw new InvalidTokenException();
            }
        }
    }

    /**
     * The request uses GetCurrentUser, which reads the stored SSO credentials. This call therefore
     * depends on an earlier login having stored them.
     */
    public void AddLoginId(String loginId,
                           LoginType loginIdType)
            throws CopException, NotLoggedInException, InvalidTokenException {

        UpdateLoginRequest request = new UpdateLoginRequest(
                GetCurrentUser(), loginId, loginIdType, UpdateLoginRequest.UpdateType.Add);

        if (!request.Execute()) {
            if (request.GetResponse().IsTokenValid()) {
                throw new CopException(request.GetResponse());
            } else {
                throw new InvalidTokenException();
            }
        }
    }

    /**
     * Same flow as AddLoginId, but with the Remove update type.
     */
    public void RemoveLoginId(String loginId,
                              LoginType loginIdType)
            throws CopException, InvalidTokenException, NotLoggedInException {

        UpdateLoginRequest request = new UpdateLoginRequest(
                GetCurrentUser(), loginId, loginIdType,
                UpdateLoginRequest.UpdateType.Remove);

        if (!request.Execute()) {

            if (request.GetResponse().IsTokenValid()) {
                throw new CopException(request.GetResponse());
            } else {
                throw new InvalidTokenException();
            }
        }
    }

    /**
     * Needs no logged-in user. Any failure becomes a CopException without the token check used
     * elsewhere.
     */
    public void SendVerification(String loginId, LoginType loginIdType,
                                 String key) throws CopException {

        SendVerificationRequest request = new SendVerificationRequest(key,
                loginId, loginIdType);
        if (!request.Execute()) {

            throw new CopException(request.GetResponse());

        }
    }

    /**
     * Adds a login id together with its password and registration key, with the same token-based
     * split of exceptions as the other AddLoginId.
     */
    public void AddLoginId(String loginId, String password,
            String registrationKey, LoginType loginIdType)
                    throws CopException, InvalidTokenException, NotLoggedInException {
        UpdateLoginRequest request = new UpdateLoginRequest(GetCurrentUser(),
                loginId, password, registrationKey, loginIdType, UpdateLoginRequest.UpdateType.Add);

        if (!request.Execute()) {
            if (request.GetResponse().IsTokenValid()) {
                throw new CopException(request.GetResponse());
            } else {
                throw new InvalidTokenException();
            }
        }
    }



    /**
     * The old entry is deleted before the encrypted response is written. KEY_LAST_LOGIN is set to
     * now, which starts the 1-day session window. Errors are only logged, so callers cannot tell
     * whether the save happened.
     */
    public void saveSSOCredentials(String rawResponse) {
        try {
            Logger.i("Authentication", "Saving encrypted sso login data");
            SynapseSharedPrefHelper.deleteData(KEY_SSO_CREDENTIALS);
            String credString = Encryptor.Encrypt(rawResponse);
            SynapseSharedPrefHelper.saveData(KEY_SSO_CREDENTIALS, credString);
            SynapseSharedPrefHelper.saveData(KEY_LAST_LOGIN, System.currentTimeMillis());
        } catch (Exception ex) {
            Logger.e("Authentication", "Failed to save credentials", ex);
        }
    }

    /**
     * Stores the credential string as given, with the caller's timestamp instead of now.
     */
    public void saveSSOCredentialsDirect(String credentials,long date) {
        try {
            Logger.i("Authentication", "Saving encrypted SSO login data");
            SynapseSharedPrefHelper.deleteData(KEY_SSO_CREDENTIALS);
            SynapseSharedPrefHelper.saveData(KEY_SSO_CREDENTIALS, credentials);
            SynapseSharedPrefHelper.saveData(KEY_LAST_LOGIN,date);
        }
        catch (Exception e)
        {
            Logger.e("Authentication", "Failed to save credentials", e);
        }
    }

    public void saveEncryptedSSOCredentials(String rawResponse) {


    }

    /**
     * Removes both the session entry and its timestamp, so isValidSessionToken fails until the
     * next save.
     */
    public void clearSSOCredentials() {
        try {
            Logger.i("Authentication", "Clearing encrypted sso login data");
            SynapseSharedPrefHelper.deleteData(KEY_SSO_CREDENTIALS);
            SynapseSharedPrefHelper.deleteData(KEY_LAST_LOGIN);
        } catch (Exception ex) {
            Logger.e("Authentication", "Failed to save credentials", ex);
        }
    }

    /**
     * Encrypts the token's JSON form, marks the login type as OAUTH, and sets KEY_LAST_OAUTH_LOGIN
     * to now. That timestamp is the start of the 45-day refresh window.
     */
    public void saveOAuthCredentials(Token token) {
        try {
            Logger.i("Authentication", "Saving encrypted oauth login data");
            String credString = Encryptor.Encrypt(token.getJsonString());
            SynapseSharedPrefHelper.deleteData(KEY_OAUTH_CREDENTIALS);
            SynapseSharedPrefHelper.saveData(KEY_OAUTH_CREDENTIALS, credString);
            SynapseSharedPrefHelper.saveData(KEY_LOGINTYPE, LoginType.OAUTH.name());
            SynapseSharedPrefHelper.saveData(KEY_LAST_OAUTH_LOGIN, System.currentTimeMillis());
        } catch (Exception ex) {
            Logger.e("Authentication", "Failed to save credentials", ex);
        }
    }

    /**
     * The string is stored unencrypted as given, so it must already be in the encrypted form
     * getToken decrypts.
     */
    public void saveOAuthCredentialsDirect(String credentials,long date) {
        try {
            Logger.i("Authentication", "Saving encrypted oauth login data");
            SynapseSharedPrefHelper.deleteData(KEY_OAUTH_CREDENTIALS);
            SynapseSharedPrefHelper.saveData(KEY_OAUTH_CREDENTIALS, credentials);
            SynapseSharedPrefHelper.saveData(KEY_LOGINTYPE, LoginType.OAUTH.name());
            SynapseSharedPrefHelper.saveData(KEY_LAST_OAUTH_LOGIN, date);
        } catch (Exception ex) {
            Logger.e("Authentication", "Failed to save credentials", ex);
        }
    }

    /**
     * Keeps the stored refresh token and takes the access token, expiry and scope from the new
     * token. If nothing is stored it writes nothing. KEY_LAST_OAUTH_LOGIN is left unchanged, so
     * access-token refreshes do not extend the 45-day window.
     */
    public void updateOAuthCredentials(Token token) {
        try {
            Logger.i("Authentication", "Updating encrypted oauth login data");
            String credString = SynapseSharedPrefHelper.getStringData(KEY_OAUTH_CREDENTIALS);
            if (!TextUtils.isEmpty(credString)) {
                Token credential = new Token(Encryptor.Decrypt(credString));
                credString = Encryptor.Encrypt(Token.getToken(credential.refreshToken, token.accessToken, token.expiry, token.scope).getJsonString());
                SynapseSharedPrefHelper.saveData(KEY_OAUTH_CREDENTIALS, credString);
            }
        } catch (Exception ex) {
            Logger.e("Authentication", "Failed to save credentials", ex);
        }
    }

    /**
     * Also deletes KEY_LOGINTYPE through the shared-preference helper.
     */
    public void clearOAuthCredentials() {
        try {
            Logger.i("Authentication", "Clearing encrypted oauth login data");
            SynapseSharedPrefHelper.deleteData(KEY_OAUTH_CREDENTIALS);
            SynapseSharedPrefHelper.deleteData(KEY_LOGINTYPE);
            SynapseSharedPrefHelper.deleteData(KEY_LAST_OAUTH_LOGIN);
        } catch (Exception ex) {
            Logger.e("Authentication", "Failed to Clearing OAuth credentials", ex);
        }
    }

    //get last set of oauth token and validate
    protected Token getToken()
    {
        // When the stored refresh token is older than 45 days or empty, this clears the OAuth, SSO
        // and saved username/password entries as a side effect and returns null. Merely reading
        // the token can therefore log the user out.
        try {
            String credString = SynapseSharedPrefHelper.getStringData(KEY_OAUTH_CREDENTIALS);
            if (!TextUtils.isEmpty(credString)) {

                try {
                    Token credential = new Token(Encryptor.Decrypt(credString));
                    if (isValidRefreshToken(credential))
                        return credential;

                    else {
                        clearOAuthCredentials();
                        clearSSOCredentials();
                        ClearSavedCredentials();
                    }


                } catch (JSONException e) {
                    // Unparseable JSON and decrypt failures are printed and give null, without
                    // clearing anything.
                    e.printStackTrace();
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decrypts and parses the stored session response. The current OAuth token is attached through
     * getToken, which may clear all stored state if that token has expired.
     */
    public IRazerUser getSSOCredentials()
    {
        try {
            String credString = SynapseSharedPrefHelper.getStringData(KEY_SSO_CREDENTIALS);
            if (!TextUtils.isEmpty(credString)) {
                LoginResponse loginResponse = new LoginResponse();
                loginResponse.Parse(Encryptor.Decrypt(credString));
                return new RazerUser(loginResponse,"",getToken());
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the stored string without decrypting it, the same form that saveSSOCredentialsDirect
     * writes.
     */
    public String getRawSSOCredentials() {

        return SynapseSharedPrefHelper.getStringData(KEY_SSO_CREDENTIALS);
    }

    public String getRawOAuthCredentials() {

        return SynapseSharedPrefHelper.getStringData(KEY_OAUTH_CREDENTIALS);
    }

    /**
     * The token is valid when its refresh token is non-empty and the OAuth login timestamp is set
     * and less than 45 days old. A timestamp saved 44 days ago passes; one saved 46 days ago gives
     * 3,974,399,000 ms, which is over the 3,888,000,000 limit.
     */
    public boolean isValidRefreshToken(Token token)
    {
        boolean valid = false;

        if (token != null)
        {
            if(!TextUtils.isEmpty(token.refreshToken)) {
                long lastLogin = SynapseSharedPrefHelper.getLongData(KEY_LAST_OAUTH_LOGIN);
                if (lastLogin != 0) {
                    long time = System.currentTimeMillis();
                    time = time - (offset + lastLogin);
                    if (time < 45 * dayInMills)
                        valid = true;
                }
            }
        }

        return valid;
    }

    /**
     * Valid only when expiry is later than the current epoch time. A null token is invalid.
     */
    public boolean isValidAccessToken(Token token)
    {
        boolean valid = false;

        if (token != null)
        {
            long expireTime = token.expiry;
            long time = System.currentTimeMillis();
            if (expireTime > time)
                valid = true;
        }

        return valid;
    }

    /**
     * Valid when the stored credentials have a non-empty id and token and were saved less than one
     * day ago, with the one-second offset. A missing timestamp reads as 0 and fails.
     */
    public boolean isValidSessionToken()
    {
        boolean valid = false;

        IRazerUser credential = getSSOCredentials();
        if(credential != null)
        {
            if(!TextUtils.isEmpty(credential.GetId()))
            {
                if(!TextUtils.isEmpty(credential.GetToken()))
                {
                    long lastlog = SynapseSharedPrefHelper.getLongData(KEY_LAST_LOGIN);
                    if(lastlog != 0)
                    {
                        long time = System.currentTimeMillis();
                        time = time - (offset + lastlog);
                        if(time < 1*dayInMills)
                            valid = true;

                    }
                }
            }
        }

        return valid;
    }

    /**
     * With an OAuth client id configured, a valid refresh token is required as well as a live
     * session; without one, only the session is checked. The getToken call may clear all stored
     * credentials when the refresh token has expired.
     */
    public boolean isLoggedin() {

        if (!TextUtils.isEmpty(SynapseSDK.GetInstance().GetOAuthClientId()) && !isValidRefreshToken(getToken())) {
            return false;
        }

        return isValidSessionToken();
    }
}
