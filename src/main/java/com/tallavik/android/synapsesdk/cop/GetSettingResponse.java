package com.tallavik.android.synapsesdk.cop;

import android.sax.Element;
import android.sax.RootElement;

import com.tallavik.android.synapsesdk.HttpUtility;

/**
 * One setting as SettingListResponse reads it: Data is the address of the stored (Base64) value.
 */
public class GetSettingResponse extends CopResponse
{
	private String m_dataUrl;
	private long m_timestamp;

	public long GetTimestamp()
	{
		return m_timestamp;
	}

	/**
	 * Fetches the stored value, still Base64 text as Storage keeps it; null when the fetch fails.
	 */
	public byte[] GetData()
	{
		return HttpUtility.getInstance().HttpGetBytes(m_dataUrl);
	}

	@Override
	protected void Parse(RootElement root)
	{
		Element setting = root.getChild("Setting");
		setting.getChild("Data").setEndTextElementListener(body -> m_dataUrl = body);
		setting.getChild("UpdateTimestamp").setEndTextElementListener(body -> m_timestamp = Long.parseLong(body.trim()));
	}
}
