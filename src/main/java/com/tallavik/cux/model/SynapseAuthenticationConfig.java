package com.tallavik.cux.model;

import android.content.Context;
import android.content.res.Resources;

import com.tallavik.android.synapsesdk.AuthenticatorType;
import com.tallavik.android.synapsesdk.SynapseSDK;
import com.tallavik.cux.R;

/**
 * Builds the account SDK from the settings in resources (values/cux_config.xml): the account,
 * OAuth and feedback server addresses, the OAuth client and the service.
 */
public class SynapseAuthenticationConfig {

    private SynapseAuthenticationConfig() {
    }

    /**
     * The SDK is a process-wide singleton: only the first call configures it.
     *
     * @param legacyApi true to authenticate through the V5 API instead of V7
     */
    public static SynapseSDK createSdk(Context context, boolean legacyApi) {
        Resources res = context.getResources();
        SynapseSDK sdk = SynapseSDK.GetInstance(context,
                res.getInteger(R.integer.synapse_service_code),
                res.getString(R.string.synapse_project),
                res.getString(R.string.synapse_server_address),
                res.getString(R.string.synapse_oauth_address),
                res.getString(R.string.synapse_user_agent),
                res.getString(R.string.synapse_oauth_client_id),
                res.getStringArray(R.array.synapse_oauth_scopes),
                AuthenticatorType.COMMS,
                legacyApi ? SynapseSDK.API_VERSION_V5 : SynapseSDK.API_VERSION_V7);
        sdk.SetFeedbackAddress(res.getString(R.string.synapse_feedback_address));
        return sdk;
    }
}
