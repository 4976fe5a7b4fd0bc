package com.tallavik.android.synapsesdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.tallavik.android.synapsesdk.cop.CopRequest;

import java.io.IOException;

/**
 * This class implements the IAuthenticator interface to access the Razer Comms Authenticator
 */
public class CommsAuthenticator implements IAuthenticator {
	private static final String TAG = "CommsAuthenticator";
	private static final String ACCOUNT_TYPE = "com.tallavik.account";

	Context mContext;
	String mAuthenticatorType;
	int mServiceCode;
	private Bitmap m_authenticatorIcon;

	public CommsAuthenticator(Context context, int serviceCode) {
		this.mContext = context;
		this.mAuthenticatorType = ACCOUNT_TYPE;
		this.mServiceCode = serviceCode;
	}

	/**
	 * Determines whether Comms Authenticator is installed
	 * 
	 * @return True if the Comms Authenticator is installed, false otherwise
	 */
	public boolean HasAuthenticator() {
		AccountManager am = AccountManager.get(mContext);
		boolean retVal = false;

		// Check all AccountManager Authenticators for ours
		AuthenticatorDescription[] authenticators = am.getAuthenticatorTypes();
		for (AuthenticatorDescription desc : authenticators) {
			if (desc.type.equals(mAuthenticatorType)) {
				retVal = true;
				break;
			}
		}

		return retVal;
	}
	
	/**
	 * Retrieves the version of the Comms Authenticator in the background and
	 * stores it in SynapseSDK.AUTHENTICATOR_VERSION
	 */
	public void GetAuthenticatorVersion() {
		if (HasAuthenticator()) {		
			AsyncTask<Void, Void, Void> task = 
					new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {
					try {
						AccountManager am = AccountManager.get(mContext);
						AccountManagerFuture<Bundle> result = 
								am.editProperties(mAuthenticatorType, null, null, null);
						
						SynapseSDK.AUTHENTICATOR_VERSION = result.getResult().getString("version");
					}
					catch (Exception ex) {
						Logger.e("SynapseSDK", "Exception retrieving Authenticator version", ex);
					}
					
					return null;
				}
			};
			
			task.execute();
		}
	}

	/**
	 * Sets the icon for the Comms Authenticator
	 * @param resourceId The resource ID of the icon to use
	 */
	public void SetAuthenticatorIcon(int resourceId) {
		Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
				resourceId);
		SetAuthenticatorIcon(icon);
	}

	/**
	 * Sets the icon for the Comms Authenticator
	 * @param icon The image to use
	 */
	public void SetAuthenticatorIcon(Bitmap icon) {
		m_authenticatorIcon = icon;
	}

	/**
	 * Retrieves a list of accounts supported by the Authenticator
	 * @return A list of accounts supported by the Authenticator
	 */
	public Account[] GetAccounts() {
		AccountManager am = AccountManager.get(mContext);
		return am.getAccountsByType(mAuthenticatorType);
	}

	/**
	 * Creates a new account in the AccountManager
	 * @param activity The UI to use for this operation
	 * @throws OperationCanceledException Thrown if the user cancels the operation
	 * @throws AuthenticatorException Thrown if an authentication error occurs
	 * @throws IOException Thrown if a network error occurs
	 */
	public void AddAccount(Activity activity)
			throws OperationCanceledException, AuthenticatorException,
			IOException {
		AccountManager am = AccountManager.get(mContext);
		
		Bundle options = new Bundle();		
		if (m_authenticatorIcon != null)
			options.putParcelable("com.tallavik.authenticator.icon",
					m_authenticatorIcon);
		options.putInt("ServiceCode", mServiceCode);

		AccountManagerFuture<Bundle> result = am.addAccount(mAuthenticatorType, CopRequest.URL,
				null, options, activity, null, null);

		Bundle bundle = result.getResult();
		String token = bundle.getString("Token");
		String razerId = bundle.getString("RazerId");

		Account[] accounts = GetAccounts();
		Account currentAccount = null;
		for (Account act : accounts) {
			if (act.name
					.equals(bundle
							.getString(AccountManager.KEY_ACCOUNT_NAME)))
				currentAccount = act;
		}

		IRazerUser newUser = new RazerUser(token, razerId, currentAccount);
		Authentication.getIntance().SetCurrentUser(newUser);
		
		SharedPreferences preferences = mContext.getSharedPreferences("SynapseSDK", Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_USERNAME, currentAccount.name).commit();
	}

	/**
	 * Retrieves valid login credentials for an account
	 * @param account The account to retrieve credentials for
	 * @param activity The UI to use for this operation
	 * @return True if the acount was logged-in successfully
	 * @throws OperationCanceledException Thrown if the user cancels the operation
	 * @throws AuthenticatorException Thrown if an authentication error occurs
	 * @throws IOException Thrown if a network error occurs
	 */
	public boolean Login(Account account, Activity activity)
			throws OperationCanceledException, AuthenticatorException,
			IOException {
		Logger.d(TAG, "Logging in " + account.name);
		AccountManager am = AccountManager.get(mContext);
		
		Bundle options = new Bundle();
		if (m_authenticatorIcon != null)
			options.putParcelable("com.tallavik.authenticator.icon",
					m_authenticatorIcon);
		options.putInt("ServiceCode", mServiceCode);

		AccountManagerFuture<Bundle> result = am.getAuthToken(account, CopRequest.URL, options,
				activity, null, null);

		Bundle bundle = result.getResult();
		
		String[] userFields = bundle.getString(AccountManager.KEY_AUTHTOKEN)
				.split("&");
		if (userFields.length != 2)
			Logger.e("SynapseSDK", "Invalid token");
		String token = userFields[0];
		String userId = userFields[1];

		Account currentAccount = null;
		Account[] accounts = GetAccounts();
		for (Account act : accounts) {
			if (act.name
					.equals(bundle
							.getString(AccountManager.KEY_ACCOUNT_NAME))) {
				currentAccount = act;
				break;
			}
		}

		IRazerUser newUser = new RazerUser(token, userId, currentAccount);
		Authentication.getIntance().SetCurrentUser(newUser);
		
		if (!newUser.IsOnline()) {
			am.invalidateAuthToken(mAuthenticatorType,
					bundle.getString(AccountManager.KEY_AUTHTOKEN));
		}

		SharedPreferences preferences = mContext
				.getSharedPreferences("SynapseSDK", Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_USERNAME, currentAccount.name)
				.commit();
		
		return newUser.IsOnline();
	}

	/**
	 * Attempt to automatically sign-in the user
	 * @param activity The UI to use for this operation
	 * @return True if the user was successfully signed-in, false otherwise
	 */
	public boolean TryAutoLogin(Activity activity) {
		boolean retVal = true;
		
		try {
			Account[] accounts = GetAccounts();
	
			if (accounts.length == 0) {
				Logger.i("SynapseSDK",
						"No Razer accounts found; adding account");
				AddAccount(activity);
			} else if (accounts.length == 1) {
				Logger.i("SynapseSDK", "One Razer account found; signing-in");
				retVal = Login(accounts[0], activity);
			} else {
				Logger.i("SynapseSDK", "Found " + accounts.length + " accounts");
	
				SharedPreferences preferences = mContext
						.getSharedPreferences("SynapseSDK", Context.MODE_PRIVATE);
				String priorAccountUsername = preferences.getString(KEY_USERNAME,
						null);
				Account priorAccount = null;
	
				for (Account account : accounts) {
					if (account.name.equals(priorAccountUsername)) {
						priorAccount = account;
					}
				}
	
				if (priorAccount == null) {
					Logger.i("SynapseSDK",
							"Unable to determine prior account; adding new account.");
					AddAccount(activity);
				} else {
					Logger.i("SynapseSDK", "Logging in with saved account");
					retVal = Login(priorAccount, activity);
				}
			}
		}
		catch (Exception ex) {
			Logger.e("SynapseSDK", "Auto log-in failed", ex);
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Clears all saved credentials for the Authenticator
	 */
	public void ClearSavedCredentials() {
		if (mContext != null) {
			try {
				AccountManager am = AccountManager.get(mContext);
				Account[] accounts = am.getAccountsByType(mAuthenticatorType);
				for (Account account : accounts) {
					am.clearPassword(account);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public RefreshTokenResponse RefreshToken(Activity activity) {
		return RefreshToken();
	}

	/**
	 * Attempts to retrieve valid credentials from the Authenticator. This method does
	 * not cause the UI to be displayed.
	 * @return A response from the refresh attempt
	 */
	public RefreshTokenResponse RefreshToken() {
		try {
			Logger.d(TAG, "Refeshing token");
			AccountManager am = AccountManager.get(mContext);
	
			Account currentAccount = null;
			Account[] accounts = GetAccounts();		
			SharedPreferences preferences = mContext
					.getSharedPreferences("SynapseSDK", Context.MODE_PRIVATE);
			String username = preferences.getString(KEY_USERNAME, null);		
			for (Account act : accounts) {
				if (TextUtils.equals(act.name, username))
					currentAccount = act;
			}
			
			if (currentAccount != null) {
				AccountManagerFuture<Bundle> result = am.getAuthToken(currentAccount, CopRequest.URL, false, null, null);
	
				Bundle bundle = result.getResult();
				
				if (bundle.containsKey(AccountManager.KEY_INTENT)) {
					Intent loginIntent = (Intent)bundle.get(AccountManager.KEY_INTENT);
					int copError = loginIntent.getIntExtra("CopError", 0);
					if (copError == CopException.CopError.UNAUTHORIZED.GetErrorCode()) {
						Logger.d(TAG, "Password mismatch: Activity needed for token refresh");
						return RefreshTokenResponse.FAILED_PASSWORD_MISMATCH;
					}
					else {
						Logger.d(TAG, "Activity needed for token refresh");
						return RefreshTokenResponse.FAILED_NEED_ACTIVITY;
					}
				}
				else {
					String[] userFields = bundle.getString(AccountManager.KEY_AUTHTOKEN).split("&");
					String token = userFields[0];
					String razerId = userFields[1];
					
					IRazerUser newUser = new RazerUser(token, razerId,
							currentAccount);
					Authentication.getIntance().SetCurrentUser(newUser);
				
					if (newUser.IsOnline())
						return RefreshTokenResponse.SUCCESS;
					else {
						Logger.d(TAG, "Refresh failed due to network error");
						return RefreshTokenResponse.FAILED_NO_NETWORK;
					}
				}
			}
		} catch (Exception ex) {
			Logger.e(TAG, "Refresh failed with exception", ex);
		}

		return RefreshTokenResponse.FAILED;
	}

	/**
	 * Prompt the user for re-authentication
	 * @param activity The UI to use for this operation
	 * @param password The user's current password
	 * @return True if the re-authentication was successful. The user was re-authenticated.
	 */
	public boolean ConfirmCredentials(Activity activity, String password) {
		try {
			AccountManager am = AccountManager.get(mContext);
	
			Bundle options = new Bundle();
			options.putString(AccountManager.KEY_PASSWORD, password);
			if (m_authenticatorIcon != null)
				options.putParcelable("com.tallavik.authenticator.icon",
						m_authenticatorIcon);
			options.putInt("ServiceCode", mServiceCode);
			options.putBoolean("AllowAccountChange", false);
	
			Account currentAccount = null;
			Account[] accounts = GetAccounts();		
			SharedPreferences preferences = mContext
					.getSharedPreferences("SynapseSDK", Context.MODE_PRIVATE);
			String username = preferences.getString(KEY_USERNAME, null);		
			for (Account act : accounts) {
				if (TextUtils.equals(act.name, username))
					currentAccount = act;
			}		
	
			AccountManagerFuture<Bundle> result = am.confirmCredentials(currentAccount, options,
					activity, null, null);
	
			Bundle bundle = result.getResult();
			return bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		} catch (Exception ex) {
			Logger.e("SynapseSDK", "Exception confirming credentials", ex);
			return false;
		}
	}

	/**
	 * Changes the user's password
	 * @param activity The UI to use for this operation
	 * @param currentUser The user to change the password for
	 * @throws NotLoggedInException Thrown if the user needs to log in
	 * @throws OperationCanceledException Thrown if the user cancels the operation
	 * @throws AuthenticatorException Thrown if an authentication error occurs
	 * @throws IOException Thrown if a network error occurs
	 */
	public void ChangePassword(Activity activity, IRazerUser currentUser)
			throws NotLoggedInException, OperationCanceledException,
			AuthenticatorException, IOException {
		AccountManager am = AccountManager.get(mContext);

		Bundle options = new Bundle();
		options.putString(AccountManager.KEY_AUTHTOKEN,
				currentUser.GetToken());
		options.putString("RazerId",
				currentUser.GetId());
		options.putInt("ServiceCode", mServiceCode);
		
		if (m_authenticatorIcon != null)
			options.putParcelable("com.tallavik.authenticator.icon",
					m_authenticatorIcon);
		options.putInt("ServiceCode", mServiceCode);

		Account currentAccount = null;
		Account[] accounts = GetAccounts();		
		SharedPreferences preferences = mContext
				.getSharedPreferences("SynapseSDK", Context.MODE_PRIVATE);
		String username = preferences.getString(KEY_USERNAME, null);		
		for (Account act : accounts) {
			if (TextUtils.equals(act.name, username))
				currentAccount = act;
		}
		
		AccountManagerFuture<Bundle> result = am.updateCredentials(currentAccount, CopRequest.URL, options,
				activity, null, null);
		result.getResult();
	}
}
