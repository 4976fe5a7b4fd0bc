/*
 * Holds a user's profile as a list of named items plus an avatar bitmap. Building it from a list
 * looks up the item named avatar, ignoring case, and fetches its value through HttpUtility as a
 * bitmap. It then removes that item, so the avatar is reached through GetAvatar rather than the
 * list.
 */
package com.tallavik.android.synapsesdk;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class UserProfile {

	private List<UserProfileItem> m_profileItems;
	private Bitmap m_avatar;
	
	public UserProfile(List<UserProfileItem> profileItems) {
		// The caller's list is kept, not copied, so the removal in DownloadAvatar also changes the
		// list the caller holds.
		m_profileItems = profileItems;
		// Download avatar
		DownloadAvatar();
	}
	
	public UserProfile() {
		m_profileItems = new ArrayList<UserProfileItem>();
	}

	public UserProfileItem GetItem(String name) {
		for (int i = 0; i < m_profileItems.size(); ++i) {
			// The first match wins, so a duplicate name later in the list is never returned.
			if (m_profileItems.get(i).Name.equalsIgnoreCase(name)) {
				return m_profileItems.get(i);
			}
		}
		
		return null;
	}
	
	public Bitmap GetAvatar() {
		return m_avatar;
	}

	public void SetAvatar(Bitmap avatar) {
		m_avatar = avatar;
	}
	
	public List<UserProfileItem> GetProfileItems() {
		return m_profileItems;
	}
	
	private void DownloadAvatar() {
		UserProfileItem avatarItem = GetItem("avatar");
		if (avatarItem != null && !TextUtils.isEmpty(avatarItem.Value)) {
			m_avatar = HttpUtility.getInstance().HttpGetBitmap(avatarItem.Value);			
			// The item is removed whatever HttpGetBitmap returned.
			m_profileItems.remove(avatarItem);
		} else {
			Logger.i("UserProfile", "Avatar not found");
		}			
	}
}
