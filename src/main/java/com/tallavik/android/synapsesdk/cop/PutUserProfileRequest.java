/*
 * Sends a version 1 profile update, built from a list of name/value items, to the /1/user/post
 * path. The constructor writes the user's ID and token, then one element per profile item named
 * after the item itself, then an optional Base64 PNG avatar and the four-digit service code. Items
 * whose names are on a fixed list of account and contact fields are dropped as each element is
 * built. Execute posts the body and parses the reply into the CopResponse read back through
 * GetResponse.
 */
package com.tallavik.android.synapsesdk.cop;

import android.graphics.Bitmap;
import android.util.Base64;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;
import com.tallavik.android.synapsesdk.UserProfile;
import com.tallavik.android.synapsesdk.UserProfileItem;

import java.io.ByteArrayOutputStream;

public class PutUserProfileRequest extends CopRequest {

    private CopResponse m_response;

    public PutUserProfileRequest(IRazerUser user, UserProfile profile) {
        StringBuilder xml = new StringBuilder();
        xml.append("<COP>\n");
        xml.append("  <User>\n");
        xml.append("    <ID>").append(user.GetId()).append("</ID>\n");
        xml.append("    <Token>").append(user.GetToken()).append("</Token>\n");

        // Items are written in list order. An empty list yields a User element holding only the
        // ID, the token and any avatar.
        int size = profile.GetProfileItems().size();
        for (int i = 0; i < size; i++) {
            xml.append(BuildProfileString(profile.GetProfileItems().get(i)));
        }

        xml.append(BuildAvatarString(profile.GetAvatar()));

        xml.append("  </User>\n");

        xml.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");

        xml.append("</COP>\n");

        m_request = xml.toString();

        m_response = new CopResponse();
    }

    public boolean Execute() {
        try {
            String responseStr = ExecuteRequest();
            m_response.Parse(responseStr);

            return m_response.IsSucces();
        } catch (Exception e) {
            Logger.e("PutUserProfileRequest", "Execute failed", e);
        }

        return false;
    }

    public CopResponse GetResponse() {
        return m_response;
    }

    @Override
    protected String GetUrl() {
        return URL.concat("/1/user/post");
    }

    private String BuildProfileString(UserProfileItem profileItem) {

        // Items that must never be sent with a profile update
        String[] blackList = {
                "contactemail",
                "id",
                "loginid",
                "password",
                "phone",
                "phonetype",
                "securityanswer",
                "securityquestion",
                "zipcode"
        };

        // Names are compared without regard to case, so an item called Password or ZIPCODE is
        // skipped as well.
        for (String item : blackList) {
            if (profileItem.Name.equalsIgnoreCase(item)) {
                return "";
            }
        }

        StringBuilder sb = new StringBuilder();
        // The item's Name becomes the element name and is appended as is; only the Value goes
        // through Sanitize.
        sb.append("    <").append(profileItem.Name);

        // The access attribute is left out for UNDEFINED. For example, a Nickname item with
        // FRIENDS access yields a Nickname element carrying access="friends" around its sanitized
        // value.
        if (profileItem.Access != UserProfileItem.AccessType.UNDEFINED) {
            sb.append(" access=\"").append(GetAccessTypeAsString(profileItem.Access)).append("\"");
        }

        sb.append(">").append(Sanitize(profileItem.Value)).append("</").append(profileItem.Name).append(">\n");

        return sb.toString();
    }

    /**
     * Maps each access level to its lowercase wire value. Any level not listed, such as UNDEFINED,
     * falls back to private.
     */
    private String GetAccessTypeAsString(UserProfileItem.AccessType access) {
        String result = "private";
        switch (access) {
            case PUBLIC:
                result = "public";
                break;
            case PRIVATE:
                result = "private";
                break;
            case FRIENDS:
                result = "friends";
                break;
        }
        return result;
    }


    /**
     * A null bitmap adds nothing. Otherwise the image is PNG-encoded, Base64-encoded with line
     * wrapping and placed inside an Avatar element.
     */
    private String BuildAvatarString(Bitmap avatar) {
        if (avatar == null) {
            return "";
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();

        String avatarData = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        StringBuilder sb = new StringBuilder();
        sb.append("    <Avatar>").append(avatarData).append("</Avatar>\n");
        return sb.toString();
    }
}
