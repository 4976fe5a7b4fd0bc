/*
 * Builds a recovery body asking for a reset link for the given email, sends it to the recovery
 * path, and parses the reply with a response that extracts no fields. Execute returns the
 * response's success flag, or false after logging any exception.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

public class PasswordResetRequest extends CopRequest
{

    private PasswordResetResponse m_response;
    private String m_url;
    private String m_rawResponse;

    public PasswordResetRequest(String email)
    {
	StringBuilder sb = new StringBuilder();
	sb.append("<COP>\n");

	sb.append("  <recovery>\n");
	// Both the email and the fixed method value pass through the inherited Sanitize before being
	// inserted.
	sb.append("    <email>").append(Sanitize(email)).append("</email>\n");
	sb.append("    <method>").append(Sanitize("RESET_LINK_PRIMARY")).append("</method>\n");
	sb.append("  </recovery>\n");

	// Add Service code
	sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");

	sb.append("</COP>\n");

	m_request = sb.toString();
	m_response = new PasswordResetResponse();
	m_url = "/7/recovery/get";
    }

    public boolean Execute()
    {
	boolean bOk = false;

	try
	{
	    // Trigger request
	    m_rawResponse = ExecuteRequest();

	    // Parse response
	    m_response.Parse(m_rawResponse);

	    bOk = m_response.IsSucces();
	}
	catch (Exception e)
	{
	    Logger.e("LoginRequest", "Execute failed", e);
	}

	return bOk;
    }

    public PasswordResetResponse GetResponse()
    {
	return m_response;
    }

    /**
     * Null until a request returns; if ExecuteRequest throws, the previous value is kept.
     */
    public String GetRawResponse()
    {
	return m_rawResponse;
    }

    protected String GetUrl()
    {
	return URL.concat(m_url);
    }
}
