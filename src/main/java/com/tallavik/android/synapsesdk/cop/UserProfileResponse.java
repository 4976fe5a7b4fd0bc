/*
 * Parses a COP user profile reply with a DOM parser instead of the base class handling. It reads
 * the first User element and turns each child element other than ID into a UserProfileItem holding
 * the element name, its text and an optional access attribute. Any parse failure is logged and
 * leaves the existing profile unchanged, so GetUserProfile returns null if no parse has ever
 * succeeded.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.UserProfile;
import com.tallavik.android.synapsesdk.UserProfileItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Retrieves the user's profile
 */
public class UserProfileResponse extends CopResponse
{
	private UserProfile m_userProfile;
	
	/**
	 * Package-private, so only classes in this package create these responses.
	 */
	UserProfileResponse()
	{
	}
	
	/**
	 * Gets the user's profile
	 * @return The user's profile
	 */
	public UserProfile GetUserProfile()
	{
		return m_userProfile;
	}
	
	@Override
	protected void ParseXml(String rawResponse)
	{
		try {
			List<UserProfileItem> profileItems = new ArrayList<UserProfileItem>();

			// getBytes uses the platform default charset to turn the reply into the parser's
			// input.
			InputStream in = new ByteArrayInputStream(rawResponse.getBytes());

			// Using factory get an instance of document builder
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Rejecting DOCTYPE declarations blocks external entity expansion. Parsers without
				// this feature throw, the exception is ignored, and parsing goes on with entity
				// expansion turned off below.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException pce) {
				// feature not supported by every parser
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(in);

			NodeList nl = dom.getElementsByTagName("User");
			// With no User element, item(0) is null and the next line throws, which the outer
			// catch logs.
			Node user = nl.item(0);
			NodeList propList = user.getChildNodes();
			
			// Getting User properties: child elements only, not the whitespace text between them
			for (int i = 0; i < propList.getLength(); i++) {
				Node prop = propList.item(i);
				String nodeName = prop.getNodeName();
				// For <User><ID>1</ID><Nick access="public">Bo</Nick></User>, only Nick is kept,
				// giving the item (Nick, Bo, public). The ID comparison ignores case.
				if (prop.getNodeType() == Node.ELEMENT_NODE && !nodeName.equalsIgnoreCase("ID")) {
					String value = "";
					// getTextContent joins the text of all descendants, so a nested child's text
					// is flattened into one value.
					if (prop.getTextContent() != null)
						value = prop.getTextContent();
					
					String access = null;
					if (prop.hasAttributes()) {
						// access stays null when the element has no access attribute.
						Node att = prop.getAttributes().getNamedItem("access");
						if (att != null)
							access = att.getNodeValue();
					}
					
					profileItems.add(new UserProfileItem(nodeName, value, access));
				}
			}
			
			m_userProfile = new UserProfile(profileItems);

		} catch (Exception ex) {
			Logger.e("UserProfileResponse", "Failed to parse response", ex);
		}
	}
}
