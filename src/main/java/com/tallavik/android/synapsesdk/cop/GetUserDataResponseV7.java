/*
 * Turns a user-data XML reply into a UserDataV7 by registering android.sax listeners under the
 * root's User child. Parse only wires these listeners; the values arrive as each matching element
 * ends while a document is parsed through that root. Each text listener skips empty bodies and
 * wraps its work in a try/catch that logs a bad value and leaves that field unset, so one
 * malformed element does not stop the others. Birth date parts pass through three shared fields so
 * the date is rebuilt as each part arrives. Email and phone entries each reuse one LoginData that
 * is reset when an entry starts and added to the user data when it ends.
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
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.LoginData;
import com.tallavik.android.synapsesdk.UserDataV7;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.xml.sax.Attributes;

/**
 * Keeps the parsed result in m_userData, and keeps the birth date parts in fields so that they
 * outlive a single listener call.
 */
public class GetUserDataResponseV7 extends CopResponse
{
    private static final String TAG = "GetUserDataResponse";
    /**
     * Birth date parts shared by the BirthYear, BirthMonth and BirthDay listeners; m_birthMonth
     * holds the zero-based index that GregorianCalendar expects.
     */
    private int m_birthYear;
    private int m_birthMonth;
    private int m_birthDay;
    private UserDataV7 m_userData;

    /**
     * Returns null until Parse has run. After that it returns the object the listeners fill, so it
     * is complete only once the whole document has been parsed.
     */
    public UserDataV7 GetUserDataV7()
    {
        return m_userData;
    }

    /**
     * Resets state and registers listeners only; nothing is read here, and no field changes until
     * elements are parsed through responseRoot.
     */
    @Override
    protected void Parse(RootElement responseRoot)
    {
        // A fresh UserDataV7 is made on every Parse call. The listeners read the m_userData field
        // when they fire rather than capturing this object, so they always write to the latest
        // one.
        m_userData = new UserDataV7();

        // Defaults used when a birth part is missing: the current year, month 0 (January) and day
        // 1. For example, a reply with only BirthYear 1990 gives 1 January 1990.
        m_birthYear = Calendar.getInstance().get(Calendar.YEAR);
        m_birthMonth = 0;
        m_birthDay = 1;

        // Every listener below hangs off this child, so data outside the User element directly
        // under the root is never read.
        Element userElement = responseRoot.getChild("User");

        // A text listener receives the element's whole text at its end tag; an empty body leaves
        // the field as UserDataV7 constructed it.
        userElement.getChild("razer-id").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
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

        userElement.getChild("LastName").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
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

        userElement.getChild("FirstName").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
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

        userElement.getChild("Nickname").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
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

        userElement.getChild("City").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
                    {
                        m_userData.SetCity(body);
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating Nickname", ex);
                }
            }
        });

        userElement.getChild("Country").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
                    {
                        m_userData.SetCountry(body);
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating Nickname", ex);
                }
            }
        });

        userElement.getChild("Gender").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    // Matching ignores case, so "Female" maps to Gender.female. An empty body is
                    // skipped without a log, and any other text is logged and leaves the gender
                    // unset.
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
                        Logger.d(TAG, "Unrecognized gender: " + body);
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating Gender", ex);
                }
            }
        });

        // The height and weight units are read from separate fitnessInfo children with the same
        // case-insensitive metric or imperial match; an unknown value is logged and leaves that
        // unit unset.
        userElement.getChild("fitnessInfo").getChild("unit-height").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                try
                {
                    if (body.equalsIgnoreCase("metric"))
                    {
                        m_userData.SetHeightFitnessUnit(FitnessUnit.Metric);
                    }
                    else if (body.equalsIgnoreCase("imperial"))
                    {
                        m_userData.SetHeightFitnessUnit(FitnessUnit.Imperial);
                    }
                    else if (body.length() != 0)
                    {
                        Logger.d(TAG, "Unrecognized fitness unit: " + body);
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating fitness unit", ex);
                }
            }
        });

        userElement.getChild("fitnessInfo").getChild("unit-weight").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                try
                {
                    if (body.equalsIgnoreCase("metric"))
                    {
                        m_userData.SetWeightFitnessUnit(FitnessUnit.Metric);
                    }
                    else if (body.equalsIgnoreCase("imperial"))
                    {
                        m_userData.SetWeightFitnessUnit(FitnessUnit.Imperial);
                    }
                    else if (body.length() != 0)
                    {
                        Logger.d(TAG, "Unrecognized fitness unit: " + body);
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating fitness unit", ex);
                }
            }
        });

        userElement.getChild("fitnessInfo").getChild("weight").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
                    {
                        // Float.valueOf accepts text such as "72.5". Text such as "72kg" throws
                        // NumberFormatException, which the catch logs, and the weight stays unset.
                        m_userData.SetWeight(Float.valueOf(body));
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating weight", ex);
                }
            }
        });

        userElement.getChild("fitnessInfo").getChild("height").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
                    {
                        // Parsed the same way as weight; non-numeric text is logged and skipped.
                        m_userData.SetHeight(Float.valueOf(body));
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating height", ex);
                }
            }
        });

        userElement.getChild("fitnessInfo").getChild("time-zone").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
                    {
                        m_userData.SetTimezone(body);
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating time zone", ex);
                }
            }
        });

        userElement.getChild("fitnessInfo").getChild("push-notifications").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
                    {
                        // Only the integer 1 enables the flag: "1" gives true, while "0" or "2"
                        // give false. Non-integer text such as "true" throws, is logged, and
                        // leaves the flag unset.
                        m_userData.SetPushNotification(Integer.valueOf(body) == 1);
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating push notification", ex);
                }
            }
        });

        userElement.getChild("fitnessInfo").getChild("automatic-time-zone").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
                    {
                        // Same rule as push notifications: only "1" turns on the automatic time
                        // zone.
                        boolean isAuto = Integer.valueOf(body) == 1;
                        m_userData.SetAutoTimezone(isAuto);
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating auto time zone", ex);
                }
            }
        });

        userElement.getChild("fitnessInfo").getChild("automatic-location").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
                    {
                        // Same rule again: only "1" turns on the automatic location.
                        boolean isAuto = Integer.valueOf(body) == 1;
                        m_userData.SetAutoLocation(isAuto);
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating auto time zone", ex);
                }
            }
        });

        userElement.getChild("Language").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
                    {
                        // Codes are compared ignoring case against the cop.Language constants, so
                        // "DE" also maps to German. Every test is an exact match, so testing "fr"
                        // before "fr-CA" never catches "fr-CA".
                        if (body.equalsIgnoreCase(com.tallavik.android.synapsesdk.cop.Language.LANGUAGE_GERMAN))
                        {
                            m_userData.SetLanguage(com.tallavik.android.synapsesdk.Language.German);
                        }
                        else if (body.equalsIgnoreCase(com.tallavik.android.synapsesdk.cop.Language.LANGUAGE_ENGLISH))
                        {
                            m_userData.SetLanguage(com.tallavik.android.synapsesdk.Language.English);
                        }
                        else if (body.equalsIgnoreCase(com.tallavik.android.synapsesdk.cop.Language.LANGUAGE_SPANISH))
                        {
                            m_userData.SetLanguage(com.tallavik.android.synapsesdk.Language.Spanish);
                        }
                        else if (body.equalsIgnoreCase(com.tallavik.android.synapsesdk.cop.Language.LANGUAGE_FRENCH))
                        {
                            m_userData.SetLanguage(com.tallavik.android.synapsesdk.Language.French);
                        }
                        else if (body.equalsIgnoreCase("fr-CA"))
                        {
                            m_userData.SetLanguage(com.tallavik.android.synapsesdk.Language.FrenchCanadian);
                        }
                        else if (body.equalsIgnoreCase(com.tallavik.android.synapsesdk.cop.Language.LANGUAGE_JAPANESE))
                        {
                            m_userData.SetLanguage(com.tallavik.android.synapsesdk.Language.Japanese);
                        }
                        else if (body.equalsIgnoreCase(com.tallavik.android.synapsesdk.cop.Language.LANGUAGE_KOREAN))
                        {
                            m_userData.SetLanguage(com.tallavik.android.synapsesdk.Language.Korean);
                        }
                        else if (body.equalsIgnoreCase(com.tallavik.android.synapsesdk.cop.Language.LANGUAGE_PORTUGUESE))
                        {
                            m_userData.SetLanguage(com.tallavik.android.synapsesdk.Language.Portuguese);
                        }
                        else if (body.equalsIgnoreCase(com.tallavik.android.synapsesdk.cop.Language.LANGUAGE_RUSSIAN))
                        {
                            m_userData.SetLanguage(com.tallavik.android.synapsesdk.Language.Russian);
                        }
                        else if (body.equalsIgnoreCase(com.tallavik.android.synapsesdk.cop.Language.LANGUAGE_SIMPLIFIED_CHINESE))
                        {
                            m_userData.SetLanguage(com.tallavik.android.synapsesdk.Language.ChineseSimplified);
                        }
                        else if (body.equalsIgnoreCase(com.tallavik.android.synapsesdk.cop.Language.LANGUAGE_TRADIONAL_CHINESE))
                        {
                            m_userData.SetLanguage(com.tallavik.android.synapsesdk.Language.ChineseTraditional);
                        }
                        else
                        {
                            Logger.d(TAG, "Unrecognized language: " + body);
                        }
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating weight", ex);
                }
            }
        });

        userElement.getChild("Locale").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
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

        userElement.getChild("Avatar").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
                    {
                        // The URL is stored before the download. If HttpGetBitmap throws, the
                        // catch logs it and the URL stays set without an avatar image.
                        m_userData.SetAvatarUrl(body);
                        // The bitmap is fetched inside the listener, so parsing does not move past
                        // the Avatar element until this HTTP call returns.
                        m_userData.SetAvatar(HttpUtility.getInstance().HttpGetBitmap(body));
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating avatar", ex);
                }
            }
        });

        userElement.getChild("AboutMe").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
                    {
                        m_userData.SetAboutMe(body);
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating Nickname", ex);
                }
            }
        });

        // These listeners are registered after the others. Registration order does not affect
        // results, because each listener fires when its own element ends in the document.
        PopulateBirthDate(userElement);

        PopulateEmailData(userElement);
        PopulatePhoneData(userElement);
    }

    /**
     * Each birth part listener stores its own part and then rebuilds the full date from all three
     * fields. The final birthdate therefore reflects every part received, in whatever order the
     * parts arrive. For example, BirthYear 1990, BirthMonth 7 and BirthDay 15 store month index 6
     * and give 15 July 1990.
     */
    private void PopulateBirthDate(Element userElement)
    {
        userElement.getChild("BirthYear").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
                    {
                        // A non-integer year throws before m_birthYear changes, so the catch keeps
                        // any birthdate that an earlier part had set.
                        m_birthYear = Integer.valueOf(body);

                        // The time is midnight in the default time zone. GregorianCalendar is
                        // lenient by default, so out-of-range parts roll over: BirthDay 31 with
                        // BirthMonth 2 (index 1) in 1990 gives 3 March 1990.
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

        userElement.getChild("BirthMonth").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
                    {
                        // The reply's month counts from one and Calendar months count from zero,
                        // so 1 becomes 0 (January) and 12 becomes 11 (December). A month of 13
                        // becomes index 12 and rolls into January of the next year.
                        m_birthMonth = Integer.valueOf(body)-1;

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

        userElement.getChild("BirthDay").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    if (!TextUtils.isEmpty(body))
                    {
                        // Days of the month count from one in both the reply and Calendar, so the
                        // value is stored unchanged.
                        m_birthDay = Integer.valueOf(body);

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

    /**
     * Collects each login/emails/email entry in a shared LoginData and adds it to m_userData when
     * that entry's element ends.
     */
    private void PopulateEmailData(Element userElement)
    {
        // One LoginData serves every email entry; it is final so the listeners can capture it. It
        // is reset at each entry's start, because otherwise an entry that lacks an address or
        // status would carry over the previous entry's values.
        final LoginData currentLogin = new LoginData();

        userElement.getChild("login").getChild("emails").getChild("email").setStartElementListener(new StartElementListener()
        {
            public void start(Attributes attributes)
            {
                currentLogin.Login = "";
                currentLogin.Verified = false;
            }
        });

        userElement.getChild("login").getChild("emails").getChild("email").getChild("address").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                // An empty address leaves Login as the empty string set by the start listener, and
                // that empty login is still added when the entry ends.
                if (!TextUtils.isEmpty(body))
                {
                    currentLogin.Login = body;
                }
            }
        });

        userElement.getChild("login").getChild("emails").getChild("email").getChild("status").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                if (!TextUtils.isEmpty(body))
                {
                    // Status matching ignores case. An unknown value is logged and leaves Verified
                    // unchanged, which means false unless an earlier status in the same entry said
                    // verified.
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
                        Logger.e(TAG, "Unknown status: " + body);
                    }
                }
            }
        });

        userElement.getChild("login").getChild("emails").getChild("email").setEndElementListener(new EndElementListener()
        {
            public void end()
            {
                // Runs once per email element, so two entries add two logins even when they share
                // an address.
                m_userData.AddEmailLogin(currentLogin.Login, currentLogin.Verified);
            }
        });
    }

    /**
     * Mirrors PopulateEmailData for login/phones/phone entries, reading the number child and
     * calling AddPhoneLogin. It uses its own LoginData, so email and phone entries never share
     * state.
     */
    private void PopulatePhoneData(Element userElement)
    {
        final LoginData currentLogin = new LoginData();

        userElement.getChild("login").getChild("phones").getChild("phone").setStartElementListener(new StartElementListener()
        {
            public void start(Attributes attributes)
            {
                // The reset runs for each phone, so a phone with no number or status adds an
                // empty, unverified login instead of the previous phone's values.
                currentLogin.Login = "";
                currentLogin.Verified = false;
            }
        });

        userElement.getChild("login").getChild("phones").getChild("phone").getChild("number").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                if (!TextUtils.isEmpty(body))
                {
                    currentLogin.Login = body;
                }
            }
        });

        userElement.getChild("login").getChild("phones").getChild("phone").getChild("status").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                if (!TextUtils.isEmpty(body))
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
                        Logger.e(TAG, "Unknown status: " + body);
                    }
                }
            }
        });

        userElement.getChild("login").getChild("phones").getChild("phone").setEndElementListener(new EndElementListener()
        {
            public void end()
            {
                // Adds the values gathered since this phone element started.
                m_userData.AddPhoneLogin(currentLogin.Login, currentLogin.Verified);
            }
        });
    }
}
