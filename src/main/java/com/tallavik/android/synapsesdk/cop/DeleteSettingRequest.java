/*
 * Builds the XML body for deleting one setting in the constructor. Execute then POSTs it through
 * CopRequest.ExecuteRequest to URL + "/1/setting/delete" and reads the reply into a plain
 * CopResponse. Construct the request, call Execute, then read GetResponse for the status and error
 * codes.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

/**
 * Deletes one setting; the body is GetSettingRequest's.
 */
public class DeleteSettingRequest extends CopRequest
{
	private CopResponse m_response;

	public DeleteSettingRequest(IRazerUser currentUser, String path, String settingName)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		// ID and Token go in as given, while the setting name, path and project name pass through
		// Sanitize so their markup characters are escaped.
		sb.append("    <ID>").append(currentUser.GetId()).append("</ID>\n");
		sb.append("    <Token>").append(currentUser.GetToken()).append("</Token>\n");
		sb.append("  </User>\n");
		sb.append("  <Setting>\n");
		sb.append("    <Name>").append(Sanitize(settingName)).append("</Name>\n");
		sb.append("    <Path>").append(Sanitize(path)).append("</Path>\n");
		sb.append("  </Setting>\n");
		sb.append("  <Product>\n");
		sb.append("    <Name>").append(Sanitize(SynapseSDK.GetInstance().GetProjectName())).append("</Name>\n");
		sb.append("    <Version></Version>\n");
		sb.append("  </Product>\n");
		// The service code is zero-padded to four digits, e.g. 42 is sent as "0042".
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");
		m_request = sb.toString();
		m_response = new CopResponse();
	}

	public boolean Execute()
	{
		try
		{
			// Success needs Errno 0 in both Status and RequestStatus. If ExecuteRequest throws,
			// Parse is never reached and m_response keeps its earlier state.
			m_response.Parse(ExecuteRequest());
			return m_response.IsSucces();
		}
		catch (Exception e)
		{
			Logger.e("DeleteSettingRequest", "Execute failed", e);
		}
		return false;
	}

	public CopResponse GetResponse()
	{
		return m_response;
	}

	protected String GetUrl()
	{
		return URL.concat("/1/setting/delete");
	}
}
