/*
 * Stores one named setting for the current user: the body carries the user's ID and token, the
 * setting's name, path and data, and the SDK project name, and is sent to the setting put path.
 * The reply is read with a plain CopResponse, and Execute returns its success flag or false after
 * logging any exception.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

public class PutSettingRequest extends CopRequest
{
	private CopResponse m_response;

	public PutSettingRequest(IRazerUser _currentUser, String _path, String _settingName, String _data)
	{
		// Fetched once for the project name; the service code line fetches the singleton again.
		SynapseSDK sdk = SynapseSDK.GetInstance();
		StringBuilder sb = new StringBuilder();

		sb.append("<COP>\n");

		//User
		sb.append("  <User>\n");
		sb.append("    <ID>").append(_currentUser.GetId()).append("</ID>\n");
		sb.append("    <Token>").append(_currentUser.GetToken()).append("</Token>\n");
		sb.append("  </User>\n");

		//Setting
		sb.append("  <Setting>\n");
		// Name and path pass through Sanitize; _data is inserted as given and Encoding is always
		// 1.
		sb.append("    <Name>").append(Sanitize(_settingName)).append("</Name>\n");
		sb.append("    <Path>").append(Sanitize(_path)).append("</Path>\n");
		sb.append("    <Data>").append(_data).append("</Data>\n");
		sb.append("    <Encoding>1</Encoding>\n");
		sb.append("  </Setting>\n");

		//Product
		sb.append("  <Product>\n");
		sb.append("    <Name>").append(Sanitize(sdk.GetProjectName())).append("</Name>\n");
		// Version is always sent empty.
		sb.append("    <Version></Version>\n");
		sb.append("  </Product>\n");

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
			bOk = m_response.IsSucces();
		}
		catch (Exception e)
		{
			Logger.e("PutSettingRequest", "Execute failed", e);
		}

		return bOk;
	}

	public CopResponse GetResponse()
	{
		return m_response;
	}

	protected String GetUrl()
	{
		return URL.concat("/1/setting/put");
	}
}
