/*
 * Turns the externalids block of a COP response into a map from each item's key attribute to its
 * text. Only child elements whose name matches the provider tag given at construction are read.
 */
package com.tallavik.android.synapsesdk.cop;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.TextElementListener;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class SearchGetResponse extends CopResponse
{
	private String m_providerTag;
	private Map<String, String> m_items;
	
	public SearchGetResponse(String providerTag)
	{
		m_providerTag = providerTag;
	}
	
	public Map<String, String> GetItems()
	{
		return m_items;
	}
	
	@Override
	protected void Parse(RootElement responseRoot)
	{
		// A new map is made on every parse, so GetItems returns null until Parse has run.
		m_items = new HashMap<String, String>();
		Element externalIdsElement = responseRoot.getChild("externalids");
		Element itemElement = externalIdsElement.getChild(m_providerTag);
		itemElement.setTextElementListener(new TextElementListener() {
			String m_currentProviderId;
			
			public void start(Attributes attributes) {
				// An item with no key attribute yields null here and is skipped in end. A repeated
				// key keeps the body of the last item.
				m_currentProviderId = attributes.getValue("key");
			}
			
			public void end(String body) {
				if (m_currentProviderId != null)
					m_items.put(m_currentProviderId, body);
			}
		});
	}
}
