package com.tallavik.android.synapsesdk.cop;

import android.sax.RootElement;

/**
 * Reads the ID of the merged account from merge/account/ID.
 */
public class AccountMergeResponse extends CopResponse
{
	private String m_serverId;

	public String GetServerId()
	{
		return m_serverId;
	}

	@Override
	protected void Parse(RootElement root)
	{
		root.getChild("merge").getChild("account").getChild("ID").setEndTextElementListener(body -> m_serverId = body);
	}
}
