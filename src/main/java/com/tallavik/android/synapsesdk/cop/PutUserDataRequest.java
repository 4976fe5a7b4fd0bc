/*
 * Turns a UserData profile into a user-update body holding the user's ID and token plus only the
 * fields the profile reports as present, and posts it to the user post path. Birthdates are split
 * into parts, fitness values are grouped, and an avatar is sent as Base64 PNG.
 */
package com.tallavik.android.synapsesdk.cop;

import android.graphics.Bitmap;
import android.util.Base64;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.SynapseSDK;
import com.tallavik.android.synapsesdk.UserData;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PutUserDataRequest extends CopRequest
{
	private CopResponse m_response;

	public PutUserDataRequest(IRazerUser current, UserData profile)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<COP>\n");

		sb.append("  <User>\n");
		sb.append("    ").append(BuildTag("ID", current.GetId()));
		sb.append("    ").append(BuildTag("Token", current.GetToken()));
		if (profile.HasRazerId())
		{
			sb.append("    ").append(BuildTag("razer-id", profile.GetRazerId()));
		}
		if (profile.HasLastName())
		{
			sb.append("    ").append(BuildTag("LastName", profile.GetLastName()));
		}
		if (profile.HasFirstName())
		{
			sb.append("    ").append(BuildTag("FirstName", profile.GetFirstName()));
		}
		if (profile.HasNickname())
		{
			sb.append("    ").append(BuildTag("Nickname", profile.GetNickname()));
		}
		if (profile.HasGender())
		{
			// The enum constant's name is sent as is, with its original case.
			sb.append("    ").append(BuildTag("Gender", profile.GetGender().name()));
		}
		if (profile.HasBirthdate())
		{
			//BirthYear, BirthMonth, BirthDay
			GregorianCalendar ddn = new GregorianCalendar();
			// The fields below are taken in the device's default time zone, so a date stored near
			// midnight can shift by a day.
			ddn.setTime(profile.GetBirthdate());
			sb.append("    ").append(BuildTag("BirthYear", ddn.get(Calendar.YEAR)));
			// Calendar months run 0 to 11, so March reads as 2 and is sent as 3.
			sb.append("    ").append(BuildTag("BirthMonth", ddn.get(Calendar.MONTH) + 1));
			sb.append("    ").append(BuildTag("BirthDay", ddn.get(Calendar.DAY_OF_MONTH)));
		}

		// The fitnessInfo wrapper is written only when at least one of its three children will be.
		if (profile.HasWeight() || profile.HasHeight() || profile.HasFitnessUnit())
		{
			sb.append("    <fitnessInfo>\n");
			if (profile.HasWeight()) sb.append("      ").append(BuildTag("weight", profile.GetWeight()));
			if (profile.HasHeight()) sb.append("      ").append(BuildTag("height", profile.GetHeight()));
			// Lower-casing with Locale.US keeps the unit name stable on devices whose language has
			// other casing rules.
			if (profile.HasFitnessUnit()) sb.append("      ").append(BuildTag("unit", profile.GetFitnessUnit().name().toLowerCase(Locale.US)));
			sb.append("    </fitnessInfo>\n");
		}

		if (profile.HasLanguage()) sb.append("    ").append(BuildTag("Language", profile.GetLanguage().GetCopValue()));
		if (profile.HasLocale()) sb.append("    ").append(BuildTag("Locale", profile.GetLocale()));
		if (profile.HasAvatar()) sb.append(BuildAvatarString(profile.GetAvatar()));

		sb.append("  </User>\n");

		//Add Service code
		sb.append("  <ServiceCode>").append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");

		sb.append("</COP>\n");

		m_request = sb.toString();
		m_response = new CopResponse();
	}

	public boolean Execute()
	{
		boolean bOk = false;

		try
		{
			String xmlResponse = ExecuteRequest();
			m_response.Parse(xmlResponse);
			bOk = m_response.IsSucces();
		}
		catch (Exception e)
		{
			Logger.e("PutUserDataRequest", "Execute failed", e);
		}

		return bOk;
	}

	public CopResponse GetResponse()
	{
		return m_response;
	}

	protected String GetUrl()
	{
		return URL.concat("/5/user/post");
	}

	private String BuildAvatarString(Bitmap _avatar)
	{
		String sResult = "";

		if (_avatar != null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect.
			_avatar.compress(Bitmap.CompressFormat.PNG, 100, baos);
			StringBuilder sb = new StringBuilder();
			sb.append("    <Avatar>");
			// Base64.DEFAULT breaks the output into lines and adds a trailing newline, so the
			// Avatar text contains line breaks.
			sb.append(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
			sb.append("</Avatar>\n");
			sResult = sb.toString();
		}

		return sResult;
	}
}
