/*
 * Builds a UserData from an XML user-profile reply by registering android.sax listeners under the
 * User element, which fill the object as a SAX parse later walks the document. Simple text fields
 * are copied or mapped onto enums, and numeric ones are parsed. Birth year, month and day are kept
 * in shared fields, so whichever of the three ends last leaves the combined date. Email and phone
 * entries each reuse one scratch LoginData that is reset at each entry's start, filled by its
 * children and added to UserData at its end. Failures inside most listeners are logged and
 * skipped, so one bad field leaves the rest intact.
 */
package com.tallavik.android.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.tallavik.android.synapsesdk.FitnessUnit;
import com.tallavik.android.synapsesdk.Gender;
import com.tallavik.android.synapsesdk.HttpUtility;
import com.tallavik.android.synapsesdk.Language;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.LoginData;
import com.tallavik.android.synapsesdk.UserData;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.xml.sax.Attributes;

/**
 * Parsed result of the user-data call; its fields are filled only while a parse runs through the
 * root handed to Parse.
 */
public class GetUserDataResponse extends CopResponse
{
	private static final String TAG = "GetUserDataResponse";
	
	/**
	 * Replaced by a fresh object on each Parse, so listeners from an earlier Parse call no longer
	 * feed the object returned here.
	 */
	private UserData m_userData;
	
	/**
	 * Shared by the BirthYear, BirthMonth and BirthDay listeners; each listener rebuilds the date
	 * from all three, whatever order the tags arrive in.
	 */
	private int m_birthYear;
	private int m_birthMonth; // Calendar months begin at zero (January)
	private int m_birthDay;
	
	/**
	 * Returns null until Parse has run, and holds partly filled data if read before the parse of
	 * the reply has finished.
	 */
	public UserData GetUserData()
	{
		return m_userData;
	}
	
	/**
	 * Only registers listeners; nothing is read here, and the listeners fire as a SAX parse is
	 * driven through responseRoot's content handler. android.sax matches exact paths, so each
	 * listener fires only for its element directly at root, User, then the named child.
	 */
	@Override
	protected void Parse(RootElement responseRoot)
	{
		m_userData = new UserData();
		
		// These defaults stand in for any birth part the reply omits. For example, BirthYear 1990
		// alone gives 1 Jan 1990.
		m_birthYear = Calendar.getInstance().get(Calendar.YEAR);
		m_birthMonth = 0;
		m_birthDay = 1;

		// Every path below hangs off this User child; fields placed elsewhere in the reply are
		// never seen.
		Element userElement = responseRoot.getChild("User");
		
		// Empty bodies are skipped, so a self-closing or blank tag leaves the UserData value
		// untouched rather than setting an empty string.
		userElement.getChild("razer-id").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (TextUtils.isEmpty(body) == false)
					{
						m_userData.SetRazerId(body);
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, "Exception populating razer-id", ex);
				}
			}
		});
		
		userElement.getChild("LastName").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (TextUtils.isEmpty(body) == false)
					{
						m_userData.SetLastName(body);
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, "Exception populating LastName", ex);
				}
			}
		});
		
		userElement.getChild("FirstName").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (TextUtils.isEmpty(body) == false)
					{
						m_userData.SetFirstName(body);
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, "Exception populating FirstName", ex);
				}
			}
		});

		userElement.getChild("Nickname").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (TextUtils.isEmpty(body) == false)
					{
						m_userData.SetNickname(body);
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, "Exception populating Nickname", ex);
				}
			}
		});

		// Matching ignores case, so "FEMALE" maps to Gender.female; an empty body is ignored
		// silently, while any other unknown text is only logged at debug level and the gender
		// stays unset.
		userElement.getChild("Gender").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (body.equalsIgnoreCase("human"))
					{
						m_userData.SetGender(Gender.human);
					}
					else if (body.equalsIgnoreCase("female"))
					{
						m_userData.SetGender(Gender.female);
					}
					else if (body.equalsIgnoreCase("male"))
					{
						m_userData.SetGender(Gender.male);
					}
					else if (body.length() != 0)
					{
						Logger.d(TAG, "Unrecognized gender: "+body);
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, "Exception populating Gender", ex);
				}
			}
		});
		
		// The unit sits one level deeper, under fitnessInfo; "Metric" and "IMPERIAL" both match,
		// and other non-empty text is logged and ignored.
		userElement.getChild("fitnessInfo").getChild("unit").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (body.equalsIgnoreCase("metric"))
					{
						m_userData.SetFitnessUnit(FitnessUnit.Metric);
					}
					else if (body.equalsIgnoreCase("imperial"))
					{
						m_userData.SetFitnessUnit(FitnessUnit.Imperial);
					}
					else if (body.length() != 0)
					{
						Logger.d(TAG, "Unrecognized fitness unit: "+body);
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, "Exception populating fitness unit", ex);
				}
			}
		});
		
		// Float.valueOf turns "72.5" into 72.5; text such as "72kg" throws NumberFormatException,
		// which is caught and logged, so the weight simply stays unset.
		userElement.getChild("fitnessInfo").getChild("weight").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (TextUtils.isEmpty(body) == false)
					{
						m_userData.SetWeight(Float.valueOf(body));
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, "Exception populating weight", ex);
				}
			}
		});
		
		userElement.getChild("fitnessInfo").getChild("height").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (TextUtils.isEmpty(body) == false)
					{
						m_userData.SetHeight(Float.valueOf(body));
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, "Exception populating height", ex);
				}
			}
		});
		
		// Codes match ignoring case, and "fr-CA" is a separate case from "fr", so "fr-ca" gives
		// FrenchCanadian while "fr" gives French. A region-tagged code not listed, such as
		// "en-US", falls to the last branch and leaves the language unset.
		userElement.getChild("Language").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (TextUtils.isEmpty(body) == false)
					{
						if (body.equalsIgnoreCase("de"))
						{
							m_userData.SetLanguage(Language.German);
						}
						else if (body.equalsIgnoreCase("en"))
						{
							m_userData.SetLanguage(Language.English);
						}
						else if (body.equalsIgnoreCase("es"))
						{
							m_userData.SetLanguage(Language.Spanish);
						}
						else if (body.equalsIgnoreCase("fr"))
						{
							m_userData.SetLanguage(Language.French);
						}
						else if (body.equalsIgnoreCase("fr-CA"))
						{
							m_userData.SetLanguage(Language.FrenchCanadian);
						}
						else if (body.equalsIgnoreCase("ja"))
						{
							m_userData.SetLanguage(Language.Japanese);
						}
						else if (body.equalsIgnoreCase("kr"))
						{
							m_userData.SetLanguage(Language.Korean);
						}
						else if (body.equalsIgnoreCase("pt-BR"))
						{
							m_userData.SetLanguage(Language.Portuguese);
						}
						else if (body.equalsIgnoreCase("ru"))
						{
							m_userData.SetLanguage(Language.Russian);
						}
						else if (body.equalsIgnoreCase("zh-CN"))
						{
							m_userData.SetLanguage(Language.ChineseSimplified);
						}
						else if (body.equalsIgnoreCase("zh-TW"))
						{
							m_userData.SetLanguage(Language.ChineseTraditional);
						}
						else
						{
							Logger.d(TAG, "Unrecognized language: "+body);
						}
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, "Exception populating weight", ex);
				}
			}
		});
		
		userElement.getChild("Locale").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (TextUtils.isEmpty(body) == false)
					{
						m_userData.SetLocale(body);
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, "Exception populating weight", ex);
				}
			}
		});
		
		// The tag's text is handed to HttpUtility.HttpGetBitmap inside the listener, so the fetch
		// happens during the parse, and any exception it throws is caught here and only logged.
		userElement.getChild("Avatar").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (TextUtils.isEmpty(body) == false)
					{
						m_userData.SetAvatar(HttpUtility.getInstance().HttpGetBitmap(body));
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, "Exception populating avatar", ex);
				}
			}
		});
		
		// Registration order here does not decide firing order; listeners fire in the order their
		// elements appear in the reply.
		PopulateBirthDate(userElement);
		PopulateEmailData(userElement);
		PopulatePhoneData(userElement);
	}
	
	private void PopulateBirthDate(Element userElement)
	{
		// Each of the three birth listeners stores its part and then rebuilds the whole date, so
		// the last one to fire wins. For BirthDay 15, then BirthMonth 3, then BirthYear 1990, the
		// stored date goes from 15 January of the current year, to 15 March of the current year,
		// to 15 March 1990.
		userElement.getChild("BirthYear").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (TextUtils.isEmpty(body) == false)
					{
						// TODO: figure out why this is daisy-chained via end tags as opposed to cummulatively via start tags
						m_birthYear = Integer.valueOf(body);
						
						// calculate the current birth date
						GregorianCalendar cal = new GregorianCalendar(m_birthYear, m_birthMonth, m_birthDay);
						m_userData.SetBirthdate(cal.getTime());
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, "Exception populating BirthYear", ex);
				}
			}
		});
		
		// GregorianCalendar is lenient by default, so out-of-range parts roll over: a BirthMonth
		// of 13 gives index 12, which becomes January of the following year. A non-numeric month
		// throws, is logged, and leaves the earlier date in place.
		userElement.getChild("BirthMonth").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (TextUtils.isEmpty(body) == false)
					{
						m_birthMonth = Integer.valueOf(body) - 1; // Calendar months start at zero
						
						// calculate the current birth date
						GregorianCalendar cal = new GregorianCalendar(m_birthYear, m_birthMonth, m_birthDay);
						m_userData.SetBirthdate(cal.getTime());
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, "Exception populating BirthMonth", ex);
				}
			}
		});
		
		userElement.getChild("BirthDay").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try
				{
					if (TextUtils.isEmpty(body) == false)
					{
						// Until BirthDay ends, the stored birthdate still carries day 1. With
						// BirthMonth 3 and BirthYear 1990 that is 1 Mar 1990; it becomes correct
						// once this tag ends.
						m_birthDay = Integer.valueOf(body);
						
						// calculate the current birth date
						GregorianCalendar cal = new GregorianCalendar(m_birthYear, m_birthMonth, m_birthDay);
						m_userData.SetBirthdate(cal.getTime());
					}
				}
				catch (Exception ex)
				{
					Logger.e(TAG, "Exception populating BirthDay", ex);
				}
			}
		});
	}
	
	private void PopulateEmailData(Element userElement)
	{
		// One scratch object is shared by all email entries; this works because the reply's
		// elements are handled one at a time, each being reset at its start and consumed at its
		// end.
		final LoginData currentLogin = new LoginData();
		
		// The reset keeps one entry's address or verified flag from carrying into the next entry
		// when that entry omits a child.
		userElement.getChild("login").getChild("emails").getChild("email").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				currentLogin.Login = "";
				currentLogin.Verified = false;
			}
		});

		
		userElement.getChild("login").getChild("emails").getChild("email").getChild("address").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (TextUtils.isEmpty(body) == false)
				{
					currentLogin.Login = body;
				}
			}
		});
		
		// An unrecognized status is logged but leaves Verified as it was, false after the reset
		// unless an earlier status in the same entry set it.
		userElement.getChild("login").getChild("emails").getChild("email").getChild("status").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (TextUtils.isEmpty(body) == false)
				{
					if (body.equalsIgnoreCase("verified"))
					{
						currentLogin.Verified = true;
					}
					else if (body.equalsIgnoreCase("unverified"))
					{
						currentLogin.Verified = false;
					}
					else
					{
						Logger.e(TAG, "Unknown status: "+body);
					}
				}
			}
		});
		
		// Runs once for each email element, even one with no address child, which is then added
		// with an empty login string.
		userElement.getChild("login").getChild("emails").getChild("email").setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				m_userData.AddEmailLogin(currentLogin.Login, currentLogin.Verified);
			}
		});
	}
	
	private void PopulatePhoneData(Element userElement)
	{
		// Phones follow the same reset, fill and add cycle as emails, with their own scratch
		// object, so email and phone entries never share state.
		final LoginData currentLogin = new LoginData();
		
		userElement.getChild("login").getChild("phones").getChild("phone").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				currentLogin.Login = "";
				currentLogin.Verified = false;
			}
		});

		
		userElement.getChild("login").getChild("phones").getChild("phone").getChild("number").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (TextUtils.isEmpty(body) == false)
				{
					currentLogin.Login = body;
				}
			}
		});
		
		userElement.getChild("login").getChild("phones").getChild("phone").getChild("status").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (TextUtils.isEmpty(body) == false)
				{
					if (body.equalsIgnoreCase("verified"))
					{
						currentLogin.Verified = true;
					}
					else if (body.equalsIgnoreCase("unverified"))
					{
						currentLogin.Verified = false;
					}
					else
					{
						Logger.e(TAG, "Unknown status: "+body);
					}
				}
			}
		});
		
		// Each phone element ends with exactly one AddPhoneLogin call, carrying the number and
		// verified flag collected since its start.
		userElement.getChild("login").getChild("phones").getChild("phone").setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				m_userData.AddPhoneLogin(currentLogin.Login, currentLogin.Verified);
			}
		});
	}
}
