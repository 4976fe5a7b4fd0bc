/*
 * Builds the XML body of a user profile request from the user's ID and token plus the SDK service
 * code, and posts it to the "/5/user/get" path under URL. Execute sends the body through
 * ExecuteRequest, parses the reply into the UserProfileResponse made in the constructor, and
 * returns its success flag. Any exception is logged and reported as false.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

public class GetUserProfileRequest extends CopRequest
{
    private UserProfileResponse m_response;

    public GetUserProfileRequest(IRazerUser user)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<COP>\n");
        sb.append("  <User>\n");
        sb.append("    <ID>").append(user.GetId()).append("</ID>\n");
        sb.append("    <Token>").append(user.GetToken()).append("</Token>\n");
        sb.append("  </User>\n");
        // %04d pads the service code to four digits, so 42 is sent as 0042.
        sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        sb.append("</COP>\n");
        m_request = sb.toString();
        m_response = new UserProfileResponse();
    }

    public boolean Execute()
    {
        try
        {
            String responseStr = ExecuteRequest();
            m_response.Parse(responseStr);
            return m_response.IsSucces();
        }
        catch (Exception ex)
        {
            Logger.e("GetUserProfileRequest", "Execute failed", ex);
            return false;
        }
    }

    public UserProfileResponse GetResponse()
    {
        return m_response;
    }

    @Override
    protected String GetUrl()
    {
        return URL.concat("/5/user/get");
    }
}
