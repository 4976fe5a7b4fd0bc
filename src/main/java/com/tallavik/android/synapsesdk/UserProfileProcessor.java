/*
 * Wraps each profile or user-data call in a request object from the cop package: build it, Execute
 * it, and on a false result pass its response to Fail, which always throws. So the getters return
 * response content only after a successful Execute. One shared instance is created lazily, and it
 * keeps no per-call state.
 */
package com.tallavik.android.synapsesdk;

import com.tallavik.android.synapsesdk.cop.CopResponse;
import com.tallavik.android.synapsesdk.cop.GetUserDataRequest;
import com.tallavik.android.synapsesdk.cop.GetUserDataRequestV7;
import com.tallavik.android.synapsesdk.cop.GetUserProfileRequest;
import com.tallavik.android.synapsesdk.cop.PutUserDataRequest;
import com.tallavik.android.synapsesdk.cop.PutUserDataRequestV7;
import com.tallavik.android.synapsesdk.cop.PutUserProfileRequest;

/**
 * Groups the profile and user-data calls. A failure maps like LicenseProcessor's: CopException
 * while the token is still valid, InvalidTokenException otherwise.
 */
public class UserProfileProcessor {

    /**
     * Created on the first getInstance call; the method is synchronized so that concurrent first
     * calls build only one instance.
     */
    private static UserProfileProcessor instance;

    private UserProfileProcessor() {
    }

    public static synchronized UserProfileProcessor getInstance() {
        if (instance == null) {
            instance = new UserProfileProcessor();
        }
        return instance;
    }

    public UserProfile GetUserProfile(IRazerUser user) throws CopException, InvalidTokenException {
        GetUserProfileRequest request = new GetUserProfileRequest(user);
        // Fail never returns normally, so the return below runs only when Execute succeeded.
        if (!request.Execute()) {
            Fail(request.GetResponse());
        }
        return request.GetResponse().GetUserProfile();
    }

    public void PutUserProfile(IRazerUser user, UserProfile profile) throws CopException, InvalidTokenException {
        PutUserProfileRequest request = new PutUserProfileRequest(user, profile);
        if (!request.Execute()) {
            Fail(request.GetResponse());
        }
    }

    /**
     * Sends the item with an empty value, which removes it from the profile.
     */
    public void DeleteUserProfile(IRazerUser user, String dataItem) throws CopException, InvalidTokenException {
        // A new profile holding just this one item, so PutUserProfile sends only that entry, and
        // its failures map exactly as they do for PutUserProfile.
        UserProfile profile = new UserProfile();
        profile.GetProfileItems().add(new UserProfileItem(dataItem, "", UserProfileItem.AccessType.UNDEFINED));
        PutUserProfile(user, profile);
    }

    public UserData GetUserData(IRazerUser user) throws CopException, InvalidTokenException {
        GetUserDataRequest request = new GetUserDataRequest(user);
        if (!request.Execute()) {
            Fail(request.GetResponse());
        }
        return request.GetResponse().GetUserData();
    }

    public UserDataV7 GetUserDataV7(IRazerUser user) throws CopException, InvalidTokenException {
        GetUserDataRequestV7 request = new GetUserDataRequestV7(user);
        if (!request.Execute()) {
            Fail(request.GetResponse());
        }
        return request.GetResponse().GetUserDataV7();
    }

    public void PutUserData(IRazerUser user, UserData data) throws CopException, InvalidTokenException {
        PutUserDataRequest request = new PutUserDataRequest(user, data);
        if (!request.Execute()) {
            Fail(request.GetResponse());
        }
    }

    public void PutUserDataV7(IRazerUser user, String oldPassword, String newPassword, UserDataV7 data)
            throws CopException, InvalidTokenException {
        // Unlike PutUserData, the V7 call also carries the old and new passwords, passed to the
        // request along with the data.
        PutUserDataRequestV7 request = new PutUserDataRequestV7(user, oldPassword, newPassword, data);
        if (!request.Execute()) {
            Fail(request.GetResponse());
        }
    }

    /**
     * Token validity picks the exception: a valid token gives CopException with the response
     * attached; otherwise InvalidTokenException with no response.
     */
    private static void Fail(CopResponse response) throws CopException, InvalidTokenException {
        if (response.IsTokenValid()) {
            throw new CopException(response);
        }
        throw new InvalidTokenException();
    }
}
