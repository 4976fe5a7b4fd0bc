package com.tallavik.android.synapsesdk.cop;

import android.net.Uri;

import com.tallavik.android.synapsesdk.Logger;

/**
 * Sends a third party login request to the server
 */
public class ThirdPartyLoginRequest extends CopRequest
{
	private LoginResponse m_response;
	private String m_url;
	private String m_rawResponse;

	/**
	 * Constructs a third party login request
	 * @param version The API version
	 * @param authCode The authorization code
	 * @param thirdPartyName The third party name
	 * @param returnToken The return token value
	 * @param app The app value
	 */
	public ThirdPartyLoginRequest(String version, String authCode, String thirdPartyName, String returnToken, String app)
	{
		// All five values go percent-encoded into the path and query. For example, version "1" and
		// authCode "abc" give /razerapi/1/thirdpartycode/abc.xml?thirdparty_name=...
		m_url = String.format("/razerapi/%s/thirdpartycode/%s.xml?thirdparty_name=%s&return_token=%s&app=%s",
				Uri.encode(version), Uri.encode(authCode), Uri.encode(thirdPartyName), Uri.encode(returnToken), Uri.encode(app));
		m_response = new LoginResponse();
	}

	/**
	 * Executes the request
	 * @return true if request is successful, otherwise false
	 */
	public boolean Execute()
	{
		boolean result;
		try {
			// This is a GET, so no m_request body is built. The raw text is kept for
			// GetRawResponse even if Parse throws.
			m_rawResponse = ExecuteGetRequest();
			m_response.Parse(m_rawResponse);
			result = m_response.IsSucces();
		} catch (Exception ex) {
			Logger.e("RegisterRequest", "Execute failed", ex);
			result = false;
		}
		return result;
	}

	/**
	 * Gets the response
	 * @return The response
	 */
	public LoginResponse GetResponse()
	{
		return m_response;
	}

	/**
	 * Gets the raw response
	 * @return The raw response
	 */
	public String GetRawResponse()
	{
		return m_rawResponse;
	}

	/**
	 * @see CopRequest#GetUrl
	 */
	@Override
	protected String GetUrl()
	{
		return URL + m_url;
	}
}
