package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

/**
 * Merges a second account, proven by its own ID and token, into the current user. The body is
 * VerifyMergeRequest's with the account's ID and Token in place of the job id.
 */
public class AccountMergeRequest extends CopRequest
{
	private AccountMergeResponse m_response;

	public AccountMergeRequest(String uuid, String token, String mergeUuid, String mergeToken)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		sb.append("    <ID>").append(Sanitize(uuid)).append("</ID>\n");
		sb.append("    <Token>").append(Sanitize(token)).append("</Token>\n");
		sb.append("  </User>\n");
		sb.append("  <merge>\n");
		sb.append("  <account>\n");
		sb.append("    <ID>").append(Sanitize(mergeUuid)).append("</ID>\n");
		sb.append("    <Token>").append(Sanitize(mergeToken)).append("</Token>\n");
		sb.append("  </account>\n");
		sb.append("  </merge>\n");
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");
		m_request = sb.toString();
		m_response = new AccountMergeResponse();
	}

	public boolean Execute()
	{
		try
		{
			m_response.Parse(ExecuteRequest());
			return m_response.IsSucces();
		}
		catch (Exception e)
		{
			Logger.e("AccountMergeRequest", "Execute failed", e);
		}
		return false;
	}

	public AccountMergeResponse GetResponse()
	{
		return m_response;
	}

	protected String GetUrl()
	{
		return URL.concat("/5/accountmerge/put");
	}
}
