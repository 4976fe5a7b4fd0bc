/*
 * Exchanges a user id and a social access token for a session, parsing the reply as a
 * LoginResponse. The constructor builds the COP XML body and picks the token endpoint path from
 * the API version. Execute keeps the raw reply for GetRawResponse and returns the parsed success
 * flag.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

public class SessionTokenRequest extends CopRequest
{
	private LoginResponse m_response;
	private String m_url;
	private String m_rawResponse;

	public SessionTokenRequest(String uuid, String socialAccessToken, int apiVersion)
	{
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<COP>\n");
		requestBuilder.append("  <User>\n");
		requestBuilder.append("    <ID>").append(Sanitize(uuid)).append("</ID>\n");
		requestBuilder.append("    <access-token>").append(Sanitize(socialAccessToken));
		requestBuilder.append("</access-token>\n");
		requestBuilder.append("  </User>\n");
		requestBuilder.append("  <ServiceCode>")
				.append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		requestBuilder.append("</COP>\n");
		m_request = requestBuilder.toString();
		m_response = new LoginResponse();
		// Only API_VERSION_V5 and API_VERSION_V7 set a path. For any other version m_url stays
		// null and GetUrl appends that null.
		switch (apiVersion) {
			case SynapseSDK.API_VERSION_V5:
				m_url = "/5/token/get";
				break;
			case SynapseSDK.API_VERSION_V7:
				m_url = "/7/token/get";
				break;
		}
	}

	public boolean Execute()
	{
		boolean result = true;
		try {
			// The raw text is stored before parsing, so GetRawResponse still returns it when Parse
			// throws.
			m_rawResponse = ExecuteRequest();
			m_response.Parse(m_rawResponse);
			result = m_response.IsSucces();
		} catch (Exception ex) {
			Logger.e("TokenRequest", "Execute failed", ex);
			// Any exception from sending or parsing is logged and makes Execute return false.
			result = false;
		}
		return result;
	}
	
	public LoginResponse GetResponse()
	{
		return m_response;
	}
	
	public String GetRawResponse()
	{
		return m_rawResponse;
	}
	
	protected String GetUrl()
	{
		return URL + m_url;
	}
}
