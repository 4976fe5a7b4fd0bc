/*
 * Maps a login reply onto three strings by attaching SAX end-text listeners to the
 * registration-key, ID and Token children of the root's User element. The fields stay null until a
 * parse run through this root reaches those elements, and each getter then returns the last text
 * seen for its element.
 */
package com.tallavik.android.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

public class LoginResponse extends CopResponse
{
	private String m_serverId;
	private String m_token;
	private String m_registrationKey;

	public String GetServerId()
	{
		return m_serverId;
	}

	public String GetToken()
	{
		return m_token;
	}

	public String GetRegistrationKey()
	{
		return m_registrationKey;
	}

	@Override
	protected void Parse(RootElement _root)
	{
		Element user = _root.getChild("User");
		user.getChild("registration-key").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String sBody)
			{
				m_registrationKey = sBody;
			}
		});
		user.getChild("ID").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String sBody)
			{
				m_serverId = sBody;
			}
		});
		user.getChild("Token").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String sBody)
			{
				m_token = sBody;
			}
		});
	}
}
