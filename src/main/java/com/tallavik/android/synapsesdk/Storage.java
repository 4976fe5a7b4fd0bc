/*
 * Keeps per-user settings in step between the server and the device. Values are Base64-encoded
 * before storage. The server is reached through the cop request classes, and the local copy lives
 * in a SharedPreferences file named after the current user's username, holding a .DATA string and
 * a .TIME long for each setting. Reads compare the two timestamps, return the newer copy and push
 * or pull to bring the other side level. SynapseSDK.AppContext and a current user from
 * Authentication must exist before any call, because every local helper reads both.
 */
package com.tallavik.android.synapsesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tallavik.android.synapsesdk.cop.DeleteSettingRequest;
import com.tallavik.android.synapsesdk.cop.GetSettingRequest;
import com.tallavik.android.synapsesdk.cop.PutSettingRequest;
import com.tallavik.android.synapsesdk.cop.SettingListRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class Storage {
    private static final String TAG = "Storage";
    /**
     * getBytes() uses the platform default charset, and GetSettingAsString decodes with that same
     * default. The whole value is written to the info log.
     */
    static public void SetSetting(String strPath, String strSettingName, String strData) throws CopException, InvalidTokenException {
        Logger.i(TAG, "Setting " + strPath + "/" + strSettingName + " = " + strData);
        SetSetting(strPath, strSettingName, strData.getBytes());
    }

    static public void SetSetting(String strPath, String strSettingName, int val) throws CopException, InvalidTokenException {
        Logger.i(TAG,"Setting " + strPath + "/" + strSettingName + " = " + val);
        SetSetting(strPath,strSettingName,String.valueOf(val));
    }

    /**
     * Pushes to the server first so that the local copy can carry the server's timestamp. If the
     * server fails with CopException, the value is still saved locally, stamped with device time,
     * and the error is rethrown. An InvalidTokenException propagates before any local write,
     * leaving the local copy as it was.
     */
    static public void SetSetting(String strPath, String strSettingName, byte[] pBytes) throws CopException, InvalidTokenException {
        // Device time in milliseconds, used only when the server write fails.
        long timeStamp = (new Date()).getTime();
        String strData = Base64.encodeToString(pBytes, Base64.DEFAULT);

        try {
            timeStamp = SetSettingServer(strPath, strSettingName, strData);
            SetSettingLocal(strPath, strSettingName, strData, timeStamp);
        } catch (CopException ex) {
            SetSettingLocal(strPath, strSettingName, strData, timeStamp);
            throw ex;
        }
    }

    /**
     * Returns null when neither the server nor the device holds the setting.
     */
    static public String GetSettingAsString(String strPath, String strSettingName) throws CopException, InvalidTokenException {
        byte[] data = GetSettingAsBytes(strPath, strSettingName);

        if (data == null) {
            return null;
        } else {
            return new String(data);
        }
    }

    /**
     * Example: "42" gives 42. "4x" is logged and gives 0, and a missing setting also gives 0, so 0
     * cannot be told apart from absent.
     */
    static public int GetSettingAsInt(String strPath, String strSettingName) throws CopException, InvalidTokenException {
        String strVal = GetSettingAsString(strPath,strSettingName);

        int iRetVal = 0;

        if(strVal == null)
            return iRetVal;

        try {
            iRetVal = Integer.parseInt(strVal);
        }
        catch (Exception ex)
        {
            Logger.e(TAG, "Failed to convert " + strVal + " to an int", ex);
        }

        return iRetVal;
    }

    static public byte[] GetSettingAsBytes(String strPath, String strSettingName) throws CopException, InvalidTokenException {
        String strData = GetRawSetting(strPath, strSettingName);

        if (strData == null) {
            return null;
        } else {
            return Base64.decode(strData,Base64.DEFAULT);
        }
    }

    /**
     * A GET_SETTING_LIST_FAILED error is read as nothing stored and yields an empty list. Any
     * other failure throws: CopException while the token is valid, InvalidTokenException
     * otherwise.
     */
    static public List<Setting> GetSettingList(String strPath, String strSettingName) throws CopException, InvalidTokenException {
        List<Setting> returnValues = null;
        SettingListRequest settingListRequest = new SettingListRequest(Authentication.getIntance().GetCurrentUser(), strPath, strSettingName);

        if (!settingListRequest.Execute()) {
            if (settingListRequest.GetResponse().GetFirstError() != CopException.CopError.GET_SETTING_LIST_FAILED.GetErrorCode()) {
                if (settingListRequest.GetResponse().IsTokenValid()) {
                    throw new CopException(settingListRequest.GetResponse());
                } else {
                    throw new InvalidTokenException();
                }
            }
            returnValues = new ArrayList<>();
        } else {
            returnValues = settingListRequest.GetResponse().GetSettings();
        }

        return returnValues;
    }

    /**
     * Reconciles the server and local copies like GetRawSetting, but wraps the result in
     * SettingData along with its source and never throws CopException. Any server failure with a
     * valid token falls back to the local copy, returning null when none exists. Here, unlike
     * GetRawSetting, a tie goes to the local copy.
     */
    static public SettingData GetSettingNew(String strPath, String strSettingName) throws InvalidTokenException {

        SettingData returnVal = null;

        GetSettingRequest getSettingRequest = new GetSettingRequest(Authentication.getIntance().GetCurrentUser(), strPath, strSettingName);

        if (!getSettingRequest.Execute()) {
            if (!getSettingRequest.GetResponse().IsTokenValid()) {
                throw new InvalidTokenException();
            } else {

                Logger.i(TAG, "Server setting not found");
                String localString = GetSettingLocal(strPath, strSettingName);
                if (localString != null) {
                    returnVal = new SettingData(localString, SettingData.SettingSource.LOCAL);
                }
            }
        } else {
            // A missing local time reads as 0, so any positive server timestamp makes the server
            // copy win.
            long localTime = GetLocalTime(strPath, strSettingName);
            long serverTime = getSettingRequest.GetResponse().GetTimestamp();

            Logger.i(TAG, "Local time: " + localTime + "  Server time:" + serverTime);

            if (localTime > serverTime) {
                Logger.i(TAG, "Local setting is newer");
                String localString = GetSettingLocal(strPath, strSettingName);

                try {
                    // A failed push, including one with an invalid token, is only logged, and the
                    // local value is still returned.
                    SetSettingServer(strPath, strSettingName, localString);
                } catch (Exception ex) {
                    Logger.e(TAG, "Failed to update server with new setting.", ex);
                }
                returnVal = new SettingData(localString, SettingData.SettingSource.LOCAL);
            }
            else if (localTime < serverTime) {
                Logger.i(TAG, "Server setting is newer");
                byte[] data = getSettingRequest.GetResponse().GetData();
                if (data == null) {
                    Logger.e(TAG, "Failed to retrieve setting data from server");
                } else {
                    String localString = new String(data);
                    // Saving the server's timestamp makes the next call a tie, which this method
                    // serves from the local copy.
                    SetSettingLocal(strPath, strSettingName, localString, getSettingRequest.GetResponse().GetTimestamp());
                    returnVal = new SettingData(localString, SettingData.SettingSource.SERVER);
                }
            }
            else {
                Logger.i(TAG, "Settings are the same; using local setting.");
                String localString = GetSettingLocal(strPath, strSettingName);
                returnVal = new SettingData(localString, SettingData.SettingSource.LOCAL);
            }
        }

        return returnVal;
    }

    /**
     * The local copy is removed first, so it is gone even when the server call throws. On an
     * invalid token a refresh is attempted, and on SUCCESS the whole method runs again, repeating
     * the local delete. A GET_SETTING_FAILED reply is taken to mean the setting is already gone
     * and is not thrown.
     */
    static public void DeleteSetting(String strPath, String strSettingName) throws InvalidTokenException, CopException {
        DeleteSettingLocal(strPath,strSettingName);
        DeleteSettingRequest request = new DeleteSettingRequest(Authentication.getIntance().GetCurrentUser(), strPath, strSettingName);

        if (!request.Execute()) {
            if (!request.GetResponse().IsTokenValid()) {
                if (SynapseSDK.GetInstance().RefreshToken() != RefreshTokenResponse.SUCCESS) {
                    throw new InvalidTokenException();
                } else {
                    DeleteSetting(strPath, strSettingName);
                }
            } else if (request.GetResponse().GetFirstError() != CopException.CopError.GET_SETTING_FAILED.GetErrorCode()) {
                throw new CopException(request.GetResponse());
            }
        }
    }

    /**
     * Returns the raw Base64 text. The newer of the server and local copies wins, and ties go to
     * the server. GET_SETTING_FAILED, or server data that cannot be fetched, falls back to local;
     * other errors throw.
     */
    static private String GetRawSetting(String strPath, String strSettingName) throws CopException, InvalidTokenException {
        String returnVal = null;

        GetSettingRequest getSettingRequest = new GetSettingRequest(Authentication.getIntance().GetCurrentUser(), strPath, strSettingName);

        if (!getSettingRequest.Execute())
        {
            if(getSettingRequest.GetResponse().GetFirstError() == CopException.CopError.GET_SETTING_FAILED.GetErrorCode())
            {
                Logger.i(TAG, "Server setting not found");
                returnVal = GetSettingLocal(strPath, strSettingName);
            } else {
                if (getSettingRequest.GetResponse().IsTokenValid()) {
                    throw new CopException(getSettingRequest.GetResponse());
                } else {
                    throw new InvalidTokenException();
                }
            }
        } else if (IsLocalNewer(strPath,strSettingName,getSettingRequest.GetResponse().GetTimestamp())) {
            Logger.i(TAG, "Local setting is newer");
            returnVal = GetSettingLocal(strPath, strSettingName);

            try {
                // Any exception from the push, including InvalidTokenException, is only logged,
                // and the local value is still returned.
                SetSettingServer(strPath, strSettingName, returnVal);
            } catch (Exception ex) {
                Logger.e(TAG, "Failed to update server with new setting.", ex);
            }
        } else {
            Logger.i(TAG, "Server setting is newer");
            byte[] data = getSettingRequest.GetResponse().GetData();
            // If no data arrives, the local copy is returned and left unchanged.
            if (data == null) {
                Logger.e(TAG, "Failed to retrieve setting data from server");
                returnVal = GetSettingLocal(strPath, strSettingName);
            } else {
                returnVal = new String(data);
                // Saving with the server's timestamp makes the two copies equal, so the next read
                // takes this branch again and rewrites the same value.
                SetSettingLocal(strPath, strSettingName, returnVal, getSettingRequest.GetResponse().GetTimestamp());
            }
        }
        return returnVal;
    }

    /**
     * Returns the stored Base64 text, or null if it was never saved for this user.
     */
    static private String GetSettingLocal(String strPath, String strSettingName) {
        Context context = SynapseSDK.AppContext;
        // Path and name are joined with no separator: path "prefs/" with name "volume" gives the
        // keys "prefs/volume.DATA" and "prefs/volume.TIME".
        String strPreference = strPath + strSettingName + ".DATA";
        SharedPreferences prefs = context.getSharedPreferences(Authentication.getIntance().GetCurrentUser().GetUsername(), Context.MODE_PRIVATE);
        return prefs.getString(strPreference, null);
    }

    /**
     * The data and the time go through one editor and one commit, so both keys are written
     * together.
     */
    static private void SetSettingLocal(String strPath, String strSettingName, String settingVal, long timeVal) {
        Context context = SynapseSDK.AppContext;

        String strPreference = strPath + strSettingName + ".DATA";
        String strTimePreference = strPath + strSettingName + ".TIME";

        SharedPreferences prefs = context.getSharedPreferences(Authentication.getIntance().GetCurrentUser().GetUsername(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(strPreference, settingVal);
        editor.putLong(strTimePreference, timeVal);
        editor.commit();
    }

    /**
     * Returns the timestamp from the server's request status. Callers store it locally so that
     * both copies carry the same time.
     */
    static private long SetSettingServer(String strPath, String strSettingName, String strData) throws CopException, InvalidTokenException {
        PutSettingRequest putSettingRequest = new PutSettingRequest(Authentication.getIntance().GetCurrentUser(), strPath, strSettingName, strData);

        if (!putSettingRequest.Execute()) {
            if (putSettingRequest.GetResponse().IsTokenValid()) {
                throw new CopException(putSettingRequest.GetResponse());
            } else {
                throw new InvalidTokenException();
            }
        }

        return putSettingRequest.GetResponse().GetRequestStatus().Timestamp;
    }

    /**
     * Removes both the .DATA and .TIME keys in one commit.
     */
    static private void DeleteSettingLocal(String strPath, String strSettingName) {
        Context context = SynapseSDK.AppContext;

        String strPreference = strPath + strSettingName + ".DATA";

        String strTimePreference = strPath + strSettingName + ".TIME";

        SharedPreferences prefs = context.getSharedPreferences(Authentication.getIntance().GetCurrentUser().GetUsername(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(strPreference);
        editor.remove(strTimePreference);
        editor.commit();
    }

    /**
     * True only when the stored time is strictly greater. A missing time reads as 0, and any
     * exception is logged and returns false, which sends the caller to the server copy.
     */
    private static boolean IsLocalNewer (String strPath, String strSettingName, long serverTimeStamp)
    {
        boolean bNewer = false;

        try {

            Context context = SynapseSDK.AppContext;
            String strTimePreference = strPath + strSettingName + ".TIME";
            SharedPreferences prefs = context.getSharedPreferences(Authentication.getIntance().GetCurrentUser().GetUsername(), Context.MODE_PRIVATE);
            long localTime = prefs.getLong(strTimePreference, 0);

            Logger.i(TAG, "Local time: " + localTime + "  Server time:" + serverTimeStamp);

            if(localTime > serverTimeStamp)
                bNewer = true;
        }
        catch (Exception ex) {
            Logger.e(TAG, "IsLocalNewer Failed", ex);
        }

        return bNewer;
    }

    /**
     * Any exception is logged and yields 0, which lets any positive server timestamp count as
     * newer.
     */
    private static long GetLocalTime (String strPath, String strSettingName)
    {
        long returnTime = 0;

        try {

            Context context = SynapseSDK.AppContext;
            String strTimePreference = strPath + strSettingName + ".TIME";
            SharedPreferences prefs = context.getSharedPreferences(Authentication.getIntance().GetCurrentUser().GetUsername(), Context.MODE_PRIVATE);
            returnTime = prefs.getLong(strTimePreference, 0);

        }
        catch (Exception ex) {
            Logger.e(TAG, "IsSameTime Failed", ex);
        }

        return returnTime;
    }
}
