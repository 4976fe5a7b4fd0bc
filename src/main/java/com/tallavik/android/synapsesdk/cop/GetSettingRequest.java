/*
 * Builds a setting-read XML body from the user, setting name and path, project name and service
 * code. Execute POSTs it to URL + "/1/setting/get" and parses the reply into a GetSettingResponse.
 * That response holds only the address and update time of the value; its GetData fetches the
 * stored bytes with a separate GET.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

/**
 * Reads one setting. The body is PutSettingRequest's without Data and Encoding.
 */
public class GetSettingRequest extends CopRequest
{
	private GetSettingResponse m_response;

	public GetSettingRequest(IRazerUser currentUser, String path, String settingName)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		sb.append("    <ID>").append(currentUser.GetId()).append("</ID>\n");
		sb.append("    <Token>").append(currentUser.GetToken()).append("</Token>\n");
		sb.append("  </User>\n");
		sb.append("  <Setting>\n");
		// Name and path are escaped by Sanitize, e.g. a path "a&b" is sent as "a&amp;b".
		sb.append("    <Name>").append(Sanitize(settingName)).append("</Name>\n");
		sb.append("    <Path>").append(Sanitize(path)).append("</Path>\n");
		sb.append("  </Setting>\n");
		sb.append("  <Product>\n");
		sb.append("    <Name>").append(Sanitize(SynapseSDK.GetInstance().GetProjectName())).append("</Name>\n");
		// The product version element is always sent empty.
		sb.append("    <Version></Version>\n");
		sb.append("  </Product>\n");
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");
		m_request = sb.toString();
		m_response = new GetSettingResponse();
	}

	public boolean Execute()
	{
		try
		{
			// IsSucces needs Errno 0 in both Status and RequestStatus; any exception is logged and
			// Execute returns false.
			m_response.Parse(ExecuteRequest());
			return m_response.IsSucces();
		}
		catch (Exception e)
		{
			Logger.e("GetSettingRequest", "Execute failed", e);
		}
		return false;
	}

	public GetSettingResponse GetResponse()
	{
		return m_response;
	}

	protected String GetUrl()
	{
		return URL.concat("/1/setting/get");
	}
}
