/*
 * One named profile value together with who may see it. The string constructor maps public,
 * private or friends, ignoring case, to an AccessType. Any other text, null included, maps to
 * UNDEFINED.
 */
package com.tallavik.android.synapsesdk;

public class UserProfileItem {
	
	public enum AccessType {
		UNDEFINED,
		PUBLIC,
		FRIENDS,
		PRIVATE,
	}

	public String Name;
	public String Value;
	public AccessType Access;
	
	public UserProfileItem(String name, String value, String access) {
		Name = name;
		Value = value;
		Access = FromString(access);
	}
	
	public UserProfileItem(String name, String value, AccessType access) {
		Name = name;
		Value = value;
		Access = access;
	}
	
	/**
	 * Example: "Friends" gives FRIENDS, and "everyone" gives UNDEFINED.
	 */
	private AccessType FromString(String accessStr) {
		if (accessStr == null) {
			return AccessType.UNDEFINED;
		} else if (accessStr.equalsIgnoreCase("public")) {
			return AccessType.PUBLIC;
		} else if (accessStr.equalsIgnoreCase("private")) {
			return AccessType.PRIVATE;
		} else if (accessStr.equalsIgnoreCase("friends")) {
			return AccessType.FRIENDS;
		} else {
			return AccessType.UNDEFINED;
		}
	}
}
