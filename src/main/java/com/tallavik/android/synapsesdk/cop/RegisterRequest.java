/*
 * Builds account-registration bodies for three versions of the user/put call, each constructor
 * choosing its own XML layout, response type and endpoint path. The two-argument form sends an
 * email and password to /7/user/put. The five-argument form sends an ID, two password fields and
 * an optional alias and nickname to /1/user/put. The SignupRequest form sends a full profile with
 * phone, an optional social-network block and fitness data to /5/user/put. Execute posts whichever
 * body was built and parses the reply; GetUrl joins the base URL with the path saved in m_url.
 */
package com.tallavik.android.synapsesdk.cop;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SignupRequest;
import com.tallavik.android.synapsesdk.SynapseSDK;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Locale;

public class RegisterRequest extends CopRequest {

    /**
     * Holds a RegisterResponse for the email and SignupRequest constructors, and a plain
     * CopResponse for the five-argument one.
     */
    private CopResponse m_response;
    /**
     * Path appended to the base URL by GetUrl; every constructor sets it.
     */
    private String m_url;

    public RegisterRequest(String id, String password) {
        StringBuilder xml = new StringBuilder();

        xml.append("<COP>\n");
        xml.append("  <User>\n");
        xml.append("    <email>").append(Sanitize(id)).append("</email>\n");
        xml.append("    <password>").append(Sanitize(password)).append("</password>\n");
        // The language is sent as en here, whatever the device locale.
        xml.append("    <Language>en</Language>\n");
        xml.append("  </User>\n");
        xml.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        xml.append("</COP>\n");

        m_request = xml.toString();

        m_response = new RegisterResponse();

        m_url =  "/7/user/put";
    }

    public RegisterRequest(String id, String alias, String nickname, String password, String password2) {
        StringBuilder xml = new StringBuilder();

        xml.append("<COP>\n");
        xml.append("  <User>\n");
        xml.append("    <ID>").append(Sanitize(id)).append("</ID>\n");
        xml.append("    <Password1>").append(Sanitize(password)).append("</Password1>\n");
        xml.append("    <Password2>").append(Sanitize(password2)).append("</Password2>\n");

        // Alias and nickname are optional: a null or empty value leaves its element out, while the
        // ID and both passwords are always written.
        if (!TextUtils.isEmpty(alias)) {
            xml.append("    <razer-id>").append(Sanitize(alias)).append("</razer-id>\n");
        }

        if (!TextUtils.isEmpty(nickname)) {
            xml.append("    <Nickname>").append(Sanitize(nickname)).append("</Nickname>\n");
        }
        xml.append("    <Language>en</Language>\n");
        xml.append("  </User>\n");
        xml.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
        xml.append("</COP>\n");

        m_request = xml.toString();

        m_response = new CopResponse();

        m_url =  "/1/user/put";
    }

    public RegisterRequest(SignupRequest request) {
        StringBuilder xml = new StringBuilder();

        xml.append("<COP>\n");
        xml.append("  <User>\n");
        if (request.UserProfile.HasRazerId()) {
            xml.append("    ").append(BuildTag("razer-id", request.UserProfile.GetRazerId()));
        }
        xml.append("    ").append(BuildTag("password", request.GetPassword()));
        xml.append("    ").append(BuildTag("email", request.GetEmail()));
        xml.append("    ").append(BuildTag("phone", request.GetPhone()));
        // The flag is inverted: asking to transfer the phone sends phone-conflict-check as false,
        // and not transferring sends true.
        xml.append("    ").append(BuildTag("phone-conflict-check", !request.GetTrasnferPhone()));

        if (request.HasSocialNetwork()) {
            // Re-indents the social-network XML to sit inside sns. Each newline gains six spaces,
            // trim strips the leading and trailing whitespace this leaves, and a final newline is
            // restored. For a body of two lines A and B ending in a newline, the result is A, a
            // newline, six spaces, B and a newline. The first line gets its indent from the append
            // below.
            String snsConfig = request.GetSocialNetwork().BuidXml();
            snsConfig = snsConfig.replaceAll("\n", "\n      ");
            snsConfig = snsConfig.trim();
            if (!snsConfig.endsWith("\n"))
                snsConfig += "\n";

            xml.append("    <sns>\n");
            xml.append("      ").append(snsConfig);
            xml.append("    </sns>\n");
        }
        if (request.UserProfile.HasLastName())
            xml.append("    ").append(BuildTag("LastName", request.UserProfile.GetLastName()));
        if (request.UserProfile.HasFirstName())
            xml.append("    ").append(BuildTag("FirstName", request.UserProfile.GetFirstName()));
        if (request.UserProfile.HasNickname())
            xml.append("    ").append(BuildTag("Nickname", request.UserProfile.GetNickname()));
        if (request.UserProfile.HasGender()) {

            xml.append("    ").append(BuildTag("Gender", request.UserProfile.GetGender().name()));
        }

        if (request.UserProfile.HasBirthdate()) {
            int year, month, day;

            // Calendar.getInstance reads the date in the default time zone. MONTH is zero-based,
            // so December, stored as 11, is sent as 12.
            Calendar cal = Calendar.getInstance();
            cal.setTime(request.UserProfile.GetBirthdate());
            day = cal.get(Calendar.DATE);
            month = cal.get(Calendar.MONTH) + 1;
            year = cal.get(Calendar.YEAR);

            xml.append("    ").append(BuildTag("BirthYear", year));
            xml.append("    ").append(BuildTag("BirthMonth", month));
            xml.append("    ").append(BuildTag("BirthDay", day));
        }

        // Written only when weight, height or the fitness unit is present, with one shared unit
        // element rather than separate weight and height units.
        if (request.UserProfile.HasWeight() || request.UserProfile.HasHeight() || request.UserProfile.HasFitnessUnit()) {
            xml.append("    <fitnessInfo>\n");
            if (request.UserProfile.HasWeight())
                xml.append("      ").append(BuildTag("weight", request.UserProfile.GetWeight()));
            if (request.UserProfile.HasHeight())
                xml.append("      ").append(BuildTag("height", request.UserProfile.GetHeight()));
            if (request.UserProfile.HasFitnessUnit())
                xml.append("      ").append(BuildTag("unit", request.UserProfile.GetFitnessUnit().name().toLowerCase(Locale.US)));
            xml.append("    </fitnessInfo>\n");
        }
        if (request.UserProfile.HasLanguage())
            xml.append("    ").append(BuildTag("Language", request.UserProfile.GetLanguage().GetCopValue()));
        if (request.UserProfile.HasLocale())
            xml.append("    ").append(BuildTag("Locale", request.UserProfile.GetLocale()));
        if (request.UserProfile.HasAvatar()) {
            xml.append(BuildAvatarString(request.UserProfile.GetAvatar()));
        }
        xml.append("  </User>\n");

        xml.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");

        xml.append("</COP>\n");

        m_request = xml.toString();

        m_response = new RegisterResponse();

        m_url = "/5/user/put";
    }

    /**
     * Parses the reply into the response object chosen by the constructor. Any exception is logged
     * and reported as false.
     */
    public boolean Execute() {
        try {
            String responseStr = ExecuteRequest();
            m_response.Parse(responseStr);

            return m_response.IsSucces();
        } catch (Exception e) {
            Logger.e("RegisterRequest", "Execute failed", e);
        }

        return false;
    }

    public CopResponse GetResponse() {
        return m_response;
    }
    /**
     * Casts to RegisterResponse, which only the email and SignupRequest constructors create. After
     * the five-argument constructor, this cast throws ClassCastException.
     */
    public RegisterResponse GetV5Response() {
        return (RegisterResponse)m_response;
    }

    @Override
    protected String GetUrl() {
        return URL.concat(m_url);
    }

    /**
     * Returns an empty string for a null bitmap. Otherwise it returns a PNG of the image,
     * Base64-encoded with line wrapping, inside an Avatar element.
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
