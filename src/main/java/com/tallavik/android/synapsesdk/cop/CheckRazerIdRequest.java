/*
 * Checks a user ID against the version 5 razer-id endpoint through one shared instance. Each call
 * rebuilds the body, sends it and answers with the reply's success flag.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;

/**
 * Asks whether a user ID is still free. The server answers success when it is.
 */
public class CheckRazerIdRequest extends CopRequest
{
	private static CheckRazerIdRequest instance;

	public static synchronized CheckRazerIdRequest getInstance()
	{
		if (instance == null)
			instance = new CheckRazerIdRequest();
		return instance;
	}

	/**
	 * Synchronized because the body goes into the inherited m_request field of the single shared
	 * instance, so concurrent calls take turns.
	 */
	public synchronized boolean CheckRazerId(String razerId)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");
		sb.append("  <User>\n");
		sb.append("    ").append(BuildTag("razer-id", razerId));
		sb.append("  </User>\n");
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		sb.append("</COP>\n");
		m_request = sb.toString();

		// A fresh response for each call. After a failed send it stays unparsed, and the result is
		// whatever IsSucces reports for it.
		CopResponse response = new CopResponse();
		try
		{
			response.Parse(ExecuteRequest());
		}
		catch (Exception e)
		{
			Logger.e("CheckRazerIdRequest", "Execute failed", e);
		}
		return response.IsSucces();
	}

	protected String GetUrl()
	{
		return URL.concat("/5/razerid/get");
	}
}
