/*
 * Asks the service to send a login verification for an email address or phone number, posting to
 * the /5/loginverification/put path. One constructor identifies the caller by user ID and token,
 * the other by a registration key. Both place the login under an element named email or phone,
 * according to the login type. Execute posts the body and reports the parsed success flag, and the
 * reply is kept for GetResponse.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.LoginType;
import com.tallavik.android.synapsesdk.SynapseSDK;

public class RequestVerificationRequest extends CopRequest {

    private CopResponse m_response;

    public RequestVerificationRequest(IRazerUser user, String login, LoginType loginType) {
        // Only Email and Phone are accepted. Any other type, including null, throws
        // IllegalArgumentException before any XML is built.
        String key;
        if (loginType == LoginType.Email) {
            key = "email";
        } else if (loginType == LoginType.Phone) {
            key = "phone";
        } else {
            throw new IllegalArgumentException("Invalid login type");
        }

        StringBuilder xml = new StringBuilder();

        xml.append("<COP>\n");
        xml.append("  <User>\n");
        xml.append("    ").append(BuildTag("ID", user.GetId()));
        xml.append("    ").append(BuildTag("Token", user.GetToken()));
        xml.append("    ").append(BuildTag(key, login));
        xml.append("  </User>\n");
        xml.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");

        xml.append("</COP>\n");

        m_request = xml.toString();

        m_response = new CopResponse();
    }

    /**
     * Used before an account has a token: the registration key takes the place of the ID and token
     * pair.
     */
    public RequestVerificationRequest(String registrationKey, String login, LoginType loginType) {

        String key;

        if (loginType == LoginType.Email) {
            key = "email";
        } else if (loginType == LoginType.Phone) {
            key = "phone";
        } else {
            throw new IllegalArgumentException("Invalid login type");
        }

        StringBuilder xml = new StringBuilder();

        xml.append("<COP>\n");
        xml.append("  <User>\n");
        xml.append("    ").append(BuildTag("registration-key", registrationKey));
        xml.append("    ").append(BuildTag(key, login));
        xml.append("  </User>\n");
        xml.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");

        xml.append("</COP>\n");

        m_request = xml.toString();

        m_response = new CopResponse();
    }

    /**
     * Any exception from sending or parsing is logged and reported as false.
     */
    public boolean Execute() {
        try {
            String responseStr = ExecuteRequest();
            m_response.Parse(responseStr);

            return m_response.IsSucces();
        } catch (Exception e) {
            Logger.e("RequestVerificationRequest", "Execute failed", e);
        }

        return false;
    }

    public CopResponse GetResponse() {
        return m_response;
    }

    @Override
    protected String GetUrl() {
        return URL.concat("/5/loginverification/put");
    }
}
