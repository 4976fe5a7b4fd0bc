/*
 * Asks the settings list endpoint for one setting, identified by name and path, on behalf of the
 * current user, and tags the request with the SDK's project name and service code. Execute sends
 * the body built in the constructor and parses the reply into a SettingListResponse. GetResponse
 * then returns that response.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

public class SettingListRequest extends CopRequest
{
	private SettingListResponse m_response;
	
	/**
	 * settingName is sent as the setting Name and path as its Path. The Data and product Version
	 * elements are always sent empty.
	 */
	public SettingListRequest(IRazerUser currentUser, String path, String settingName)
	{
		// The SDK instance supplies the project name for the Product element further down.
		SynapseSDK sdk = SynapseSDK.GetInstance();
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<COP>\n");
		requestBuilder.append("  <User>\n");
		// The user id and token are appended as returned by IRazerUser. The setting name, path and
		// project name are passed through Sanitize.
		requestBuilder.append("    <ID>").append(currentUser.GetId()).append("</ID>\n");
		requestBuilder.append("    <Token>").append(currentUser.GetToken()).append("</Token>\n");
		requestBuilder.append("  </User>\n");
		requestBuilder.append("  <Setting>\n");
		requestBuilder.append("    <Name>").append(Sanitize(settingName)).append("</Name>\n");
		requestBuilder.append("    <Path>").append(Sanitize(path)).append("</Path>\n");
		requestBuilder.append("    <Data></Data>\n");
		requestBuilder.append("  </Setting>\n");
		requestBuilder.append("  <Product>\n");
		requestBuilder.append("    <Name>").append(Sanitize(sdk.GetProjectName())).append("</Name>\n");
		requestBuilder.append("    <Version></Version>\n");
		requestBuilder.append("  </Product>\n");
		requestBuilder.append("  <ServiceCode>")
				.append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		requestBuilder.append("</COP>\n");
		m_request = requestBuilder.toString();
		// The response object exists from construction, but its settings are filled only when
		// Execute parses a reply.
		m_response = new SettingListResponse();
	}
	
	public boolean Execute()
	{
		boolean result = true;
		try {
			String rawResponse = ExecuteRequest();
			m_response.Parse(rawResponse);
			result = m_response.IsSucces();
		} catch (Exception ex) {
			Logger.e("SettingListRequest", "Execute failed", ex);
			// Send or parse failures are logged and reported as false.
			result = false;
		}
		return result;
	}
	
	public SettingListResponse GetResponse()
	{
		return m_response;
	}
	
	protected String GetUrl()
	{
		return URL + "/1/settingslist/get";
	}
}
