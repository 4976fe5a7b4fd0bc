/*
 * Collects and validates sign-up fields before a request is sent. Each setter checks its input and
 * throws RazerArgumentException tagged with one of the FIELD_ constants, so an invalid value is
 * never stored. The constructors run the setters in the order email, phone, password, so the first
 * bad field is the one reported. Phone transfer defaults to true. A social network, when given, is
 * held as the result of its Clone().
 */
package com.tallavik.android.synapsesdk;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

public class SignupRequest
{
    public UserData UserProfile;

    private String m_email;
    private String m_password;
    private String m_phone;

    private boolean m_transferPhone;

    private ISocialNetwork m_socialNetwork;

    public static final String FIELD_EMAIL = "SignupRequest Email";
    public static final String FIELD_PHONE = "SignupRequest Phone";
    public static final String FIELD_PASSWORD = "SignupRequest Password";


    public SignupRequest(String email, String phone, String password) throws RazerArgumentException
    {
        UserProfile = new UserData();
        SetEmail(email);
        SetPhone(phone);
        SetPassword(password);
        SetTransferPhone(true);
    }

    /**
     * A null or empty razerId leaves the profile's id unset instead of failing.
     */
    public SignupRequest(String razerId, String email, String phone, String password) throws RazerArgumentException
    {
        UserProfile = new UserData();

        if (!TextUtils.isEmpty(razerId))
        {
            UserProfile.SetRazerId(razerId);
        }

        SetEmail(email);
        SetPhone(phone);
        SetPassword(password);
        SetTransferPhone(true);
    }

    public String GetEmail()
    {
        return m_email;
    }

    public void SetEmail(String email) throws RazerArgumentException
    {
        if (TextUtils.isEmpty(email))
        {
            throw new RazerArgumentException(FIELD_EMAIL, "Email cannot be NULL or empty");
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            throw new RazerArgumentException(FIELD_EMAIL, "Email address is not well-formed");
        }

        m_email = email;
    }

    public String GetPhone()
    {
        return m_phone;
    }

    public void SetPhone(String phone) throws RazerArgumentException
    {
        if (TextUtils.isEmpty(phone))
        {
            throw new RazerArgumentException(FIELD_PHONE, "Phone cannot be NULL or empty");
        }

        // International format: a leading '+' followed by at most 15 digits
        Pattern phoneNumberPattern = Pattern.compile("^\\+(?:[0-9]??){6,14}[0-9]$");

        // Example: "+4712345678" passes, while the same digits without the '+', or with spaces
        // between them, fail.
        if (!phoneNumberPattern.matcher(phone).matches())
        {
            throw new RazerArgumentException(FIELD_PHONE, "Phone number is not well-formed");
        }

        m_phone = phone;
    }

    public String GetPassword()
    {
        return m_password;
    }

    public void SetPassword(String password) throws RazerArgumentException
    {
        if (TextUtils.isEmpty(password))
        {
            throw new RazerArgumentException(FIELD_PASSWORD, "Password cannot be NULL or empty");
        }

        // The bounds are inclusive: 8 and 200 characters pass, while 7 and 201 fail.
        if (password.length() < 8 || password.length() > 200)
        {
            throw new RazerArgumentException(FIELD_PASSWORD, "Password must be between 8 and 200 characters");
        }

        m_password = password;
    }

    public boolean HasSocialNetwork()
    {
        return m_socialNetwork != null;
    }

    public ISocialNetwork GetSocialNetwork()
    {
        return m_socialNetwork;
    }

    public void SetSocialNetwork(ISocialNetwork network)
    {
        // Stores network.Clone() instead of the caller's reference. Passing null clears the
        // network, and ClearSocialNetwork relies on this.
        m_socialNetwork = network == null ? null : network.Clone();
    }

    public void ClearSocialNetwork()
    {
        SetSocialNetwork(null);
    }

    /**
     * True unless SetTransferPhone(false) has been called, because both constructors set it to
     * true.
     */
    public boolean GetTrasnferPhone()
    {
        return m_transferPhone;
    }

    public void SetTransferPhone(boolean value)
    {
        m_transferPhone = value;
    }
}
