/*
 * Singleton that runs the three license calls: GetLicense fetches, PutLicense updates and
 * PostLicense creates. Each method builds the matching request object, executes it and, on
 * success, returns the response's app list. On failure the response picks the exception. A valid
 * token means the call itself was rejected, so CopException wraps the response; an invalid token
 * throws InvalidTokenException.
 */
package com.tallavik.android.synapsesdk;

import com.tallavik.android.synapsesdk.cop.GetLicenseCodeRequest;
import com.tallavik.android.synapsesdk.cop.PostLicenseCodeRequest;
import com.tallavik.android.synapsesdk.cop.PutLicenseCodeRequest;

import java.util.List;

public class LicenseProcessor {

    private static LicenseProcessor instance;

    private LicenseProcessor() {
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized LicenseProcessor getInstance() {
        if(instance == null) {
            instance = new LicenseProcessor();
        }
        return instance;
    }

    /**
     * A failed Execute always ends in one of the two exceptions and never in a return.
     */
    public List<App> GetLicense(IRazerUser user, String appId)
            throws CopException, InvalidTokenException, NotLoggedInException
    {
        GetLicenseCodeRequest request = new GetLicenseCodeRequest(user, appId);
        if (request.Execute())
        {
            return request.GetResponse().GetAppList();
        }

        if (request.GetResponse().IsTokenValid())
        {
            throw new CopException(request.GetResponse());
        }
        else
        {
            throw new InvalidTokenException();
        }
    }

    /**
     * Same success and failure handling as GetLicense, with licenseCode passed to the request.
     */
    public List<App> PutLicense(IRazerUser user, String appId,
                                String licenseCode) throws CopException, InvalidTokenException,
            NotLoggedInException {
        PutLicenseCodeRequest request = new PutLicenseCodeRequest(user,
                appId, licenseCode);
        if (request.Execute()) {
            return request.GetResponse().GetAppList();
        }

        if (request.GetResponse().IsTokenValid()) {
            throw new CopException(request.GetResponse());
        } else {
            throw new InvalidTokenException();
        }
    }

    /**
     * Same handling again; all eight arguments are passed straight to the request.
     */
    public List<App> PostLicense(IRazerUser user, String appId,
                                 String language, String serialNumber, String productCode,
                                 String edition, String layout,
                                 boolean validation) throws CopException, InvalidTokenException, NotLoggedInException {
        PostLicenseCodeRequest request = new PostLicenseCodeRequest(user,
                appId, language, serialNumber, productCode, edition, layout,
                validation);
        if (request.Execute()) {
            return request.GetResponse().GetAppList();
        }

        if (request.GetResponse().IsTokenValid()) {
            throw new CopException(request.GetResponse());
        } else {
            throw new InvalidTokenException();
        }
    }
}
