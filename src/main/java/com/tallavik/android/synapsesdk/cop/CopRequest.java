package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.HttpUtility;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Base of the COP requests: a subclass builds its XML into m_request and names its path in
 * GetUrl. URL and USER_AGENT are shared by every request (SynapseSDK sets them).
 */
public abstract class CopRequest
{
	public static String URL = "https://cop.service.example";
	public static String USER_AGENT = null;

	protected String m_request;

	protected abstract String GetUrl();

	/**
	 * POSTs m_request to GetUrl() and returns the body (or HttpUtility's generated failure XML).
	 */
	protected String ExecuteRequest() throws IOException
	{
		return Execute(Builder().post(RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), m_request)));
	}

	protected String ExecuteGetRequest() throws IOException
	{
		return Execute(Builder().get());
	}

	private Request.Builder Builder()
	{
		Request.Builder builder = new Request.Builder().url(GetUrl());
		if (USER_AGENT != null)
			builder.header("User-Agent", USER_AGENT);
		return builder;
	}

	private static String Execute(Request.Builder builder) throws IOException
	{
		return HttpUtility.getInstance().getStringResponse(builder.build());
	}

	/**
	 * Escapes text for an XML element or a double-quoted attribute value. Null gives "".
	 */
	protected static String Sanitize(String value)
	{
		if (value == null)
			return "";
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * One element on its own line, e.g. BuildTag("email", "a&b") gives "<email>a&amp;b</email>\n".
	 * The caller adds the indent.
	 */
	protected static String BuildTag(String name, String value)
	{
		return "<" + name + ">" + Sanitize(value) + "</" + name + ">\n";
	}

	protected static String BuildTag(String name, int value)
	{
		return BuildTag(name, String.valueOf(value));
	}

	protected static String BuildTag(String name, float value)
	{
		return BuildTag(name, String.valueOf(value));
	}

	protected static String BuildTag(String name, boolean value)
	{
		return BuildTag(name, String.valueOf(value));
	}
}
