package com.tallavik.android.synapsesdk;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/// This class contains properties of a user.
public class UserData {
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
	
	// Gender
	private Gender m_gender;
	
	// Birthdate
	private Date m_birthdate;
	
	// User locale
	private String m_locale;

	// User language
	private Language m_language;

	// User avatar image
	private Bitmap m_avatar;
	
	// Logins
	private List<LoginData> m_emailLogins;
	private List<LoginData> m_phoneLogins;

	// Unit of measurements
	private FitnessUnit m_fitnessUnit;
	private float m_height;
	private float m_weight;
	
	/**
	 * Gender, fitness unit and language start as Undefined rather than null, so their Has checks
	 * report false and toString can call name() on them. Both login lists start empty, not null.
	 */
	public UserData() {
		ClearGender();
		ClearFitnessUnit();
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
	 * @param razerId
	 */
	public void SetRazerId(String razerId) throws RazerArgumentException {

		// Null and the empty string both clear the id. Any other value must be 5 to 24 characters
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
	 * @return The last name
	 */
	public String GetLastName() {
		return m_lastName;
	}

	/**
	 * Checks if last name is set
	 * @return <c>true</c> if last name is present
	 */
	public boolean HasLastName() {
		return !TextUtils.isEmpty(m_lastName);
	}
	
	public void ClearLastName() {
		SetLastName(null);
	}
	
	public void SetLastName(String lastName) throws RazerArgumentException {
		// Null clears the name. An empty string is stored as is, and HasLastName still reports
		// false for it. Lengths up to 255 are kept and 256 throws.
		if (lastName != null && lastName.length() > 255) {
			throw new RazerArgumentException(FIELD_LAST_NAME, 
					"Last name must be less than 255 characters");			
		}
		else {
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
		}
		else {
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
		// An empty nickname is turned into null. Other values must be 3 to 100 characters
		// inclusive, so "ab" throws.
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
		// Undefined is the unset marker that ClearGender writes.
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
	 * @param gender
	 */
	public void SetGender(Gender gender) {
		m_gender = gender;
	}

	/// <summary>Returns the users birthdate, or null if not set</summary>
	public Date GetBirthdate() {
		return m_birthdate;
	}
	
	/// <summary>Checks if birthdate is set</summary>
	/// <returns><c>true</c> if birthdate is set</returns>
	public boolean HasBirthdate() {
		return m_birthdate != null;
	}
	
	public void ClearBirthdate() {
		SetBirthdate(null);
	}
	
	public void SetBirthdate(Date birthdate) {
		// Stores a clone, so later changes to the caller's Date do not alter this field.
		m_birthdate = birthdate == null ? null : (Date)birthdate.clone();
	}

	/**
	 * @return The email login count
	 */
	public int GetEmailLoginCount() {
		return m_emailLogins.size();
	}

	/**
	 * Retrieves the email login from the position
	 * @param pos The position of the email login
	 * @return The email login
	 */
	public LoginData GetEmailLogin(int pos) {
		// pos must be 0 to GetEmailLoginCount() - 1, or List.get throws IndexOutOfBoundsException.
		return m_emailLogins.get(pos);
	}
	
	/**
	 * Adds an email login
	 * @param email
	 * @param verified
	 */
	public void AddEmailLogin(String email, boolean verified) {
		// Logins are appended in call order with no duplicate check, so the same address can
		// appear twice.
		m_emailLogins.add(new LoginData(email,verified));
	}
	
	/**
	 * @return The phone login count
	 */
	public int GetPhoneLoginCount() {
		return m_phoneLogins.size();
	}

	/**
	 * Retrieves the phone login from a position
	 * @param pos The position of the phone login
	 * @return The phone login
	 */
	public LoginData GetPhoneLogin(int pos) {
		// pos must be 0 to GetPhoneLoginCount() - 1, or List.get throws IndexOutOfBoundsException.
		return m_phoneLogins.get(pos);
	}

	/**
	 * Adds an phone login
	 * @param phone
	 * @param verified
	 */
	public void AddPhoneLogin(String phone, boolean verified) {
		m_phoneLogins.add(new LoginData(phone, verified));
	}	
		
	/**
	 * @return The fitness unit
	 */
	public FitnessUnit GetFitnessUnit() {
		return m_fitnessUnit;
	}
	
	/// <summary>Checks if fitness unit is set</summary>
	/// <returns><c>true</c> if fitness unit is set</returns>
	public boolean HasFitnessUnit() {
		return m_fitnessUnit != FitnessUnit.Undefined;
	}
	
	/**
	 * Clears the fitness unit
	 */
	public void ClearFitnessUnit() {
		SetFitnessUnit(FitnessUnit.Undefined);
	}
	
	/**
	 * Sets the fitness unit
	 * @param unit
	 */
	public void SetFitnessUnit(FitnessUnit unit) {
		m_fitnessUnit = unit;
	}
		
	/**
	 * Returns the user's height 
	 * @return The user's height
	 */
	public float GetHeight() {
		return m_height;
	}
	
	/// <summary>Checks if the the user's height is set</summary>
	/// <returns><c>true</c> if the the user's height is set</returns>
	public boolean HasHeight() {
		// Zero is the unset marker that ClearHeight writes, so a stored 0 reads as not set.
		return m_height > 0;
	}
	
	/**
	 * Clears the user's height
	 */
	public void ClearHeight() {
		SetHeight((float)0.0);
	}
	
	/**
	 * Sets the user's height
	 * @param height
	 */
	public void SetHeight(float height) throws RazerArgumentException {
		// Only negatives throw, so zero is accepted and means unset. NaN is not below zero,
		// passes, and HasHeight then reports false.
		if (height < 0.0) {
			throw new RazerArgumentException(FIELD_HEIGHT, "Height cannot be negative");
		}
		m_height = height;
	}
	
	/**
	 * Gets the user's weight 
	 * @return The user's weight
	 */
	public float GetWeight() {
		return m_weight;
	}
	
	/// <summary>Checks if the user's weight is set</summary>
	/// <returns><c>true</c> if the user's weight is set</returns>
	public boolean HasWeight() {
		// Zero is the unset marker that ClearWeight writes, so a stored 0 reads as not set.
		return m_weight > 0;
	}
	
	/**
	 * Clears the user's weight
	 */
	public void ClearWeight() {
		SetWeight((float)0.0);
	}
	
	/**
	 * Sets the user's weight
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
	 * @param locale
	 */
	public void SetLocale(String locale) throws RazerArgumentException {
		// Only null clears. An empty string is stored, and HasLocale still reports false for it.
		// Up to 25 characters are kept and 26 throws.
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
	 * @param lang The new language
	 */
	public void SetLanguage(Language lang) {
		m_language = lang; 
	}
	
	/**
	 * The user's avatar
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
	 * @param avatar A bitmap
	 */
	public void SetAvatar(Bitmap avatar) {
		m_avatar = avatar;
	}

	@Override
	public String toString() {
		// Prints the login lists through List.toString. The avatar bitmap is left out.
		return "UserData [m_razerId=" + m_razerId
				+ ", m_lastName=" + m_lastName
				+ ", m_firstName=" + m_firstName + ", m_nickname=" + m_nickname
				+ ", m_gender=" + m_gender.name()
				+ ", m_birthdate=" + m_birthdate + ", m_locale=" + m_locale
				+ ", m_language=" + m_language + ", m_emailLogins="
				+ m_emailLogins + ", m_phoneLogins=" + m_phoneLogins
				+ ", m_fitnessUnit=" + m_fitnessUnit.name()
				+ ", m_height=" + m_height + ", m_weight=" + m_weight + "]";
	}
	
}
