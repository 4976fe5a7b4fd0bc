/*
 * Builds the XML body of a login request and chooses its endpoint path. Execute sends the body,
 * keeps the raw reply text, parses that text into a LoginResponse and returns its success flag;
 * any exception is logged and reported as false. The two-argument constructor passes the name as
 * an ID element through Sanitize and targets the version 1 path. The four-argument constructor
 * sends an email or phone element plus a password through BuildTag and picks the path from the API
 * version.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.LoginType;
import com.tallavik.android.synapsesdk.SynapseSDK;

public class LoginRequest extends CopRequest
{
    private LoginResponse m_response;
    private String m_rawResponse;
    private String m_url;

    public LoginRequest(String username, String password)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<COP>\n");
        sb.append("  <User>\n");
        sb.append("    <ID>").append(Sanitize(username)).append("</ID>\n");
        sb.append("    <Password>").append(Sanitize(password)).append("</Password>\n");
        sb.append("  </User>\n");
        sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        sb.append("</COP>\n");
        m_request = sb.toString();
        m_response = new LoginResponse();
        m_url = "/1/login/get";
    }

    public LoginRequest(String loginName, String password, LoginType loginType, int version)
    {
        String elementName;
        // Only Email and Phone are accepted. Any other LoginType, including null, throws before
        // any body is built, because the element name would be unknown.
        if (loginType == LoginType.Email)
        {
            elementName = "email";
        }
        else if (loginType == LoginType.Phone)
        {
            elementName = "phone";
        }
        else
        {
            throw new IllegalArgumentException("Invalid login type");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<COP>\n");
        sb.append("  <User>\n");
        sb.append("    ").append(BuildTag(elementName, loginName));
        sb.append("    ").append(BuildTag("password", password));
        sb.append("  </User>\n");
        sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        sb.append("</COP>\n");
        m_request = sb.toString();
        m_response = new LoginResponse();
        switch(version)
        {
            case SynapseSDK.API_VERSION_V5:
                m_url = "/5/login/get";
                break;
            case SynapseSDK.API_VERSION_V7:
                m_url = "/7/login/get";
                break;
        }
    }

    public boolean Execute()
    {
        try
        {
            // The raw text is stored before parsing, so GetRawResponse still returns it when Parse
            // throws and Execute returns false. If ExecuteRequest itself throws, the field keeps
            // its earlier value, which is null on a first call.
            m_rawResponse = ExecuteRequest();
            m_response.Parse(m_rawResponse);
            return m_response.IsSucces();
        }
        catch (Exception ex)
        {
            Logger.e("LoginRequest", "Execute failed", ex);
            return false;
        }
    }

    public LoginResponse GetResponse()
    {
        return m_response;
    }

    public String GetRawResponse()
    {
        return m_rawResponse;
    }

    @Override
    protected String GetUrl()
    {
        // Joins the base URL with the path chosen by whichever constructor built this request.
        return URL.concat(m_url);
    }
}
