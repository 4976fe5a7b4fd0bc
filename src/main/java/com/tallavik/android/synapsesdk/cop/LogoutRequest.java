/*
 * Builds a logout body from the user's ID and token plus the SDK service code zero-padded to four
 * digits (7 becomes 0007), sends it through the inherited ExecuteRequest, and reads the reply with
 * a plain CopResponse.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

public class LogoutRequest extends CopRequest
{
	CopResponse m_response;

	public LogoutRequest(IRazerUser current)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");

		sb.append("  <User>\n");
		sb.append("    <ID>").append(current.GetId()).append("</ID>\n");
		sb.append("    <Token>").append(current.GetToken()).append("</Token>\n");
		sb.append("  </User>\n");

		//Add Service code
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");

		sb.append("</COP>\n");

		m_request = sb.toString();
		m_response = new CopResponse();
	}

	public boolean Execute()
	{
		boolean bOk = false;

		try
		{
			String xmlResponse = ExecuteRequest();
			m_response.Parse(xmlResponse);
			// Stays false when the reply parsed but reports failure, and also when an exception is
			// caught below and logged.
			bOk = m_response.IsSucces();
		}
		catch (Exception e)
		{
			Logger.e("LogoutRequest", "Execute failed", e);
		}

		return bOk;
	}

	public CopResponse GetResponse()
	{
		return m_response;
	}

	protected String GetUrl()
	{
		// Endpoint path appended to the inherited base URL.
		return URL.concat("/7/login/delete");
	}
}
