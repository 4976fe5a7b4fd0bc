package com.tallavik.android.synapsesdk.cop;

import android.sax.Element;
import android.sax.RootElement;

import com.tallavik.android.synapsesdk.CopException;
import com.tallavik.android.synapsesdk.Logger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The reply to a COP request: the common Status and RequestStatus blocks, then whatever a subclass
 * reads in its Parse(RootElement) or ParseXml(String) hook.
 */
public class CopResponse
{
	public static class Status
	{
		public int Errno = -1;
		public String Message;
	}

	public static class RequestStatus extends Status
	{
		public List<Integer> ErrorCodes = new ArrayList<Integer>();
		public String Server;
		public long Timestamp;
	}

	private Status m_status = new Status();
	private RequestStatus m_requestStatus = new RequestStatus();

	/**
	 * Feeds the android.sax listeners from the JDK's namespace-aware SAX parser. A reply that
	 * cannot be parsed is logged and leaves the response unsuccessful.
	 */
	public void Parse(String xml)
	{
		m_status = new Status();
		m_requestStatus = new RequestStatus();

		RootElement root = new RootElement("COP");
		Element status = root.getChild("Status");
		status.getChild("Errno").setEndTextElementListener(body -> m_status.Errno = Integer.parseInt(body.trim()));
		status.getChild("Message").setEndTextElementListener(body -> m_status.Message = body);
		Element requestStatus = root.getChild("RequestStatus");
		requestStatus.getChild("Errno").setEndTextElementListener(body -> m_requestStatus.Errno = Integer.parseInt(body.trim()));
		requestStatus.getChild("Message").setEndTextElementListener(body -> m_requestStatus.Message = body);
		requestStatus.getChild("ErrorList").getChild("Error").getChild("ErrorCode")
				.setEndTextElementListener(body -> m_requestStatus.ErrorCodes.add(Integer.parseInt(body.trim())));
		requestStatus.getChild("Server").setEndTextElementListener(body -> m_requestStatus.Server = body);
		requestStatus.getChild("Timestamp").setEndTextElementListener(body -> m_requestStatus.Timestamp = Long.parseLong(body.trim()));
		Parse(root);

		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(root.getContentHandler());
			reader.parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception ex)
		{
			Logger.e("CopResponse", "Failed to parse response", ex);
			m_status.Errno = -1;
		}

		ParseXml(xml);
	}

	/**
	 * Hook for listeners on the subclass's own elements, registered before the document is read.
	 */
	protected void Parse(RootElement root)
	{
	}

	/**
	 * Hook for a subclass that reads the whole reply itself.
	 */
	protected void ParseXml(String xml)
	{
	}

	public boolean IsSucces()
	{
		return m_status.Errno == 0 && m_requestStatus.Errno == 0;
	}

	/**
	 * False only when the server reports INVALID_TOKEN: the session must be renewed.
	 */
	public boolean IsTokenValid()
	{
		return !m_requestStatus.ErrorCodes.contains(CopException.CopError.INVALID_TOKEN.GetErrorCode());
	}

	/**
	 * The first error code, or 0 when the reply lists none.
	 */
	public int GetFirstError()
	{
		return m_requestStatus.ErrorCodes.isEmpty() ? 0 : m_requestStatus.ErrorCodes.get(0);
	}

	public Status GetStatus()
	{
		return m_status;
	}

	public RequestStatus GetRequestStatus()
	{
		return m_requestStatus;
	}
}
