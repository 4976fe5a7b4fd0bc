package com.tallavik.android.synapsesdk.cop;

import android.text.TextUtils;

import com.tallavik.android.synapsesdk.IRazerUser;
import com.tallavik.android.synapsesdk.Logger;
import com.tallavik.android.synapsesdk.LoginType;
import com.tallavik.android.synapsesdk.SynapseSDK;

/**
 * Updates the user's login information
 * @see UpdateType
 */
public class UpdateLoginRequest extends CopRequest
{
	/**
	 * Specifies the type of update to the user's login information
	 */
	public enum UpdateType {
		/**
		 * Adding a login ID (email/phone) to a account
		 */
		Add,
		/**
		 * Removing a login ID (email/phone) from a account
		 */
		Remove
	}
	
	private CopResponse m_response;
	
	/**
	 * Constructs a request to update the user's login information without providing the password
	 * @param loginId The login ID (email/phone)
	 * @param loginType The login type
	 * @param updateType The type of update
	 */
	public UpdateLoginRequest(IRazerUser currentUser, String loginId, LoginType loginType, UpdateType updateType)
	{
		set(currentUser, loginId, "", "", loginType, updateType);
	}
	
	/**
	 * Constructs a request to update the user's login information
	 * @param loginId The login ID (email/phone)
	 * @param currentPassword The current password
	 * @param newPassword The new password (for updating a password)
	 * @param loginType The login type
	 * @param updateType The type of update
	 */
	public UpdateLoginRequest(IRazerUser currentUser, String loginId, String currentPassword, String newPassword, 
							  LoginType loginType, UpdateType updateType)
	{
		set(currentUser, loginId, currentPassword, newPassword, loginType, updateType);
	}
	
	/**
	 * Used by both constructors. Login type must be Email or Phone and update type Add or Remove,
	 * or IllegalArgumentException is thrown. A null enum reaches name() in the message and throws
	 * NullPointerException instead.
	 */
	private void set(IRazerUser currentUser, String loginId, String currentPassword, String newPassword, 
			  		 LoginType loginType, UpdateType updateType)
	{
		String loginTypeTag;
		String methodTag;
		
		if (loginType == LoginType.Email) {
			loginTypeTag = "email";
		} else if (loginType == LoginType.Phone) {
			loginTypeTag = "phone";
		} else {
			throw new IllegalArgumentException("Invalid login ID type: " + loginType.name());
		}
		
		if (updateType == UpdateType.Add) {
			methodTag = "add";
		} else if (updateType == UpdateType.Remove) {
			methodTag = "remove";
		} else {
			throw new IllegalArgumentException("Invalid update type: " + updateType.name());
		}
		
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<COP>\n");
		requestBuilder.append("  <User>\n");
		requestBuilder.append("    ").append(BuildTag("ID", currentUser.GetId()));
		requestBuilder.append("    ").append(BuildTag("Token", currentUser.GetToken()));
		// Password elements are sent only when currentPassword is non-empty. The constructor
		// without passwords passes "", so it omits both. Once a current password is given,
		// new-password is sent even if empty.
		if (!TextUtils.isEmpty(currentPassword)) {
			requestBuilder.append("    ").append(BuildTag("password", currentPassword));
			requestBuilder.append("    ").append(BuildTag("new-password", newPassword));
		}
		// The login block holds the id under its type tag followed by the action. For example, an
		// email tag with loginId, then method "add".
		requestBuilder.append("    <login>\n");
		requestBuilder.append("      ").append(BuildTag(loginTypeTag, loginId));
		requestBuilder.append("      ").append(BuildTag("method", methodTag));
		requestBuilder.append("    </login>\n");
		requestBuilder.append("  </User>\n");
		// The service code is zero-padded to four digits, so 7 becomes "0007".
		requestBuilder.append("  <ServiceCode>")
				.append(String.format("%04d", SynapseSDK.GetInstance().GetServiceCode())).append("</ServiceCode>\n");
		requestBuilder.append("</COP>\n");
		m_request = requestBuilder.toString();
		m_response = new CopResponse();
	}
	
	/**
	 * Executes the request
	 * @return true if request is successful, otherwise false
	 */
	public boolean Execute()
	{
		// A thrown exception and a failed response both return false.
		boolean result = true;
		try {
			String rawResponse = ExecuteRequest();
			m_response.Parse(rawResponse);
			result = m_response.IsSucces();
		} catch (Exception ex) {
			Logger.e("UpdateLoginRequest", "Execute failed", ex);
			result = false;
		}
		return result;
	}
	
	/**
	 * Gets the response
	 * @return The response
	 */
	public CopResponse GetResponse()
	{
		return m_response;
	}
	
	/**
	 * Gets the URL
	 * @see CopRequest#GetUrl
	 */
	protected String GetUrl()
	{
		return URL + "/5/user/post";
	}
}
