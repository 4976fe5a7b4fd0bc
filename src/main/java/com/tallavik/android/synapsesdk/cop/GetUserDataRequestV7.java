/*
 * Same body as the version 5 request, sent to URL + "/7/user/get" and parsed into a
 * GetUserDataResponseV7. The constructor builds the XML once. Execute posts it and returns true
 * only when Status and RequestStatus both report Errno 0.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

/**
 * Asks for the user's data through version 7; the body is GetUserProfileRequest's.
 */
public class GetUserDataRequestV7 extends CopRequest
{
    private GetUserDataResponseV7 m_response;

    public GetUserDataRequestV7(IRazerUser user)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<COP>\n");
        sb.append("  <User>\n");
        sb.append("    <ID>").append(user.GetId()).append("</ID>\n");
        sb.append("    <Token>").append(user.GetToken()).append("</Token>\n");
        sb.append("  </User>\n");
        // Padded to four digits, e.g. a service code of 12 is sent as "0012".
        sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        sb.append("</COP>\n");
        m_request = sb.toString();
        m_response = new GetUserDataResponseV7();
    }

    public boolean Execute()
    {
        try
        {
            // An exception from the POST or the parse is logged and gives false. When
            // ExecuteRequest itself throws, the response is left as it was.
            m_response.Parse(ExecuteRequest());
            return m_response.IsSucces();
        }
        catch (Exception ex)
        {
            Logger.e("GetUserDataRequestV7", "Execute failed", ex);
            return false;
        }
    }

    public GetUserDataResponseV7 GetResponse()
    {
        return m_response;
    }

    @Override
    protected String GetUrl()
    {
        return URL.concat("/7/user/get");
    }
}
