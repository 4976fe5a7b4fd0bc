/*
 * Posts a password change to the version 1 password endpoint. The constructor builds the whole XML
 * body once, Execute sends it and parses the reply into a plain CopResponse, and GetResponse
 * exposes that reply for status details.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

/**
 * Changes the password of a logged-in user. The new password is sent twice, as Password1 and
 * Password2 like the version 1 registration; the server checks the current one.
 */
public class ChangePasswordRequest extends CopRequest
{
	/**
	 * Created in the constructor, so GetResponse never returns null, even before Execute.
	 */
	private CopResponse m_response;

	public ChangePasswordRequest(String uuid, String token, String oldPassword, String newPassword1, String newPassword2)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		sb.append("    ").append(BuildTag("ID", uuid));
		sb.append("    ").append(BuildTag("Token", token));
		sb.append("    ").append(BuildTag("Password", oldPassword));
		sb.append("    ").append(BuildTag("Password1", newPassword1));
		sb.append("    ").append(BuildTag("Password2", newPassword2));
		sb.append("  </User>\n");
		// %04d zero-pads the service code to at least four digits, so 42 becomes 0042.
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");
		m_request = sb.toString();
		m_response = new CopResponse();
	}

	public boolean Execute()
	{
		try
		{
			// Any exception from sending or parsing is logged and reported as false, and the
			// response may then be only partly filled.
			m_response.Parse(ExecuteRequest());
			return m_response.IsSucces();
		}
		catch (Exception e)
		{
			Logger.e("ChangePasswordRequest", "Execute failed", e);
		}
		return false;
	}

	public CopResponse GetResponse()
	{
		return m_response;
	}

	protected String GetUrl()
	{
		return URL.concat("/1/password/post");
	}
}
