/*
 * Reads a license-update reply the same way the post-license response does: the children of the
 * first AppList element in the DOM tree each become an App filled from AppID, LicenseCode,
 * LicenseExpire, ResultCode and ResultMsg text. Parse rebuilds the list on every call and
 * GetAppList hands out that live list. Parser errors are logged, not thrown, and leave the list
 * empty.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.App;
import com.tallavik.android.synapsesdk.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PutLicenseCodeResponse extends CopResponse {

    private static final String TAG = "GetLicenseCodeResponse";

    private List<App> appList = new ArrayList<App>();

	public List<App> GetAppList() {
		return appList;
	}

    public void Parse(String xmlData) {
        // A fresh list per call keeps results from an earlier Parse out of this one; callers
        // holding the previous list still see its entries.
        appList = new ArrayList<App>();

        // Bytes come from the platform default charset; a null xmlData fails here with
        // NullPointerException, outside the try, so the caller receives it.
        InputStream inputStream = new ByteArrayInputStream(xmlData.getBytes());
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                .newInstance();
        // do not expand entities declared in the server response
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder;
        try {
            docBuilder = docBuilderFactory.newDocumentBuilder();
            // The DOM is complete before any App is built, so a malformed reply throws here and no
            // entries are added.
            Document doc = docBuilder.parse(inputStream);
            if (doc != null) {
                if (doc.hasChildNodes()) {
                    // Matches AppList at any depth in document order; only the first match is
                    // read.
                    NodeList list = doc.getElementsByTagName("AppList");
                    if (list != null) {
                        // pick the first appList
                        Node appListNode = list.item(0);
                        if (appListNode != null) {
                            if (appListNode.hasChildNodes()) {
                                NodeList appNodeList = appListNode.getChildNodes();
                                if (appNodeList != null) {
                                    // All child nodes are visited, text included: whitespace
                                    // between App tags has no children and produces an App whose
                                    // fields stay unset.
                                    for (int loopNo = 0; loopNo < appNodeList.getLength(); loopNo++) {
                                        NodeList appChildNodList = appNodeList.item(loopNo).getChildNodes();
                                        App app = new App();
                                        if (appChildNodList != null) {
                                            for (int i = 0; i < appChildNodList.getLength(); i++) {
                                                Node node = appChildNodList.item(i);
                                                if (node != null) {
                                                    // Empty unless getTextContent returns text, which
                                                    // joins every descendant's text.
                                                    String value = "";
                                                    if (node.getTextContent() != null) {
                                                        value = node.getTextContent();
                                                    }
                                                    // Exact, case-sensitive name matches; unknown
                                                    // elements are skipped and a repeated tag replaces
                                                    // the earlier value.
                                                    if (node.getNodeName().equals("AppID")) {
                                                        app.setAppId(value);
                                                    } else if (node.getNodeName().equals("LicenseCode")) {
                                                        app.setLicenseCode(value);
                                                    } else if (node.getNodeName().equals("LicenseExpire")) {
                                                        app.setLicenseExpiry(value);
                                                    } else if (node.getNodeName().equals("ResultCode")) {
                                                        app.setResultCode(value);
                                                    } else if (node.getNodeName().equals("ResultMsg")) {
                                                        app.setResultMessage(value);
                                                    }
                                                }
                                            }
                                            // One App is appended per visited child once its
                                            // fields are read.
                                            appList.add(app);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (DOMException e1) {
            Logger.e(TAG, "Exception", e1);
        } catch (ParserConfigurationException e1) {
            Logger.e(TAG, "Exception", e1);
        } catch (SAXException e1) {
            Logger.e(TAG, "Exception", e1);
        } catch (IOException e1) {
            Logger.e(TAG, "Exception", e1);
        }
    }
}
