/*
 * Wraps one authentication SDK instance, built from the Context, behind calls for email or
 * stored-account login, signup, verification, password reset, profile reads and writes, and
 * logout. Most calls turn SDK exceptions into a Status that pairs a Code with a message, or into a
 * null result. Both login paths count as successful only when getAuthToken then finds an access
 * token on the current user, and only then cache the email in AccountCacher. Logout removes the
 * matching system account, deletes cached profile pictures, clears SDK credentials and the cache,
 * in that order. setProfilePicture runs in the background; every other method runs on the calling
 * thread.
 */
package com.tallavik.cux.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.tallavik.android.synapsesdk.AuthenticationException;
import com.tallavik.android.synapsesdk.CopException;
import com.tallavik.android.synapsesdk.Feedback;
import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.InvalidRefreshTokenException;
import com.tallavik.android.synapsesdk.InvalidTokenException;
import com.tallavik.android.synapsesdk.LoginIDNotVerifiedException;
import com.tallavik.android.synapsesdk.LoginType;
import com.tallavik.android.synapsesdk.NotLoggedInException;
import com.tallavik.android.synapsesdk.SynapseSDK;
import com.tallavik.android.synapsesdk.UserDataV7;
import com.tallavik.android.synapsesdk.UserProfile;
import com.tallavik.android.synapsesdk.UserProfileItem;
import com.tallavik.android.synapsesdk.cop.Token;
import com.tallavik.cux.base.BundleFactory;

import java.io.File;
import java.util.List;

public class SynapseAuthenticationModel{
    private static final String TAG = SynapseAuthenticationModel.class.getSimpleName();
    /**
     * Built once in the constructor and never reassigned. All session state lives in the SDK, so
     * every login check reads it through this field.
     */
    private final SynapseSDK mSdk;
    /**
     * Kept for AccountManager lookups and AccountCacher access for as long as the model lives.
     */
    Context mcontext;
    /**
     * Profile item names that getProfileItem matches with a case-sensitive equals.
     */
    private static final String ITEM_FIRST_NAME = "FirstName";
    private static final String ITEM_LAST_NAME = "LastName";
    private static final String ITEM_NICK_NAME = "Nickname";
    private static final String ITEM_LOGIN_ID = "LoginID";
    private static final String ITEM_RAZER_ID = "razer-id";


    public SynapseAuthenticationModel(Context context) {
        mSdk = SynapseAuthenticationConfig.createSdk(context, false);
        this.mcontext = context;
    }

    /**
     * Result of the public operations. The code gives the failure category, and the message holds
     * exception text or a user-facing string; it is empty on OK.
     */
    public static class Status {
        public final Code code;
        public final String message;

        public Status(Code code, String message) {
            this.code = code;
            this.message = message;
        }

    }

    /**
     * Each catch block maps one SDK exception type to one code, for example CopException to COP
     * and InvalidTokenException to TOKEN.
     */
    public enum Code {
        OK,
        BAD_EMAIL,
        BAD_PASSWORD,
        NO_NETWORK,
        UNKNOWN,
        AUTHENTICATION,
        COP,
        ALREADY_EXISTS,
        CREATION,
        NOT_LOGGED_IN,
        TOKEN,
        LOGIN_ID_NOT_VERIFIED,
        TOC_UNCHECKED,
        API,
        INVALID_REFRESH_TOKEN
    }

    /**
     * Returns null when not logged in, when there is no user data, or when the fetch throws;
     * exceptions are logged and not rethrown.
     */
    public String getRazerId() {
        try {
            if (mSdk != null && mSdk.IsLoggedin()) {
                UserDataV7 data = mSdk.GetUserDataV7();
                if (data != null) {
                    return data.GetRazerId();
                }
            }
        } catch (CopException | NotLoggedInException | InvalidTokenException e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    public boolean IsLoggedIn(){
        return mSdk.IsLoggedin();
    }

    /**
     * An AuthenticationException becomes AUTHENTICATION with its message, while
     * LoginIDNotVerifiedException is not caught and reaches the caller. If Login returns but no
     * access token can be read afterwards, the result is still AUTHENTICATION.
     */
    public Status LoginWithEmail(String email, String password) throws LoginIDNotVerifiedException {
        try {
            mSdk.Login(email, password, true);
        } catch (AuthenticationException e) {
            Log.e(TAG, e.toString());
            return new Status(Code.AUTHENTICATION, e.getMessage());
        }


        Status status;
        final String authToken = getAuthToken();
        if (authToken == null) {
            Log.e(TAG, "Auth token was null!");
            status = new Status(Code.AUTHENTICATION, "Unable to login. Please try again.");
        } else {
            // The email is cached only on success, which lets ResendVerificationEmail fall back to
            // it when called with null.
            AccountCacher.getInstance(mcontext).setAccountEmail(email);
            status = new Status(Code.OK, "");        }
        return status;
    }

    /**
     * Reads the user id, SSO credentials, account password (used as the OAuth token) and
     * last-login time from the account's user data. Long.parseLong throws an uncaught
     * NumberFormatException if the stored time is null or not numeric.
     */
    public Status LoginWithSSO(Account account) {
        AccountManager am = (AccountManager) mcontext.getSystemService(Context.ACCOUNT_SERVICE);
        final String razerUserUUID = am.getUserData(account, BundleFactory.USER_ID);
        final String ssoToken = am.getUserData(account, BundleFactory.SSO_CREDENTIALS);
        final String oauthToken = am.getPassword(account);
        long lastLoginTime = Long.parseLong(am.getUserData(account, BundleFactory.LAST_LOGIN_TIME));

        try {
            mSdk.Login(razerUserUUID, ssoToken, oauthToken, lastLoginTime);
        } catch (InvalidRefreshTokenException e) {
            Log.w(TAG, "Refresh token was invalid, login again.");
            return new Status(Code.INVALID_REFRESH_TOKEN, "Refresh token was invalid, login again.");
        }

        Status status = null;
        final String authToken = getAuthToken();
        if (authToken == null) {
            Log.e(TAG, "Auth token was null!");
            status = new Status(Code.AUTHENTICATION, "Unable to login. Please try again.");
        } else {
            AccountCacher.getInstance(mcontext).setAccountEmail(account.name);
            // Writes the SDK's current SSO credentials back to the account, so the next
            // LoginWithSSO reads the updated value.
            am.setUserData(account,BundleFactory.SSO_CREDENTIALS, mSdk.getSSOCredentials());
            status = new Status(Code.OK,"");
        }
        return status;
    }

    /**
     * Registers and then logs in at once with the same credentials. A null or empty register
     * response gives CREATION with an empty message. A login that throws
     * LoginIDNotVerifiedException gives UNKNOWN rather than LOGIN_ID_NOT_VERIFIED.
     */
    public Status SignupWithEmail(String email, String password) {
        String response = null;
        try {
            response = mSdk.Register(email, password);
        } catch (AuthenticationException e) {
            Log.e(TAG, e.toString());
            return new Status(Code.CREATION, e.getMessage());
        }
        Status status;
        if (TextUtils.isEmpty(response)) {
            status = new Status(Code.CREATION,"");
        } else {
            try {
                status = LoginWithEmail(email, password);
            } catch (LoginIDNotVerifiedException notVerifiedException) {
                status = new Status(Code.UNKNOWN,"");
            }
        }
        return status;
    }

    public Status ResendVerificationEmail(String email, String verificationUrl) {
        // A null email falls back to the address cached by the last successful login.
        if (email == null) {
            email = AccountCacher.getInstance(mcontext).getAccountEmail();
        }
        Log.v(TAG, "ResendVerificationEmail: " + verificationUrl + " email: " + email);
        try {
            mSdk.RequestVerification(email, LoginType.Email, verificationUrl);
        } catch (AuthenticationException e) {
            return new Status(Code.AUTHENTICATION, e.getMessage());
        } catch (InvalidTokenException e) {
            return new Status(Code.TOKEN, e.getMessage());
        } catch (CopException e) {
            return new Status(Code.COP, e.getMessage());
        }
        return new Status(Code.OK,"");
    }

    /**
     * Only CopException is caught here and mapped to COP.
     */
    public Status ResetPassword(String email) {
        try {
            mSdk.resetPassword(email);
        } catch (CopException e) {
            return new Status(Code.COP, e.getMessage());
        }
        return new Status(Code.OK,"");
    }

    /**
     * The length bounds are inclusive. "abcd" (4 chars) gets the COP length error, ids of 5 to 24
     * chars are uploaded, and a 25-char id is rejected. An empty id gets its own message.
     */
    public Status SetRazerId(String razerId) {
        try {
            if (mSdk != null && mSdk.IsLoggedin()) {
                // A fresh UserDataV7 is used with only the id set before upload.
                UserDataV7 userData = new UserDataV7();
                if (razerId.isEmpty()) {
                    return new Status(Code.COP, "Razer Id can not be empty");
                } else if (razerId.length() >= 5 && razerId.length() <= 24) {
                    userData.SetRazerId(razerId);
                    mSdk.PutUserDataV7(null, null, userData);
                } else {
                    return new Status(Code.COP, "RazerId must be between 5 and 24 characters");
                }
            }
        } catch (AuthenticationException e) {
            return new Status(Code.AUTHENTICATION, e.getMessage());
        } catch (NotLoggedInException e) {
            return new Status(Code.NOT_LOGGED_IN, e.getMessage());
        } catch (InvalidTokenException e) {
            return new Status(Code.TOKEN, e.getMessage());
        } catch (CopException e) {
            return new Status(Code.COP, e.getMessage());
        }
        return new Status(Code.OK,"");
    }

    /**
     * Both credential getters return null only when there is no SDK; otherwise they return
     * whatever the SDK currently holds.
     */
    public String getSSOCredentials()
    {
        return mSdk!=null?mSdk.getSSOCredentials():null;
    }

    public String getOAuthCredentials()
    {
        return mSdk!=null?mSdk.getOAuthCredentials():null;
    }

    /**
     * Returns null when not logged in. getAuthToken and removeOwnAccount build on this.
     */
    public IRazerUser getRazerUser() {
        return mSdk != null && mSdk.IsLoggedin() ? mSdk.GetCurrentUser() : null;
    }

    /**
     * Both login methods use this to decide success. It returns null when there is no logged-in
     * user or when that user has no OAuth token.
     */
    public String getAuthToken() {
        IRazerUser razerUser = getRazerUser();
        if (razerUser != null) {
            Token token = razerUser.GetOAuthToken();
            if (token != null)
                return token.accessToken;
        }
        return null;
    }

    /**
     * A null-tolerant form of the logged-in check; removeOwnAccount uses it.
     */
    public boolean isLoggedIn() {
        return mSdk != null ? mSdk.IsLoggedin() : false;
    }

    /**
     * Each caught exception, including NullPointerException, is logged and gives null, the same
     * result as being logged out or having no profile.
     */
    public Bitmap getProfilePicture()
    {
        try
        {
            if(mSdk!=null && mSdk.IsLoggedin())
            {
                UserProfile userData = mSdk.GetUserProfile();
                if(userData!=null)
                    return userData.GetAvatar();
            }
        }
        catch (NullPointerException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        catch (NotLoggedInException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        catch (CopException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        catch (InvalidTokenException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns at once because the work runs on an AsyncTask, so no result or error reaches the
     * caller; failures are only logged. The avatar is set on the fetched profile and then uploaded
     * in a fresh UserDataV7 that carries only the avatar.
     */
    public void setProfilePicture(final Bitmap bitmap)
    {
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try
                {
                    if(mSdk!=null && mSdk.IsLoggedin())
                    {
                        UserProfile userData = mSdk.GetUserProfile();
                        if(userData!=null) {
                            userData.SetAvatar(bitmap);
                            UserDataV7 data = new UserDataV7();
                            data.SetAvatar(bitmap);
                            mSdk.PutUserDataV7(null, null, data);
                        }
                    }
                }
                catch (NotLoggedInException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                catch (CopException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                catch (InvalidTokenException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * With FirstName "Ana" and LastName "Lee" this returns "Lee, Ana". It returns null if either
     * item is missing or empty, which includes the logged-out case, since getUserProfile then
     * returns null.
     */
    public String getProfileName()
    {
        String firstName="";
        String lastName="";
        UserProfile userProfile = getUserProfile();

        firstName = getProfileItem(userProfile, ITEM_FIRST_NAME);
        lastName = getProfileItem(userProfile, ITEM_LAST_NAME);
        if(firstName==null || lastName==null || firstName.isEmpty() || lastName.isEmpty())
        {
            return null;
        }
        else
        {
            return lastName + ", " + firstName;
        }
    }

    /**
     * SDK errors are folded into null, so callers cannot tell being logged out from a failed
     * fetch.
     */
    private UserProfile getUserProfile()
    {
        UserProfile userData = null;
        try
        {
            if(mSdk!=null && mSdk.IsLoggedin())
            {
                userData = mSdk.GetUserProfile();
            }
        }
        catch (NotLoggedInException e) {
            Log.e(TAG, e.toString());
        }
        catch (CopException e) {
            Log.e(TAG, e.toString());
        }
        catch (InvalidTokenException e) {
            Log.e(TAG, e.toString());
        }
        return userData;
    }

    /**
     * A linear scan that returns the Value of the first item whose Name equals itemName. Later
     * duplicates are ignored, and the result is null if the profile is null or nothing matches.
     */
    private String getProfileItem(UserProfile userProfile,String itemName)
    {
        String profileItem=null;
        if(userProfile!=null&&itemName!=null)
        {
            List<UserProfileItem> userprofileItems = userProfile.GetProfileItems();
            for(UserProfileItem u:userprofileItems)
            {
                if(itemName.equals(u.Name))
                {
                    profileItem=u.Value;
                    break;
                }
            }
        }
        return profileItem;
    }

    /**
     * Returns null when not logged in or when there is no Nickname item.
     */
    public String getNickName()
    {
        UserProfile userProfile = getUserProfile();

        return getProfileItem(userProfile,ITEM_NICK_NAME);
    }

    /**
     * removeOwnAccount runs first, before the SDK credentials are cleared, because it reads the
     * current user id from the logged-in SDK. The first exception in the sequence skips the
     * remaining steps and returns UNKNOWN with its message.
     */
    public Status logOut(){
        try
        {
            removeOwnAccount();
            removeProfilePicture();
            mSdk.ClearSavedCredentials();
            AccountCacher.getInstance(mcontext).clearCache();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
            return new Status(Code.UNKNOWN, e.getMessage());
        }
        return new Status(Code.OK,"");
    }

    /**
     * Removes at most one account: the first one of the searched type whose stored USER_ID equals
     * the current user's id. It does nothing when not logged in.
     */
    public void removeOwnAccount() {
        if(isLoggedIn()){
            final String userUUID = getRazerUser().GetId();
            final AccountManager am = (AccountManager) mcontext.getSystemService(Context.ACCOUNT_SERVICE);
            final Account[] accounts = am.getAccountsByType("RazerLtd");
            for(Account account : accounts){
                String id = am.getUserData(account, BundleFactory.USER_ID);
                if(id!= null && userUUID.equals(id)){
                    // removeAccountExplicitly exists from API 22 (LOLLIPOP_MR1). Older devices use
                    // the asynchronous removeAccount with no callback, so removal may finish after
                    // this method returns.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        am.removeAccountExplicitly(account);
                    } else {
                        am.removeAccount(account, null, null);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Removes every account of that type, whoever it belongs to and whether or not anyone is
     * logged in.
     */
    public void removeAllAccounts() {
        final AccountManager am = (AccountManager) mcontext.getSystemService(Context.ACCOUNT_SERVICE);
        final Account[] accounts = am.getAccountsByType("RazerLtd");
        for (Account account : accounts) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                am.removeAccountExplicitly(account);
            else
                am.removeAccount(account, null, null);
        }
    }

    /**
     * folder.list() returns null when the folder is missing, and the null check covers that.
     * File.delete does not remove non-empty subdirectories, and its results are ignored.
     */
    private void removeProfilePicture() {
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        File folder = new File(extStorageDirectory +"/rzr_prof_dir");
        String[] files = folder.list();

        if(folder.isDirectory() && files != null && files.length!=0) {
            for(String file : files){
                File profile_pic = new File(folder,file);
                profile_pic.delete();
            }
        }
    }

    /**
     * Unlike getRazerId, this lets SDK exceptions reach the caller. It returns null only when not
     * logged in or when there is no SDK.
     */
    public UserDataV7 getUserDataV7() throws NotLoggedInException, InvalidTokenException, CopException {
        return mSdk!=null && mSdk.IsLoggedin()?mSdk.GetUserDataV7():null;
    }

    /**
     * Returns the SDK's TryAutoLogin result; LoginIDNotVerifiedException reaches the caller.
     */
    public boolean refreshUserLoginToken() throws LoginIDNotVerifiedException {
        return mSdk.TryAutoLogin();
    }
    
    /**
     * Clears only the SDK credentials; unlike logOut, it leaves system accounts, pictures and the
     * AccountCacher cache in place.
     */
    public void clearSavedCredential () {
        mSdk.ClearSavedCredentials();
    }

    /**
     * Boxes the id returned by the SDK into a Long.
     */
    public Long submitFeedback(Feedback.Category category, String subject, String message)
    {
        long id = mSdk.SubmitFeedback(category, subject, message, false);
        return new Long(id);
    }
}
