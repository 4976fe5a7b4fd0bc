/*
 * Builds an XML body naming the user and one AppID, POSTs it on Execute to URL + "/1/license/get",
 * and parses the reply into a GetLicenseCodeResponse. That response reads the app list the way
 * PutLicenseCodeResponse does. Call Execute before reading GetResponse.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

/**
 * Asks for the licences of one app; the body is PutLicenseCodeRequest's without a LicenseCode.
 */
public class GetLicenseCodeRequest extends CopRequest
{
	/**
	 * Created once per request; each Parse resets its Status and RequestStatus before reading.
	 */
	GetLicenseCodeResponse m_response;

	public GetLicenseCodeRequest(IRazerUser current, String appId)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		sb.append("    <ID>").append(current.GetId()).append("</ID>\n");
		sb.append("    <Token>").append(current.GetToken()).append("</Token>\n");
		sb.append("  </User>\n");
		sb.append("  <AppList>\n");
		sb.append("  \t<App>\n");
		sb.append("    \t<AppID>").append(appId).append("</AppID>\n");
		sb.append("  \t</App>\n");
		sb.append("  </AppList>\n");
		// Zero-padded to four digits, e.g. a service code of 7 becomes "0007".
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");
		m_request = sb.toString();
		m_response = new GetLicenseCodeResponse();
	}

	public boolean Execute()
	{
		// Stays false when ExecuteRequest or Parse throws, because the exception is only logged.
		boolean bOk = false;
		try
		{
			m_response.Parse(ExecuteRequest());
			bOk = m_response.IsSucces();
		}
		catch (Exception e)
		{
			Logger.e("GetLicenseCodeRequest", "Execute failed", e);
		}
		return bOk;
	}

	public GetLicenseCodeResponse GetResponse()
	{
		return m_response;
	}

	protected String GetUrl()
	{
		return URL.concat("/1/license/get");
	}
}
