/*
 * Looks up accounts by external social-network IDs, posting to the /1/search/get path. The
 * constructor writes the user's ID and token, then one empty element per vendor ID inside
 * externalids. Each element is named by the provider tag and carries the ID as a key attribute.
 * The same tag is passed to the SearchGetResponse constructor. Execute sends the body and returns
 * the parsed success flag, logging any exception and returning false.
 */
package com.tallavik.android.synapsesdk.cop;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SocialProvider;
import com.tallavik.android.synapsesdk.SynapseSDK;

import java.util.List;

public class SearchGetRequest extends CopRequest {

    private SearchGetResponse m_response;

    public SearchGetRequest(IRazerUser user, SocialProvider socialProvider, List<String> vendorIds) {

        StringBuilder xml = new StringBuilder();

        xml.append("<COP>\n");
        xml.append("  <User>\n");
        xml.append("    <ID>").append(user.GetId()).append("</ID>\n");
        xml.append("    <Token>").append(user.GetToken()).append("</Token>\n");
        xml.append("  </User>\n");
        xml.append("  <externalids>\n");
        // An empty list gives an empty externalids element. Two Facebook IDs, for example, produce
        // two fb elements, each with its own key attribute.
        for (String vendorId : vendorIds) {

            xml.append("    <").append(GetTag(socialProvider)).append(" key=\"").append(Sanitize(vendorId)).append("\" />\n");
        }
        xml.append("  </externalids>\n");
        xml.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        xml.append("</COP>\n");

        m_request = xml.toString();

        m_response = new SearchGetResponse(GetTag(socialProvider));
    }

    public boolean Execute() {
        try {
            String responseStr = ExecuteRequest();
            m_response.Parse(responseStr);

            return m_response.IsSucces();
        } catch (Exception e) {
            Logger.e("SearchGetRequest", "Execute failed", e);
        }

        return false;
    }

    public SearchGetResponse GetResponse() {
        return m_response;
    }

    @Override
    protected String GetUrl() {
        return URL.concat("/1/search/get");
    }

    /**
     * FACEBOOK maps to fb and SKYPE to skype, and any other provider gets Unknown. A null provider
     * throws NullPointerException at the switch.
     */
    private String GetTag(SocialProvider provider) {
        String result = "Unknown";
        switch (provider) {
            case FACEBOOK:
                result = "fb";
                break;
            case SKYPE:
                result = "skype";
                break;
        }

        return result;
    }
}
