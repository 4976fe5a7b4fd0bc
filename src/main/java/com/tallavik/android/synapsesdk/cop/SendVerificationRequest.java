/*
 * Builds a COP XML body with a verification key and a login id under an email or phone tag, then
 * posts it to the login verification endpoint. Execute parses the reply into a plain CopResponse
 * and returns its success flag, and GetResponse exposes that response afterwards.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.LoginType;
import com.tallavik.android.synapsesdk.SynapseSDK;

public class SendVerificationRequest extends CopRequest
{
	private CopResponse m_response;
	
	public SendVerificationRequest(String verificationKey, String login, LoginType loginType)
	{
		String tag;
		// Only Email and Phone are accepted. Any other login type throws before any XML is built.
		if (loginType == LoginType.Email) {
			tag = "email";
		} else if (loginType == LoginType.Phone) {
			tag = "phone";
		} else {
			throw new IllegalArgumentException("Invalid login type");
		}
		
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<COP>\n");
		requestBuilder.append("  <User>\n");
		// The login is sent under the email or phone tag chosen above.
		requestBuilder.append("    ").append(BuildTag("verification-key", verificationKey));
		requestBuilder.append("    ").append(BuildTag(tag, login));
		requestBuilder.append("  </User>\n");
		requestBuilder.append("  <ServiceCode>")
				.append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		requestBuilder.append("</COP>\n");
		m_request = requestBuilder.toString();
		// The response starts empty and holds data only after Execute has parsed a reply.
		m_response = new CopResponse();
	}
	
	public boolean Execute()
	{
		boolean result = true;
		try {
			String rawResponse = ExecuteRequest();
			m_response.Parse(rawResponse);
			result = m_response.IsSucces();
		} catch (Exception ex) {
			Logger.e("SendVerificationRequest", "Execute failed", ex);
			// A failure to send or parse is logged and reported as false.
			result = false;
		}
		return result;
	}
	
	public CopResponse GetResponse()
	{
		return m_response;
	}
	
	protected String GetUrl()
	{
		return URL + "/5/loginverification/post";
	}
}
