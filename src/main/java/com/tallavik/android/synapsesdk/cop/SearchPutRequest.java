/*
 * Builds a COP XML body that stores one external id for the current user under a provider tag,
 * sends it to the search put endpoint and reports whether the parsed response succeeded. The
 * constructor fixes the body and an empty CopResponse. Execute fills that response, and
 * GetResponse returns it afterwards.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SocialProvider;
import com.tallavik.android.synapsesdk.SynapseSDK;

public class SearchPutRequest extends CopRequest
{
	private CopResponse m_response;
	
	public SearchPutRequest(IRazerUser currentUser, SocialProvider provider, String externalId)
	{
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<COP>\n");
		requestBuilder.append("  <User>\n");
		requestBuilder.append("    <ID>").append(currentUser.GetId()).append("</ID>\n");
		requestBuilder.append("    <Token>").append(currentUser.GetToken()).append("</Token>\n");
		requestBuilder.append("  </User>\n");
		requestBuilder.append("  <externalids>\n");
		requestBuilder.append("    <").append(GetTag(provider));
		// The external id goes in the key attribute of an empty element, for example <fb key="..."
		// /> for FACEBOOK.
		requestBuilder.append(" key=\"").append(Sanitize(externalId)).append("\" />\n");
		requestBuilder.append("  </externalids>\n");
		// %04d zero-pads the service code to four digits, so 7 is sent as 0007.
		requestBuilder.append("  <ServiceCode>")
				.append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		requestBuilder.append("</COP>\n");
		m_request = requestBuilder.toString();
		m_response = new CopResponse();
	}
	
	public boolean Execute()
	{
		boolean result = true;
		try {
			String rawResponse = ExecuteRequest();
			m_response.Parse(rawResponse);
			result = m_response.IsSucces();
		} catch (Exception ex) {
			Logger.e("SearchPutRequest", "Execute failed", ex);
			// Any exception from sending or parsing is logged and returned as false rather than
			// thrown.
			result = false;
		}
		return result;
	}
	
	public CopResponse GetResponse()
	{
		return m_response;
	}
	
	protected String GetUrl()
	{
		return URL + "/1/search/put";
	}
	
	private String GetTag(SocialProvider provider)
	{
		// Any provider other than FACEBOOK or SKYPE falls through to the tag Unknown.
		String tag = "Unknown";
		switch (provider) {
			case FACEBOOK: tag = "fb"; break;
			case SKYPE: tag = "skype"; break;
		}
		return tag;
	}
}
