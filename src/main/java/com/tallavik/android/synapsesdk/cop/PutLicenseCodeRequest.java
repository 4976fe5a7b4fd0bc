/*
 * Builds a license-update body with the user's ID and token and one App holding the app ID and
 * license code, sends it to the license put path, and parses per-app results with
 * PutLicenseCodeResponse. Execute returns the success flag, or false after logging any exception.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

public class PutLicenseCodeRequest extends CopRequest
{
	PutLicenseCodeResponse m_response;

	public PutLicenseCodeRequest(IRazerUser current, String appId, String licenseCode)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");

        sb.append("  <User>\n");
		sb.append("    <ID>").append(current.GetId()).append("</ID>\n");
		sb.append("    <Token>").append(current.GetToken()).append("</Token>\n");
		sb.append("  </User>\n");

        sb.append("  <AppList>\n");
        sb.append("  \t<App>\n");
		// Neither value passes through Sanitize; a null argument is written as the text null.
		sb.append("    \t<AppID>").append(appId).append("</AppID>\n");
		sb.append("    \t<LicenseCode>").append(licenseCode).append("</LicenseCode>\n");
		sb.append("  \t</App>\n");
        sb.append("  </AppList>\n");

		//Add Service code
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");

		sb.append("</COP>\n");

		m_request = sb.toString();
		m_response = new PutLicenseCodeResponse();
	}

	public boolean Execute()
	{
		boolean bOk = false;

		try
		{
			String xmlResponse = ExecuteRequest();
			m_response.Parse(xmlResponse);
			// Per-app results stay readable through GetResponse even when this returns false.
			bOk = m_response.IsSucces();
		}
		catch (Exception e)
		{
			Logger.e("GetUserDataRequest", "Execute failed", e);
		}

		return bOk;
	}

	public PutLicenseCodeResponse GetResponse()
	{
		return m_response;
	}

	protected String GetUrl()
	{
		return URL.concat("/1/license/put");
	}
}
