/*
 * Builds a license request carrying the user's credentials and one App entry, posts it to the
 * license post path, and parses the reply into per-app results with PostLicenseCodeResponse.
 * Execute returns the response's success flag, or false after logging any exception.
 */
package com.tallavik.android.synapsesdk.cop;

import android.text.TextUtils;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

public class PostLicenseCodeRequest extends CopRequest
{
	PostLicenseCodeResponse m_response;

	/**
	 * Locale, productCode, edition and layout are optional: TextUtils.isEmpty is true for null or
	 * an empty string, and then the tag is left out entirely. AppID and SerialNumber are always
	 * written, so a null value there becomes the text null.
	 */
	public PostLicenseCodeRequest(IRazerUser current, String appId, String locale, String serialNumber, String productCode, String edition, String layout, boolean bValidate)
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
		if (!TextUtils.isEmpty(locale)) sb.append("    \t<Language>").append(locale).append("</Language>\n");
		sb.append("    \t<SerialNumber>").append(serialNumber).append("</SerialNumber>\n");
		if (!TextUtils.isEmpty(productCode)) sb.append("    \t<ProdCode>").append(productCode).append("</ProdCode>\n");
		if (!TextUtils.isEmpty(edition)) sb.append("    \t<Edition>").append(edition).append("</Edition>\n");
		if (!TextUtils.isEmpty(layout)) sb.append("    \t<Layout>").append(layout).append("</Layout>\n");
		// The flag is sent as 1 or 0 rather than true or false.
		sb.append("    \t<Validation>").append(bValidate ? 1 : 0).append("</Validation>\n");
		sb.append("  \t</App>\n");
        sb.append("  </AppList>\n");

		//Add Service code
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");

		sb.append("</COP>\n");

		m_request = sb.toString();
		m_response = new PostLicenseCodeResponse();
	}

	public boolean Execute()
	{
		boolean bOk = false;

		try
		{
			String xmlResponse = ExecuteRequest();
			m_response.Parse(xmlResponse);
			// Per-app outcomes are read afterwards through GetResponse().GetAppList().
			bOk = m_response.IsSucces();
		}
		catch (Exception e)
		{
			Logger.e("GetUserDataRequest", "Execute failed", e);
		}

		return bOk;
	}

	public PostLicenseCodeResponse GetResponse()
	{
		return m_response;
	}

	protected String GetUrl()
	{
		return URL.concat("/1/license/post");
	}
}
