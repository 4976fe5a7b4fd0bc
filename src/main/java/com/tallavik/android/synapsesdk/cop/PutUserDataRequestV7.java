/*
 * Builds the XML body for a version 7 user-data update and posts it to the /7/user/post path. The
 * constructor writes the user's ID and token into a User element. It then writes each field of the
 * UserDataV7 that reports itself present, followed by a four-digit service code, and keeps the
 * text in the inherited m_request field. Execute sends that body, parses the reply into the
 * CopResponse made by the constructor and returns its success flag. GetResponse only holds parsed
 * data after Execute has run.
 */
package com.tallavik.android.synapsesdk.cop;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;
import com.tallavik.android.synapsesdk.UserDataV7;

import java.io.ByteArrayOutputStream;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PutUserDataRequestV7 extends CopRequest {

    /**
     * Created empty in the constructor and filled by Execute; callers read it through GetResponse.
     */
    private CopResponse m_response;



    public PutUserDataRequestV7(IRazerUser user, String oldPassword, String newPassword, UserDataV7 userData) {
        StringBuilder xml = new StringBuilder();
        xml.append("<COP>\n");
        xml.append("  <User>\n");
        xml.append("    ").append(BuildTag("ID", user.GetId()));
        xml.append("    ").append(BuildTag("Token", user.GetToken()));
        // The password pair is sent only when both values are non-empty and differ. Passing the
        // same value twice, or leaving either blank, updates the other fields without touching the
        // password.
        if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword) && !TextUtils.equals(oldPassword, newPassword)) {
            if (!TextUtils.isEmpty(newPassword))
                xml.append("    ").append(BuildTag("new-password", newPassword));
            if (!TextUtils.isEmpty(oldPassword))
                xml.append("    ").append(BuildTag("password", oldPassword));
        }

        if (userData.HasRazerId())
            xml.append("    ").append(BuildTag("razer-id", userData.GetRazerId()));
        if (userData.HasLastName())
            xml.append("    ").append(BuildTag("LastName", userData.GetLastName()));
        if (userData.HasFirstName())
            xml.append("    ").append(BuildTag("FirstName", userData.GetFirstName()));
        if (userData.HasNickname())
            xml.append("    ").append(BuildTag("Nickname", userData.GetNickname()));
        if (userData.HasCity())
            xml.append("    ").append(BuildTag("City", userData.GetCity()));
        if (userData.HasCountry())
            xml.append("    ").append(BuildTag("Country", userData.GetCountry()));
        if (userData.HasGender()) {

            xml.append("    ").append(BuildTag("Gender", userData.GetGender().name()));
        }

        // GregorianCalendar reads the date in the device's default time zone, and MONTH is
        // zero-based, hence the +1: a March birthdate gives BirthMonth 3, not 2.
        if (userData.HasBirthdate()) {
            GregorianCalendar birth = new GregorianCalendar();
            birth.setTime(userData.GetBirthdate());

            xml.append("    ").append(BuildTag("BirthYear", birth.get(GregorianCalendar.YEAR)));
            xml.append("    ").append(BuildTag("BirthMonth", birth.get(GregorianCalendar.MONTH) + 1));
            xml.append("    ").append(BuildTag("BirthDay", birth.get(GregorianCalendar.DAY_OF_MONTH)));
        }
        // The fitnessInfo block appears only if a weight, a height or either unit is present. The
        // time zone and the three 1/0 switches are written only inside it, so none of them is sent
        // when all four of those fields are absent.
        if (userData.HasWeight() || userData.HasHeight() || userData.HasWeightFitnessUnit() || userData.HasHeightFitnessUnit()) {
            xml.append("    <fitnessInfo>\n");
            if (userData.HasWeight())
                xml.append("      ").append(BuildTag("weight", userData.GetWeight()));
            if (userData.HasHeight())
                xml.append("      ").append(BuildTag("height", userData.GetHeight()));
            // Units are lowercased with Locale.US so enum names convert the same way whatever the
            // device locale.
            if (userData.HasWeightFitnessUnit())
                xml.append("      ").append(BuildTag("unit-weight", userData.GetWeightFitnessUnit().name().toLowerCase(Locale.US)));
            if (userData.HasHeightFitnessUnit())
                xml.append("      ").append(BuildTag("unit-height", userData.GetHeightFitnessUnit().name().toLowerCase(Locale.US)));
            if (userData.HasTimezone())
                xml.append("      ").append(BuildTag("time-zone", userData.GetTimezone()));
            xml.append("      ").append(BuildTag("push-notifications", userData.IsPushNotificationEnabled() ? "1" : "0"));
            xml.append("      ").append(BuildTag("automatic-time-zone", userData.IsAutoTimezoneEnabled() ? "1" : "0"));
            xml.append("      ").append(BuildTag("automatic-location", userData.IsAutoLocationEnabled() ? "1" : "0"));
            xml.append("    </fitnessInfo>\n");
        }
        if (userData.HasLanguage())
            xml.append("    ").append(BuildTag("Language", userData.GetLanguage().GetCopValue()));
        if (userData.HasLocale())
            xml.append("    ").append(BuildTag("Locale", userData.GetLocale()));
        if (userData.HasAvatar()) {
            xml.append(BuildAvatarString(userData.GetAvatar()));
        }
        if (userData.HasAboutMe()) {
            xml.append("    ").append(BuildTag("AboutMe", userData.GetAboutMe()));
        }
        xml.append("  </User>\n");

        // The service code is zero-padded to four digits, e.g. 42 becomes 0042.
        xml.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");

        xml.append("</COP>\n");

        m_request = xml.toString();

        m_response = new CopResponse();
    }

    /**
     * Returns the parsed success flag. Any exception from sending or parsing is logged and turned
     * into false, leaving m_response in whatever state parsing reached.
     */
    public boolean Execute() {
        try {
            String responseStr = ExecuteRequest();
            m_response.Parse(responseStr);

            return m_response.IsSucces();
        } catch (Exception e) {
            Logger.e("PutUserDataRequest", "Execute failed", e);
        }

        return false;
    }

    public CopResponse GetResponse() {
        return m_response;
    }

    @Override
    protected String GetUrl() {
        return URL.concat("/7/user/post");
    }

    /**
     * Returns an empty string for a null bitmap. Otherwise the image is encoded as PNG, a lossless
     * format that ignores the quality value. The bytes are then Base64-encoded with the DEFAULT
     * flag, which wraps the text across lines, and placed inside an Avatar element.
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
