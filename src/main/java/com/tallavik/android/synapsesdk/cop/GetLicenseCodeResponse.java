package com.tallavik.android.synapsesdk.cop;

/**
 * The app list of a licence reply, read like the put and post replies.
 */
public class GetLicenseCodeResponse extends PutLicenseCodeResponse
{
}
