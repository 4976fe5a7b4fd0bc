package com.tallavik.android.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import com.tallavik.android.synapsesdk.Setting;

import java.util.ArrayList;
import java.util.List;

public class SettingListResponse extends CopResponse
{
	private List<Setting> m_settings;
	
	public SettingListResponse()
	{
	}
	
	public List<Setting> GetSettings()
	{
		return m_settings;
	}
	
	@Override
	protected void Parse(RootElement responseRoot)
	{
		m_settings = new ArrayList<Setting>();
		Element settingsElement = responseRoot.getChild("SettingsList");
		Element settingElement = settingsElement.getChild("Setting");

		// A single Setting acts as a scratch buffer. The child listeners fill it, and the end of
		// each Setting element stores a copy and clears the buffer to Setting's defaults. Adding
		// current itself would leave every entry as the same object.
		final Setting current = new Setting();
		settingElement.setEndElementListener(new EndElementListener() {
			public void end() {
				m_settings.add(new Setting(current));
				current.Name = "";
				current.Path = "";
				current.Timestamp = 0;
				current.DataUrl = "";
			}
		});

		// A Setting missing a child keeps that field's default, not the previous entry's value.
		Element nameElement = settingElement.getChild("Name");
		nameElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current.Name = body;
			}
		});

		Element pathElement = settingElement.getChild("Path");
		pathElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current.Path = body;
			}
		});

		Element dataElement = settingElement.getChild("Data");
		dataElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current.DataUrl = body;
			}
		});

		Element timestampElement = settingElement.getChild("UpdateTimestamp");
		timestampElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// An unparsable timestamp is printed and skipped, and Timestamp stays 0.
				try {
					current.Timestamp = Long.parseLong(body);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
}
