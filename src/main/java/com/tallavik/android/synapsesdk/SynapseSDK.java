package com.tallavik.android.synapsesdk;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tallavik.android.synapsesdk.cop.CheckRazerIdRequest;
import com.tallavik.android.synapsesdk.cop.CopRequest;
import com.tallavik.android.synapsesdk.cop.OAuthRequest;
import com.tallavik.android.synapsesdk.cop.Token;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Grants access to the Synapse SDK
 * 
 **/
public class SynapseSDK {
	public static final String SDK_VERSION = "0.9.1.3";
	public static final String TAG = "SynapseSDK";

	public static final int API_VERSION_V5 = 5;
	public static final int API_VERSION_V7 = 7;
	
	public static String AUTHENTICATOR_VERSION = null;
	
	private static volatile SynapseSDK instance = null;
	public static Context AppContext = null;
	/**
	 * Defaults to V5 until setApiVersion or the full GetInstance overload changes it.
	 */
	private int apiVersion = API_VERSION_V5;

	/**
	 * Returns the API version in use
	 * @return API version
	 */
	public int getApiVersion() {
		return apiVersion;
	}

	/**
	 * Set the API version used for authentication.
	 * @param apiVersion API Version
	 */
	public void setApiVersion(int apiVersion) {
		// Any int is accepted. The value is read by later Login and auto-login calls, not by
		// requests already made.
		this.apiVersion = apiVersion;
	}
	
	IAuthenticator authenticator = null;

	private int m_serviceCode;
	private String m_projectName;
	
	private String m_clientId = null;
	private String[] m_scopes = null; 
	
	@Deprecated
	public static SynapseSDK GetInstance(Context context, int serviceCode, String project)
	{
		// This overload always uses AuthenticatorType.COMMS. It sets no server address, OAuth
		// address, user agent, scopes or API version, so those keep whatever values they already
		// hold.
		if (instance == null) {
			synchronized (SynapseSDK.class) {
				if (instance == null) {
					instance = new SynapseSDK(context, serviceCode, project, AuthenticatorType.COMMS);
				}
			}
		}

		return instance;
	}
	
	/**
	 * Get a singleton instance of the Synapse SDK
	 * 
	 * @param context Context
	 * @param serviceCode 
	 * @param project
	 * @param authType
	 */
	public static SynapseSDK GetInstance(Context context, int serviceCode, String project,
			String url, 
			String oAuthAddress, 
			String userAgent,
			String oAuthClientId,
			String[] oAuthScopes,
			AuthenticatorType authType,
			int apiVersion)
	{
		// Only the first call that finds no instance configures the SDK. Every later call returns
		// the existing instance and ignores all of its arguments, including url, oAuthClientId and
		// apiVersion. The instance is published only once it is configured.
		if (instance == null) {
			synchronized (SynapseSDK.class) {
				if (instance == null) {
					SynapseSDK sdk = new SynapseSDK(context, serviceCode, project, authType);
					// These setters write static fields of CopRequest and OAuthRequest. The
					// addresses and user agent are therefore shared by every request in the
					// process rather than held per instance.
					sdk.SetServerAddress(url);
					sdk.SetUserAgent(userAgent);
					sdk.SetOAuthInfo(oAuthClientId, oAuthScopes);
					sdk.SetoAuthAddress(oAuthAddress);
					sdk.setApiVersion(apiVersion);
					instance = sdk;
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Get a singleton instance of the Synapse SDK
	 * 
	 */
	public static SynapseSDK GetInstance()
	{
		return instance;
	}
	
	/**
	 * Sets the URL for the Synapse server
	 * 
	 * @param addr URL for the server
	 */
	public void SetServerAddress(String addr)
	{
		// Static field: the change affects all requests made after this call, whichever instance
		// made it.
		CopRequest.URL = addr;
	}
	
	/**
	 * Get the server address used by this Synapse SDK instance
	 * 
	 * @return Synapse server URL
	 */
	public String GetServerAddress()
	{
		return CopRequest.URL;
	}
	
	public void SetoAuthAddress(String addr)
	{
		
		OAuthRequest.URL = addr;
	}
	
	public String GetoAuthAddress()
	{
		return OAuthRequest.URL;
	}

	/**
	 * Sets the root URL of the feedback server; reports go to {addr}/report/submit
	 */
	public void SetFeedbackAddress(String addr)
	{
		Feedback.URL = addr;
	}
	
	/**
	 * Set the user agent used to access the server
	 * 
	 * @param userAgent
	 */
	public void SetUserAgent(String userAgent)
	{
		CopRequest.USER_AGENT = userAgent;
	}
	
	/**
	 * Get the current user agent used when accessing the server
	 * 
	 * @return
	 */
	public String GetUserAgent()
	{
		return CopRequest.USER_AGENT;
	}
	
	/**
	 * Get the service code used by this SDK instance
	 * 
	 * @return
	 */
	public int GetServiceCode()
	{
		return m_serviceCode;
	}
	
	/**
	 * Get the project name used by this SynapseSDK
	 * 
	 * @return
	 */
	public String GetProjectName()
	{
		return m_projectName;
	}
	
	/**
	 * Returns true if an application has an IAuthenticator associated with it, false
	 * otherwise
	 * 
	 * @return true if the IAuthenticator is present
	 */
	public boolean HasAuthenticator()
	{
		// A null authenticator counts as none. Every authenticator-backed method then becomes a
		// no-op or returns null, false or RefreshTokenResponse.FAILED.
		if (authenticator == null)
			return false;
		else
			return authenticator.HasAuthenticator();
	}
	
	/**
	 * Asks the authenticator for its version
	 */
	private void GetAuthenticatorVersion()
	{
		if (HasAuthenticator()) {
			authenticator.GetAuthenticatorVersion();
		}
	}
	
	/**
	 * Set an icon for the SynapseSDK to use when displaying on the
	 * accounts page
	 * 
	 * @param iconId Icon Identifier
	 */
	public void SetAuthenticatorIcon(int iconId)
	{
		if (HasAuthenticator())
			authenticator.SetAuthenticatorIcon(iconId);
	}
	
	/**
	 * Set an icon for the SynapseSDK to use when displaying on the
	 * accounts page
	 * 
	 * @param icon Icon bitmap
	 */
	public void SetAuthenticatorIcon(Bitmap icon)
	{
		if (HasAuthenticator())
			authenticator.SetAuthenticatorIcon(icon);
	}
	
	/**
	 * Get the accounts for this authenticator
	 * 
	 * @return Array of account tokens
	 */
	public Account[] GetAccounts()
	{
		// Returns null, not an empty array, when there is no authenticator.
		if (!HasAuthenticator())
			return null;
		else
			return authenticator.GetAccounts();
	}
	
	/**
	 * Create a new account
	 * 
	 * @param activity Activity
	 * @throws OperationCanceledException
	 * @throws AuthenticatorException
	 * @throws IOException
	 */
	public void AddAccount(Activity activity) throws OperationCanceledException, AuthenticatorException, IOException
	{
		if (HasAuthenticator())
			authenticator.AddAccount(activity);
	}
	
	public boolean Login(Account account, Activity activity) 
			throws OperationCanceledException, AuthenticatorException, IOException
	{
		if (!HasAuthenticator())
			return false;
		else
			return authenticator.Login(account, activity);
	}
	
	/**
	 * Checks if a Razer ID is available or not
	 * 
	 * @param razerId Desired Razer ID
	 * @return true if available, false otherwise
	 */
	public boolean RazerIdAvailable(String razerId)
	{
		return CheckRazerIdRequest.getInstance().CheckRazerId(razerId);
	}
	
	/**
	 * Create a new account with email and password
	 * 
	 * @param email Desired email
	 * @param password Desired password
	 */
	public String Register(String email, String password) throws AuthenticationException
	{
		return Authentication.getIntance().Register(email, password);
	}
	
	/**
	 * @param username
	 * @throws CopException
	 */
	public void resetPassword(String username) throws CopException
	{
		Authentication.getIntance().resetPassword(username);
	}
	
	/**
	 * Create a new account
	 * 
	 * @param username Desired username
	 * @param razerId Desired Razer ID
	 * @param nickname Desired nickname
	 * @param password1 Desired password
	 * @param password2 Desired password [re-entered]
	 */
	public void Register(String username, String razerId, String nickname, String password1, String password2) throws AuthenticationException
	{
		Authentication.getIntance().Register(username, razerId, nickname, password1, password2);
	}
	
	public String Register(SignupRequest signupRequest) throws AuthenticationException
	{
		return Authentication.getIntance().Register(signupRequest);
	}
	
	/**
	 * Logs into the CoP service
	 * 
	 * @param username
	 * @param password
	 * @param keepMeLoggedIn
	 * @throws AuthenticationException Invalid login credentials
	 * @throws LoginIDNotVerifiedException
	 */
	public void Login(String username, String password, boolean keepMeLoggedIn) 
			throws AuthenticationException, LoginIDNotVerifiedException
	{
		Authentication.getIntance().Login(username, password, keepMeLoggedIn, apiVersion);
	}
	
	/**
	 * Logs into the CoP service using a login id of the given type
	 * 
	 * @param loginId Email address, service id, username or whatever is needed 
	 * to authenticate with the server
	 * @param password Password associated with login id
	 * @param type The type of the login id
	 * @param keepMeLoggedIn Store the user session
	 * @throws AuthenticationException Invalid login credentials
	 */
	public void Login(String loginId, String password, LoginType type, boolean keepMeLoggedIn) 
			throws AuthenticationException
	{
		Authentication.getIntance().Login(loginId, password, type, keepMeLoggedIn, apiVersion);
	}
	
	public void Login(String userId, String sessionToken, Token oAuthToken) 
			throws AuthenticationException, NotLoggedInException, LoginIDNotVerifiedException
	{
		Authentication.getIntance().Login(userId, sessionToken, oAuthToken, apiVersion);
	}
	
	/**
	 * This overload does not pass apiVersion on, unlike the other Login overloads.
	 */
	public void Login(String userId, String ssoToken, String oAuthToken, long lastLoginTime)
			throws InvalidRefreshTokenException
	{
		Authentication.getIntance().Login(userId, ssoToken, oAuthToken, lastLoginTime);
	}
	
	/**
	 * Remove the saved username/password from the local storage and end the session in the
	 * CoP server
	 */
	public void Logout()
	{	
		// Every exception from the server logout is swallowed so that ClearSavedCredentials below
		// always runs. Local credentials are cleared even when the server session could not be
		// ended.
		try {
			if (isValidSessionToken())
				Authentication.getIntance().Logout();
		} catch (NotLoggedInException e) {
			
		} catch (Exception e) {
			
		}
		
		ClearSavedCredentials();
	}
	
	/**
	 * Performs an automatic login using the saved session. Returns false when the
	 * device is not connected or the login fails.
	 * 
	 * @throws LoginIDNotVerifiedException
	 */
	public boolean TryAutoLogin(Activity activity)
			throws LoginIDNotVerifiedException
	{
		// Uses the static AppContext, which the constructor sets and isConnected(Context)
		// replaces. Without a connection no login is attempted at all; the no-argument
		// TryAutoLogin does not make this check.
		if (!Utility.isConnected(AppContext)) {
			return false;
		}
		
		// A null activity or a missing authenticator falls back to the saved-session login through
		// Authentication instead of failing.
		if (activity == null)
			return TryAutoLogin();
		else if (!HasAuthenticator())
			return TryAutoLogin();
		else
			return authenticator.TryAutoLogin(activity);
	}
	
	public boolean TryAutoLogin()
			throws LoginIDNotVerifiedException
	{
		boolean loggedIn = false;
		
		try {
			// This uses the singleton's API version, not this.apiVersion. If instance is still
			// null, for example while the constructor is running, this throws
			// NullPointerException.
			loggedIn = Authentication.getIntance().TryAutoLogin(SynapseSDK.GetInstance().getApiVersion());
		} catch (NotLoggedInException e) {
			e.printStackTrace();
			return false;
		}
		
		return loggedIn;
	}
	
	/**
	 * Clears all saved credentials and tokens
	 */
	public void ClearSavedCredentials()
	{
		// All three local credential stores are cleared even when there is no authenticator. The
		// authenticator's own store is cleared last, only if one is present.
		Authentication.getIntance().ClearSavedCredentials();
		Authentication.getIntance().clearSSOCredentials();
		Authentication.getIntance().clearOAuthCredentials();
		
		if (HasAuthenticator())
			authenticator.ClearSavedCredentials();
	}
	
	/**
	 * Get the Url used to reset the user's password
	 * 
	 * The format for the Url is {server root}/requestreset?l={locale}&s={service code}
	 * 
	 * @return Formatted password reset Url
	 */
	public String GetPasswordResetUrl()
	{
		StringBuilder str = new StringBuilder();
		
		// concat throws NullPointerException if no server address has been set. The parts are
		// appended without URL encoding, and a server address ending in "/" yields a double slash.
		// Example: with service code 12 and locale string L, the result is
		// {URL}/requestreset?l=L&s=12.
		str.append(CopRequest.URL.concat("/requestreset"));
		str.append("?l=").append(SystemInfo.GetLocale());
		str.append("&s=").append(m_serviceCode);
		
		return str.toString();
	}
	
	/**
	 * Change the current user's password
	 * 
	 * @param oldPassword Current password
	 * @param newPassword1 New password
	 * @param newPassword2 New password [retyped]
	 * @throws NotLoggedInException
	 * @throws CopException
	 */
	public void ChangePassword(String oldPassword, String newPassword1, String newPassword2) 
			throws NotLoggedInException, CopException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				Authentication.getIntance().ChangePassword(GetCurrentUser(), oldPassword, newPassword1, newPassword2);
			} catch (InvalidTokenException e) {
				// An expired token gets exactly one auto-login and one retry. If the retry throws
				// InvalidTokenException again, it propagates. If auto-login fails, the password is
				// silently left unchanged.
				if (TryAutoLogin()) {
					Authentication.getIntance().ChangePassword(GetCurrentUser(), oldPassword, newPassword1, newPassword2);
				}
			}
		}
	}
	
	/**
	 * Adds a backup login id to the current user
	 * 
	 * @param loginId Username, email or whatever credential is required
	 * @param loginType Type of login id
	 * @throws CopException
	 * @throws NotLoggedInException
	 */
	public void AddLoginId(String loginId, LoginType loginType)
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				Authentication.getIntance().AddLoginId(loginId, loginType);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					Authentication.getIntance().AddLoginId(loginId, loginType);
				}
			}
		}
	}
	
	/**
	 * Removes a backup login id from the current user
	 * 
	 * @param loginId Username, email or whatever credential is required
	 * @param loginType Type of login id
	 * @throws CopException
	 * @throws NotLoggedInException
	 * @throws InvalidTokenException
	 */
	public void RemoveLoginId(String loginId, LoginType loginType)
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				Authentication.getIntance().RemoveLoginId(loginId, loginType);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					Authentication.getIntance().RemoveLoginId(loginId, loginType);
				}
			}
		}
	}

	/**
	 * Get the SSO Credentials
	 * @return SSO credentials String
	 */
	public String getSSOCredentials() {

		return Authentication.getIntance().getRawSSOCredentials();
	}

	/**
	 * Get the OAuth Credentials
	 * @return OAuth credentials String
	 */
	public String getOAuthCredentials() {

		return Authentication.getIntance().getRawOAuthCredentials();
	}

	/**
	 * Get the current user
	 * 
	 * @return
	 */
	public RazerUser GetCurrentUser()
	{
		// The cast throws ClassCastException if the current user is an IRazerUser of another type.
		return (RazerUser)Authentication.getIntance().GetCurrentUser();
	}

	/**
	 * Check whether the current user is logged in or not
	 * @return
	 */
	public boolean IsLoggedin() {
		
		// Both a current user and a valid refresh token are required; a cached user with an
		// expired refresh token counts as logged out. With no OAuth client id there are no tokens,
		// and the one-day session window counts instead.
		return GetCurrentUser() != null && (TextUtils.isEmpty(GetOAuthClientId())
				? Authentication.getIntance().isValidSessionToken() : isValidRefreshToken());
	}
	
	private boolean isValidRefreshToken() 
	{
		return Authentication.getIntance().isValidRefreshToken(Authentication.getIntance().getToken());
	}
	
	/**
	 * Refresh the login session
	 */
	public RefreshTokenResponse RefreshToken(Activity activity)
	{
		// The activity is ignored; this behaves exactly like RefreshToken().
		return RefreshToken();
	}
	
	public RefreshTokenResponse RefreshToken()
	{
		if (!HasAuthenticator())
			return RefreshTokenResponse.FAILED;
		else
			return authenticator.RefreshToken();
	}
	
	public boolean ConfirmCredentials(Activity activity, String password)
	{
		if (!HasAuthenticator())
			return false;
		else
			return authenticator.ConfirmCredentials(activity, password);
	}
	
	/**
	 * Change password for the currently logged in user by displaying a popup
	 * window.
	 * 
	 * @throws NotLoggedInException
	 * @throws OperationCanceledException
	 * @throws AuthenticatorException
	 * @throws IOException
	 */
	public void ChangePassword(Activity activity)
			throws NotLoggedInException, OperationCanceledException, 
			AuthenticatorException, IOException
	{
		if (HasAuthenticator())
			authenticator.ChangePassword(activity, GetCurrentUser());
	}
	
	/**
	 * Get the profile of the current user
	 * 
	 * @return
	 * @throws NotLoggedInException
	 * @throws CopException
	 * @throws InvalidTokenException
	 */
	public UserProfile GetUserProfile()
			throws NotLoggedInException, CopException, InvalidTokenException
	{
		// Unlike the other wrappers, this also requires a current user, returning null rather than
		// passing a null user on.
		if (isValidSessionToken() && GetCurrentUser() != null) {
			try {
				return UserProfileProcessor.getInstance().GetUserProfile(GetCurrentUser());
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					return UserProfileProcessor.getInstance().GetUserProfile(GetCurrentUser());
				}
			}
		}
			
		return null;
	}
	
	/**
	 * Get a user profile state of the current user
	 * @return
	 * @throws CopException
	 * @throws NotLoggedInException
	 * @throws InvalidTokenException
	 */
	public UserData GetUserData() throws CopException, NotLoggedInException, InvalidTokenException
	{
		return GetUserData(GetCurrentUser());
	}

	/**
	 * Get a user profile state of the current user
	 * @return
	 * @throws CopException
	 * @throws NotLoggedInException
	 * @throws InvalidTokenException
	 */
	public UserDataV7 GetUserDataV7() throws CopException, NotLoggedInException, InvalidTokenException
	{
		return GetUserDataV7(GetCurrentUser());
	}

	/**
	 * Delete a data item from the current user's profile
	 * 
	 * @param dataItem Name of profile item to delete
	 * @throws NotLoggedInException
	 * @throws CopException 
	 * @throws InvalidTokenException 
	 */
	public void DeleteUserProfile(String dataItem) 
			throws NotLoggedInException, CopException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				UserProfileProcessor.getInstance().DeleteUserProfile(GetCurrentUser(), dataItem);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					UserProfileProcessor.getInstance().DeleteUserProfile(GetCurrentUser(), dataItem);
				}
			}
		}
	}
	
	/**
	 * Updates the user's profile
	 * 
	 * To delete an item from the profile use DeleteUserProfile(String)
	 * 
	 * @param args User profile
	 * @throws NotLoggedInException
	 * @throws CopException
	 * @throws InvalidTokenException
	 */
	public void PutUserProfile(UserProfile args) 
			throws NotLoggedInException, CopException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				UserProfileProcessor.getInstance().PutUserProfile(GetCurrentUser(), args);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					UserProfileProcessor.getInstance().PutUserProfile(GetCurrentUser(), args);
				}
			}
		}
	}

	/**
	 * Updates the user's data
	 *
	 * @param args User data
	 * @throws NotLoggedInException
	 * @throws CopException
	 * @throws InvalidTokenException
     */
	public void PutUserData(UserData args)
			throws NotLoggedInException, CopException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				UserProfileProcessor.getInstance().PutUserData(GetCurrentUser(), args);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					UserProfileProcessor.getInstance().PutUserData(GetCurrentUser(), args);
				}
			}
		}
	}
	
	/**
	 * Updates the user's data with API v7
	 *
	 * @param oldPassword Old password
	 * @param newPassword New password
	 * @param args User data
	 * @throws NotLoggedInException
	 * @throws CopException
	 * @throws InvalidTokenException
	 */
	public void PutUserDataV7(String oldPassword, String newPassword, UserDataV7 args)
			throws NotLoggedInException, CopException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				UserProfileProcessor.getInstance().PutUserDataV7(GetCurrentUser(), oldPassword, newPassword, args);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					UserProfileProcessor.getInstance().PutUserDataV7(GetCurrentUser(), oldPassword, newPassword, args);
				}
			}
		}
	}
	
	public void SetSetting(String path, String key, String value)
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				Storage.SetSetting(path, key, value);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					Storage.SetSetting(path, key, value);
				}
			}
		}
	}
	
	public void SetSetting(String path, String key, byte[] value)
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				Storage.SetSetting(path, key, value);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					Storage.SetSetting(path, key, value);
				}
			}
		}
	}
	
	/**
	 * Store an integer type variable in storage
	 * 
	 * @param path Path where we want to store the setting in the data structure
	 * @param key Setting key
	 * @param data Value to store
	 * @throws CopException
	 * @throws NotLoggedInException
	 * @throws InvalidTokenException
	 */
	public void SetSetting(String path, String key, int data)
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				Storage.SetSetting(path, key, data);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					Storage.SetSetting(path, key, data);
				}
			}
		}
	}
	
	/**
	 * Delete a setting from the user's storage
	 * 
	 * @param path Path where setting is located
	 * @param key Setting key
	 * @throws NotLoggedInException
	 * @throws CopException
	 * @throws InvalidTokenException
	 */
	public void DeleteSetting(String path, String key)
			throws NotLoggedInException, CopException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				Storage.DeleteSetting(path, key);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					Storage.DeleteSetting(path, key);
				}
			}
		}
	}
	
	/**
	 * Retrieve the string value for a setting from the user's storage
	 * 
	 * @param path Path where setting is located
	 * @param key Setting key
	 * @return String value or null if there's an error
	 * @throws CopException
	 * @throws NotLoggedInException
	 * @throws InvalidTokenException
	 */
	public String GetSettingAsString(String path, String key)
		throws CopException, NotLoggedInException, InvalidTokenException
	{			
		if (isValidSessionToken()) {
			try {
				return Storage.GetSettingAsString(path, key);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					return Storage.GetSettingAsString(path, key);
				}
			}
		}

		return null;
	}
	
	public byte[] GetSettingAsBytes(String path, String key)
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				return Storage.GetSettingAsBytes(path, key);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					return Storage.GetSettingAsBytes(path, key);
				}
			}
		}

		return null;
	}
	
	public int GetSettingAsInt(String path, String key)
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		// 0 is returned both for a stored 0 and when there is no session or auto-login fails, so
		// the result alone cannot distinguish them.
		int returnData = 0;

		if (isValidSessionToken()) {
			try {
				returnData = Storage.GetSettingAsInt(path, key);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					returnData = Storage.GetSettingAsInt(path, key);
				}
			}
		}
		
		return returnData;
	}

	public SettingData GetSetting(String path, String key) 
			throws NotLoggedInException, InvalidTokenException, LoginIDNotVerifiedException
	{
		// LoginIDNotVerifiedException from the session check propagates here instead of being
		// treated as "no session".
		if (isValidSessionToken()) {
			try {
				return Storage.GetSettingNew(path, key);
			} catch(InvalidTokenException e) {
				if (TryAutoLogin()) {
					return Storage.GetSettingNew(path, key);
				}
			}
		}

		return null;
	}
	
	/**
	 * Submit feedback report
	 * 
	 * @param category Category of the feedback
	 * @param title Feedback report title
	 * @param description Description of feedback report
	 * @param logs Include logs
	 * @return Result of the submission
	 */
	public long SubmitFeedback(Feedback.Category category, String title, String description, boolean logs)
	{
		return SubmitFeedback(category, title, description, logs, null, null);
	}
	
	/**
	 * Submit feedback report
	 * 
	 * @param category Category of the feedback
	 * @param title Feedback report title
	 * @param description Description of feedback report
	 * @param logs Include logs
	 * @param supplementalData Supplemental data to send with report
	 * @return Result of the submission
	 */
	public long SubmitFeedback(Feedback.Category category, String title, String description, boolean logs, 
			String supplementalData)
	{
		return SubmitFeedback(category, title, description, logs, supplementalData, null);
	}
	
	/**
	 * Submit feedback report
	 *
	 * @param category Category of the feedback
	 * @param title Feedback report title
	 * @param description Description of feedback report
	 * @param includeLogs Include logs
	 * @param supplementalData Supplemental data to send with report
	 * @param supplementalFiles Any other files to submit
	 * @return Result of the submission
	 */
	public long SubmitFeedback(Feedback.Category category, String title, String description, boolean includeLogs,
							   String supplementalData, List<File> supplementalFiles)
	{
		Feedback fb = new Feedback();		
		fb.FeedbackCategory = category;
		fb.Title = title;
		fb.Description = description;
		// supplementalData is assigned only when it is non-null, so Feedback keeps its own default
		// otherwise. supplementalFiles is assigned even when null.
		if (supplementalData != null)
			fb.SupplementalData = supplementalData;
		fb.IncludeLogs = includeLogs;
		fb.SupplementalFiles = supplementalFiles;
		
		return fb.Submit();
	}
	
	public List<Setting> GetSettingList(String path, String key)
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				return Storage.GetSettingList(path, key);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					return Storage.GetSettingList(path, key);
				}
			}
		}

		return null;
	}
	
	public void SearchPut(SocialProvider provider, String id)
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				SocialSearch.Put(provider, id);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					SocialSearch.Put(provider, id);
				}
			}
		}
	}
	
	public Map<String, String> SearchGet(SocialProvider friendsProvider, List<String> friendsIds)
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				return SocialSearch.Get(friendsProvider, friendsIds);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					return SocialSearch.Get(friendsProvider, friendsIds);
				}
			}
		}

		return null;
	}
	
	public void RequestVerification(String username, LoginType type, String key)
			throws CopException, InvalidTokenException
	{
		// This makes no session check, so GetCurrentUser() may pass null when nobody is logged in.
		Authentication.getIntance().RequestVerification(GetCurrentUser(), username, type, key);
	}
	
	public void SendVerification(String username, LoginType type, String key)
			throws CopException
	{
		Authentication.getIntance().SendVerification(username, type, key);
	}
	
	/**
	 * Set the Oauth Information used for authenticating the user
	 * 
	 * @param oAuthClientId
	 * @param scopes
	 */
	public void SetOAuthInfo(String oAuthClientId, String[] scopes) 
	{
		// The array is stored by reference, so later changes to the caller's array change
		// GetScope's result.
		m_clientId = oAuthClientId;
		m_scopes = scopes;
	}
	
	/**
	 * Get the Oauth Client id
	 * 
	 * @return OauthClientId
	 */
	public String GetOAuthClientId()
	{		
		return m_clientId;
	}
	
	public String GetScope()
	{
		// Null scopes give "", and a single scope is returned as is. Otherwise scopes are
		// space-joined: {"a", "b"} gives "a b", and an empty array gives "".
		if (m_scopes == null)
			return "";
		else if (m_scopes.length == 1)
			return m_scopes[0];
		else
			return TextUtils.join(" ", m_scopes);
	}

	public void Login(String clientId, String userId, String accessToken, 
				String refreshToken, String email) throws AuthenticationException
	{
		Authentication.getIntance().Login(clientId, userId, 
				accessToken, refreshToken, email);
	}
	
	public RazerUser VerifyRazerLogin(String username, String password) throws AuthenticationException 
	{
		return (RazerUser)Authentication.getIntance().VerifyRazerLogin(username, password);
	}
	
	public RazerUser VerifyRazerLoginV5(String username, String password) throws AuthenticationException
	{
		return (RazerUser)Authentication.getIntance().VerifyRazerLoginV5(username, password);
	}

	public boolean MergeAccount(IRazerUser user)
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		// Returns false both when the merge is refused and when there is no session.
		if (isValidSessionToken()) {
			try {
				return Authentication.getIntance().MergeAccount(user);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					return Authentication.getIntance().MergeAccount(user);
				}
			}
		}

		return false;
	}
	
	public void AddLoginId(String newLoginId, String oldLoginId, String password, LoginType loginType)
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				Authentication.getIntance().AddLoginId(newLoginId, oldLoginId, password, loginType);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					Authentication.getIntance().AddLoginId(newLoginId, oldLoginId, password, loginType);
				}
			}
		}
	}
			
	public UserData GetUserData(IRazerUser user) 
			throws CopException, InvalidTokenException, NotLoggedInException
	{
		if (isValidSessionToken()) {
			try {
				return UserProfileProcessor.getInstance().GetUserData(user);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					return UserProfileProcessor.getInstance().GetUserData(user);
				}
			}
		}

		return null;
	}

	public UserDataV7 GetUserDataV7(IRazerUser user)
			throws CopException, InvalidTokenException, NotLoggedInException
	{
		if (isValidSessionToken()) {
			try {
				return UserProfileProcessor.getInstance().GetUserDataV7(user);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					return UserProfileProcessor.getInstance().GetUserDataV7(user);
				}
			}
		}

		return null;
	}
		
	public List<App> GetLicense(String serial)
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				return LicenseProcessor.getInstance().GetLicense(GetCurrentUser(), serial);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					return LicenseProcessor.getInstance().GetLicense(GetCurrentUser(), serial);
				}
			}
		}

		return null;
	}
	
	public List<App> PutLicense(String code, String serialNumber) 
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				return LicenseProcessor.getInstance().PutLicense(GetCurrentUser(), code, serialNumber);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					return LicenseProcessor.getInstance().PutLicense(GetCurrentUser(), code, serialNumber);
				}
			}
		}

		return null;
	}
	
	public List<App> PostLicense(String key, String serialNumber, boolean verify)
			throws CopException, InvalidTokenException, NotLoggedInException
	{
		// Missing fields are passed as empty strings, not null.
		return PostLicense(key, "", serialNumber, "", "", "", verify);
	}
	
	public List<App> PostLicense(String key, String serialNumber, String prodCode, boolean verify)
			throws CopException, InvalidTokenException, NotLoggedInException
	{
		// Only layoutCode, version and category default to empty strings here.
		return PostLicense(key, "", serialNumber, prodCode, "", "", verify);
	}
	
	public List<App> PostLicense(String key, String layoutCode, String serialNumber, 
			String prodCode, String version, String category, boolean verify)
			throws CopException, NotLoggedInException, InvalidTokenException
	{
		if (isValidSessionToken()) {
			try {
				return LicenseProcessor.getInstance().PostLicense(GetCurrentUser(), key, layoutCode, serialNumber, 
						prodCode, version, category, verify);
			} catch (InvalidTokenException e) {
				if (TryAutoLogin()) {
					return LicenseProcessor.getInstance().PostLicense(GetCurrentUser(), key, layoutCode, serialNumber, 
							prodCode, version, category, verify);
				}
			}
		}

		return null;
	}

	/**
	 * This method should be always called before all protected method call
	 * 
	 * @return true if the user is logged in or an automatic login succeeded
	 * @throws NotLoggedInException
	 * @throws LoginIDNotVerifiedException
	 */
	private boolean isValidSessionToken() throws NotLoggedInException, LoginIDNotVerifiedException
	{
		// If we are not logged in yet, try to restore the saved session.
		if (!IsLoggedin()) {
	    	// A false result here makes every caller skip its request and return its default
	    	// (null, 0, false or nothing) instead of throwing. Callers therefore cannot tell "no
	    	// session" apart from an empty result.
	    	if(!TryAutoLogin()) {
	    		return false;
	    	}
		}
		return true;
	}
	
	/**
	 * Checks if the device is connected to the Internet
	 * 
	 * @param context Context
	 */
	public boolean isConnected(Context context)
	{
		// Side effect: replaces the static AppContext used by TryAutoLogin(Activity) for its
		// connectivity check.
		AppContext = context;
		return Utility.isConnected(context);
	}

	/**
	 * Enable/disable LOG outputs
	 * @param isEnabled
	 */
	public void enableLog(boolean isEnabled) {
		Logger.enableLOG = isEnabled;

	}

	/**
	 * Get the auth refresh token
	 * @return The refresh token if exist or empty string ""
	 */
	public String getRefreshToken() {
		Token token = Authentication.getIntance().getToken();
		// With no token this returns "". The refreshToken field of an existing token is returned
		// as is, even if it is null.
		if (token != null) {
			return token.refreshToken;
		}
		return "";
	}

        /**
	 * Constructor for Synapse SDK
	 * 
	 * @param context Activity context
	 * @param serviceCode Synapse service code
	 * @param project Project name
	 * 
	 */
    private SynapseSDK(Context context, int serviceCode, String project, AuthenticatorType type) {
        // AppContext is set before the authenticator factory runs. GetAuthenticatorVersion must
        // run after the authenticator is assigned, because HasAuthenticator returns false while it
        // is still null.
        AppContext = context;

        m_serviceCode = serviceCode;
        m_projectName = project;
        // initialize the authenticator
        authenticator = AuthenticatorFactory.getInstance(context, serviceCode, type);        
        ServerUtility.setUserAgentInfo();
     	       
        GetAuthenticatorVersion();

        // Try to retrieve the version number from the package as defined
 		// in AndroidManifest.xml (versionName)
         String appVersion = "unknown";
         
         // A failed package lookup is only logged and construction continues, with "unknown" as
         // the logged app version.
         try {
         	PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         	
         	appVersion = pi.versionName;
         } catch (PackageManager.NameNotFoundException e) {
         	Logger.e(TAG, "Failed to retrieve package version", e);
         }  
         
         Logger.i(TAG, "*** Session Start ***");
         Logger.i(TAG, "* Service Code: " + serviceCode);
         Logger.i(TAG, "* Project:      " + project);
         Logger.i(TAG, "* Version:      " + appVersion);
         Logger.i(TAG, "* SDK Version:  " + SynapseSDK.SDK_VERSION);
    }

}
