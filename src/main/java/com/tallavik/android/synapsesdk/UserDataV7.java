package com.tallavik.android.synapsesdk;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Same validation rules as UserData, plus city, country, timezone, three toggles, avatar url,
 * about-me text, and separate height and weight units. The FIELD_ names match UserData's exactly,
 * so errors from either class carry the same field name.
 */
public class UserDataV7 {
    public static final String FIELD_RAZER_ID = "UserData RazerId";
    public static final String FIELD_LAST_NAME = "UserData Last Name";
    public static final String FIELD_FIRST_NAME = "UserData First Name";
    public static final String FIELD_NICKNAME = "UserData Nickname";
    public static final String FIELD_LOCALE = "UserData Locale";
    public static final String FIELD_HEIGHT = "UserData Height";
    public static final String FIELD_WEIGHT = "UserData Weight";

    // Razer id
    private String m_razerId;

    // Name fields
    private String m_lastName;
    private String m_firstName;
    private String m_nickname;

    // Location
    private String m_city;
    private String m_country;

    // timezone
    private String m_timezone;
    // toggles
    private boolean m_autoTimezone;
    private boolean m_autoLocation;
    private boolean m_pushNotifications;

    // Gender
    private Gender m_gender;

    // Birthdate
    private Date m_birthdate;

    // User locale
    private String m_locale;

    // User language
    private Language m_language;

    // User avatar image
    private String m_avatarurl;
    private Bitmap m_avatar;

    // about me
    private String m_aboutme;

    // Logins
    private List<LoginData> m_emailLogins;
    private List<LoginData> m_phoneLogins;

    // Unit of measurements
    private FitnessUnit m_height_fitnessUnit;
    private FitnessUnit m_weight_fitnessUnit;
    private float m_height;
    private float m_weight;

    /**
     * Gender, both fitness units and language start as Undefined rather than null. The three
     * toggles start false by Java default. Both login lists start empty.
     */
    public UserDataV7() {
        ClearGender();
        ClearHeightFitnessUnit();
        ClearWeightFitnessUnit();
        ClearLanguage();
        m_emailLogins = new ArrayList<LoginData>();
        m_phoneLogins = new ArrayList<LoginData>();
    }

    /// <summary>Returns the Razer ID</summary>
    public String GetRazerId() {
        return m_razerId;
    }

    /// <summary>Checks if razer id is present</summary>
    /// <returns><c>true</c> if razer id is present</returns>
    public boolean HasRazerId() {
        return !TextUtils.isEmpty(m_razerId);
    }

    /**
     * removes the razerid
     */
    public void ClearRazerId() {
        // Null takes the clearing branch, so this never reaches the length check.
        SetRazerId(null);
    }

    /**
     * Sets the razerid
     *
     * @param razerId
     */
    public void SetRazerId(String razerId) throws RazerArgumentException {

        // Null and the empty string both clear the id. Other values must be 5 to 24 characters
        // inclusive, so 4 throws and 24 is kept.
        if (TextUtils.isEmpty(razerId)) {
            m_razerId = null;
        } else if (razerId.length() < 5 || razerId.length() > 24) {
            throw new RazerArgumentException(FIELD_RAZER_ID,
                    "RazerId must be between 5 and 24 characters");
        } else {
            m_razerId = razerId;
        }
    }

    /**
     * Returns the last name
     *
     * @return The last name
     */
    public String GetLastName() {
        return m_lastName;
    }

    /**
     * Checks if last name is set
     *
     * @return <c>true</c> if last name is present
     */
    public boolean HasLastName() {
        return !TextUtils.isEmpty(m_lastName);
    }

    public void ClearLastName() {
        SetLastName(null);
    }

    public void SetLastName(String lastName) throws RazerArgumentException {
        // Null clears the name. An empty string is stored as is. Lengths up to 255 are kept and
        // 256 throws.
        if (lastName != null && lastName.length() > 255) {
            throw new RazerArgumentException(FIELD_LAST_NAME,
                    "Last name must be less than 255 characters");
        } else {
            m_lastName = lastName;
        }
    }

    /// <summary>Returns the first name</summary>
    public String GetFirstName() {
        return m_firstName;
    }

    /// <summary>Checks if first name is set</summary>
    /// <returns><c>true</c> if first name is set</returns>
    public boolean HasFirstName() {
        return !TextUtils.isEmpty(m_firstName);
    }

    public void ClearFirstName() {
        SetFirstName(null);
    }

    public void SetFirstName(String firstName) throws RazerArgumentException {
        // Null clears the name. An empty string is stored unchanged. Lengths up to 255 are kept
        // and 256 throws.
        if (firstName != null && firstName.length() > 255) {
            throw new RazerArgumentException(FIELD_FIRST_NAME,
                    "First name must be less than 255 characters");
        } else {
            m_firstName = firstName;
        }
    }

    /// <summary>Returns the nickname</summary>
    public String GetNickname() {
        return m_nickname;
    }

    /// <summary>Checks if nickname is set</summary>
    /// <returns><c>true</c> if nickname is present</returns>
    public boolean HasNickname() {
        return !TextUtils.isEmpty(m_nickname);
    }

    public void ClearNickname() {
        SetNickname(null);
    }

    public void SetNickname(String nickname) throws RazerArgumentException {
        // An empty nickname becomes null. Other values must be 3 to 100 characters inclusive.
        if (TextUtils.isEmpty(nickname)) {
            m_nickname = null;
        } else if (nickname.length() < 3 || nickname.length() > 100) {
            throw new RazerArgumentException(FIELD_NICKNAME,
                    "Nickname must be between 3 and 100 characters");
        } else {
            m_nickname = nickname;
        }

    }

    /// <summary>Returns the user gender, or Undefined if not set</summary>
    public Gender GetGender() {
        return m_gender;
    }

    /// <summary>Checks if gender is set</summary>
    /// <returns><c>true</c> if gender is set</returns>
    public boolean HasGender() {
        return m_gender != Gender.Undefined;
    }

    /**
     * Clears the user gender
     */
    public void ClearGender() {
        SetGender(Gender.Undefined);
    }

    /**
     * Sets the user gender
     *
     * @param gender
     */
    public void SetGender(Gender gender) {
        m_gender = gender;
    }

    /// <summary>Returns the users city</summary>
    public String GetCity() {
        return m_city;
    }

    /// <summary>Checks if city is set</summary>
    /// <returns><c>true</c> if city is set</returns>
    public boolean HasCity() {
        return !TextUtils.isEmpty(m_city);
    }

    public void ClearCity() {
        SetCity(null);
    }

    /**
     * Stored without any length check. An empty string is kept, but HasCity reports false for it.
     */
    public void SetCity(String city) {
        m_city = city;
    }

    /// <summary>Returns the users country</summary>
    public String GetCountry() {
        return m_country;
    }

    /// <summary>Checks if country is set</summary>
    /// <returns><c>true</c> if country is set</returns>
    public boolean HasCountry() {
        return !TextUtils.isEmpty(m_country);
    }

    public void ClearCountry() {
        SetCountry(null);
    }

    /**
     * Stored without any length check. An empty string is kept, but HasCountry reports false for
     * it.
     */
    public void SetCountry(String country) {
        m_country = country;
    }

    /// <summary>Returns the users timezone</summary>
    public String GetTimezone() {
        return m_timezone;
    }

    /// <summary>Checks if timezone is set</summary>
    /// <returns><c>true</c> if timezone is set</returns>
    public boolean HasTimezone() {
        return !TextUtils.isEmpty(m_timezone);
    }

    public void ClearTimezone() {
        SetTimezone(null);
    }

    /**
     * Stored as given, with no format or length check.
     */
    public void SetTimezone(String timezone) {
        m_timezone = timezone;
    }

    /// <summary>Returns the users automatic timezone info status</summary>
    public boolean IsAutoTimezoneEnabled() {
        return m_autoTimezone;
    }

    /**
     * This flag only records the choice. Nothing here updates the timezone from it.
     */
    public void SetAutoTimezone(boolean enable) {
        m_autoTimezone = enable;
    }

    /// <summary>Returns the users automatic location info status</summary>
    public boolean IsAutoLocationEnabled() {
        return m_autoLocation;
    }

    /**
     * This flag only records the choice. Nothing here updates city or country from it.
     */
    public void SetAutoLocation(boolean enable) {
        m_autoLocation = enable;
    }

    /// <summary>Returns the users push notification status</summary>
    public boolean IsPushNotificationEnabled() {
        return m_pushNotifications;
    }

    public void SetPushNotification(boolean enable) {
        m_pushNotifications = enable;
    }

    /**
     * Returns the users birthdate, or null if not set
     *
     * @return the birthday of the user
     */
    public Date GetBirthdate() {
        return m_birthdate;
    }

    /**
     * Checks if birthdate is set
     *
     * @return <c>true</c> if birthdate is set
     */
    public boolean HasBirthdate() {
        return m_birthdate != null;
    }

    /**
     * Clear the user birthdate
     */
    public void ClearBirthdate() {
        SetBirthdate(null);
    }

    /**
     * Set the user birthdate
     */
    public void SetBirthdate(Date birthdate) {
        // Stores a clone, so later changes to the caller's Date do not alter this field.
        m_birthdate = birthdate == null ? null : (Date) birthdate.clone();
    }

    /**
     * @return The email login count
     */
    public int GetEmailLoginCount() {
        return m_emailLogins.size();
    }

    /**
     * Retrieves the email login from the position
     *
     * @param pos The position of the email login
     * @return The email login
     */
    public LoginData GetEmailLogin(int pos) {
        // pos must be 0 to GetEmailLoginCount() - 1, or List.get throws IndexOutOfBoundsException.
        return m_emailLogins.get(pos);
    }

    /**
     * Adds an email login
     *
     * @param email
     * @param verified
     */
    public void AddEmailLogin(String email, boolean verified) {
        // Appended in call order with no duplicate check.
        m_emailLogins.add(new LoginData(email, verified));
    }

    /**
     * @return The phone login count
     */
    public int GetPhoneLoginCount() {
        return m_phoneLogins.size();
    }

    /**
     * Retrieves the phone login from a position
     *
     * @param pos The position of the phone login
     * @return The phone login
     */
    public LoginData GetPhoneLogin(int pos) {
        // pos must be 0 to GetPhoneLoginCount() - 1, or List.get throws IndexOutOfBoundsException.
        return m_phoneLogins.get(pos);
    }

    /**
     * Adds an phone login
     *
     * @param phone
     * @param verified
     */
    public void AddPhoneLogin(String phone, boolean verified) {
        // Appended in call order with no duplicate check.
        m_phoneLogins.add(new LoginData(phone, verified));
    }


    /**
     * @return The height fitness unit
     */
    public FitnessUnit GetHeightFitnessUnit() {
        return m_height_fitnessUnit;
    }

    /// <summary>Checks if height fitness unit is set</summary>
    /// <returns><c>true</c> if height fitness unit is set</returns>
    public boolean HasHeightFitnessUnit() {
        return m_height_fitnessUnit != FitnessUnit.Undefined;
    }

    /**
     * Clears the height fitness unit
     */
    public void ClearHeightFitnessUnit() {
        SetHeightFitnessUnit(FitnessUnit.Undefined);
    }

    /**
     * Sets the height fitness unit
     *
     * @param unit
     */
    public void SetHeightFitnessUnit(FitnessUnit unit) {
        // The height unit is held apart from the weight unit, so each can be set or cleared alone.
        m_height_fitnessUnit = unit;
    }

    /**
     * @return The weight fitness unit
     */
    public FitnessUnit GetWeightFitnessUnit() {
        return m_weight_fitnessUnit;
    }

    /// <summary>Checks if weight fitness unit is set</summary>
    /// <returns><c>true</c> if weight fitness unit is set</returns>
    public boolean HasWeightFitnessUnit() {
        return m_weight_fitnessUnit != FitnessUnit.Undefined;
    }

    /**
     * Clears the weight fitness unit
     */
    public void ClearWeightFitnessUnit() {
        SetWeightFitnessUnit(FitnessUnit.Undefined);
    }

    /**
     * Sets the weight fitness unit
     *
     * @param unit
     */
    public void SetWeightFitnessUnit(FitnessUnit unit) {
        // The weight unit is held apart from the height unit, so each can be set or cleared alone.
        m_weight_fitnessUnit = unit;
    }

    /**
     * Returns the user's height
     *
     * @return The user's height
     */
    public float GetHeight() {
        return m_height;
    }

    /// <summary>Checks if the the user's height is set</summary>
    /// <returns><c>true</c> if the the user's height is set</returns>
    public boolean HasHeight() {
        // Zero is the unset marker that ClearHeight writes.
        return m_height > 0;
    }

    /**
     * Clears the user's height
     */
    public void ClearHeight() {
        SetHeight((float) 0.0);
    }

    /**
     * Sets the user's height
     *
     * @param height
     */
    public void SetHeight(float height) throws RazerArgumentException {
        // Only negatives throw, so zero is accepted and means unset.
        if (height < 0.0) {
            throw new RazerArgumentException(FIELD_HEIGHT, "Height cannot be negative");
        }
        m_height = height;
    }

    /**
     * Gets the user's weight
     *
     * @return The user's weight
     */
    public float GetWeight() {
        return m_weight;
    }

    /// <summary>Checks if the user's weight is set</summary>
    /// <returns><c>true</c> if the user's weight is set</returns>
    public boolean HasWeight() {
        // Zero is the unset marker that ClearWeight writes.
        return m_weight > 0;
    }

    /**
     * Clears the user's weight
     */
    public void ClearWeight() {
        SetWeight((float) 0.0);
    }

    /**
     * Sets the user's weight
     *
     * @param weight
     */
    public void SetWeight(float weight) throws RazerArgumentException {
        // Only negatives throw, so zero is accepted and means unset.
        if (weight < 0.0) {
            throw new RazerArgumentException(FIELD_WEIGHT, "Weight cannot be negative");
        }
        m_weight = weight;
    }


    /**
     * @return The locale of the user
     */
    public String GetLocale() {
        return m_locale;
    }

    /// <summary>Checks if the user's locale is set</summary>
    /// <returns><c>true</c> if the user's locale is set</returns>
    public boolean HasLocale() {
        return !TextUtils.isEmpty(m_locale);
    }

    /**
     * Clears the user's locale
     */
    public void ClearLocale() {
        SetLocale(null);
    }

    /**
     * Sets the user's locale
     *
     * @param locale
     */
    public void SetLocale(String locale) throws RazerArgumentException {
        // Only null clears. An empty string is stored. Up to 25 characters are kept and 26 throws.
        if (locale == null) {
            m_locale = null;
        } else if (locale.length() > 25) {
            throw new RazerArgumentException(FIELD_LOCALE, "The locale must be less than 26 characters.");
        } else {
            m_locale = locale;
        }
    }

    /**
     * @return The language of the user
     */
    public Language GetLanguage() {
        return m_language;
    }

    /// <summary>Checks if the user's language is set</summary>
    /// <returns><c>true</c> if the user's language is set</returns>
    public boolean HasLanguage() {
        return m_language != Language.Undefined;
    }

    /**
     * Clears the user's language
     */
    public void ClearLanguage() {
        SetLanguage(Language.Undefined);
    }

    /**
     * Sets the user's language
     *
     * @param lang The new language
     */
    public void SetLanguage(Language lang) {
        m_language = lang;
    }

    /**
     * The user's avatar url
     *
     * @return The string containing the user's avatar url
     */
    public String GetAvatarUrl() {
        return m_avatarurl;
    }

    /// <summary>Checks if the user's avatar url is present</summary>
    /// <returns><c>true</c> if the user's avatar url is present</returns>
    public boolean HasAvatarUrl() {
        return !TextUtils.isEmpty(m_avatarurl);
    }

    /**
     * Clears the avatar url
     */
    public void ClearAvatarUrl() {
        SetAvatarUrl(null);
    }

    /**
     * Sets the user avatar url
     */
    public void SetAvatarUrl(String avatarUrl) {
        // Setting the url does not load or change the bitmap in m_avatar. The two fields are
        // independent.
        m_avatarurl = avatarUrl;
    }

    /**
     * The user's avatar
     *
     * @return The bitmap containing the user's avatar
     */
    public Bitmap GetAvatar() {
        return m_avatar;
    }

    /// <summary>Checks if the user's avatar is present</summary>
    /// <returns><c>true</c> if the user's avatar is present</returns>
    public boolean HasAvatar() {
        return m_avatar != null;
    }

    /**
     * Clears the avatar
     */
    public void ClearAvatar() {
        SetAvatar(null);
    }

    /**
     * Sets the user's avatar
     *
     * @param avatar A bitmap
     */
    public void SetAvatar(Bitmap avatar) {
        // Setting the bitmap does not change m_avatarurl.
        m_avatar = avatar;
    }

    /// <summary>Returns the about me info</summary>
    public String GetAboutMe() {
        return m_aboutme;
    }

    /// <summary>Checks if about me info is set</summary>
    /// <returns><c>true</c> if about info is present</returns>
    public boolean HasAboutMe() {
        return !TextUtils.isEmpty(m_aboutme);
    }

    public void ClearAboutMe() {
        SetAboutMe(null);
    }

    /**
     * Stored without any length check. An empty string is kept, but HasAboutMe reports false for
     * it.
     */
    public void SetAboutMe(String aboutMe) {
        m_aboutme = aboutMe;
    }

}
