/*
 * Confirms an account merge job for a user identified by id and social access token. The job id
 * goes into the merge/account section of a COP XML body, which Execute sends to the account merge
 * endpoint. The reply is parsed into an AccountMergeResponse, whose success flag Execute returns
 * and which GetResponse exposes.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

public class VerifyMergeRequest extends CopRequest
{
	private String m_url;
	private AccountMergeResponse m_response;

	public VerifyMergeRequest(String uuid, String socialAccessToken, String linkJobId)
	{
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<COP>\n");
		requestBuilder.append("  <User>\n");
		requestBuilder.append("    <ID>").append(Sanitize(uuid)).append("</ID>\n");
		requestBuilder.append("    <Token>").append(Sanitize(socialAccessToken));
		requestBuilder.append("</Token>\n");
		requestBuilder.append("  </User>\n");
		requestBuilder.append("  <merge>\n");
		requestBuilder.append("  <account>\n");
		// The link job id is passed through Sanitize before it is placed in the body.
		requestBuilder.append("    <job-id>").append(Sanitize(linkJobId));
		requestBuilder.append("</job-id>\n");
		requestBuilder.append("  </account>\n");
		requestBuilder.append("  </merge>\n");
		requestBuilder.append("  <ServiceCode>")
				.append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		requestBuilder.append("</COP>\n");
		m_request = requestBuilder.toString();
		m_response = new AccountMergeResponse();
		// The endpoint path is fixed here, and GetUrl appends it to the shared base URL.
		m_url = "/5/accountmerge/get";
	}

	public boolean Execute()
	{
		boolean result = true;
		try {
			String rawResponse = ExecuteRequest();
			m_response.Parse(rawResponse);
			result = m_response.IsSucces();
		} catch (Exception ex) {
			Logger.e("TokenRequest", "Execute failed", ex);
			// Any exception from sending or parsing is logged and turns the result into false.
			result = false;
		}
		return result;
	}
	
	public AccountMergeResponse GetResponse()
	{
		return m_response;
	}
	
	protected String GetUrl()
	{
		return URL + m_url;
	}
}
