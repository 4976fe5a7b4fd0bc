/*
 * Logs through static methods that do nothing unless the package-private enableLOG flag is set,
 * and the flag starts false. Messages pass through Utility.buildString first.
 */
package com.tallavik.android.synapsesdk;

import android.util.Log;

public class Logger {
	static boolean enableLOG = false;

	public static void i(String tag, String message) {
		if (enableLOG)
			Log.i(tag, Utility.buildString(message));
	}



	public static void e(String tag, String message, Throwable e) {
		if (enableLOG)
			Log.e(tag, Utility.buildString(message), e);
	}

	/**
	 * Without a throwable, the message goes through longInfo, so long text is split and written at
	 * error level.
	 */
	public static void e(String tag, String message) {
		if (enableLOG)
			longInfo(tag, Utility.buildString(message));
	}

	// Logcat truncates long entries, so the message is written in 4000-character chunks.
	public static void longInfo(String TAG, String str) {
		// For example, 9000 characters are written as 4000, 4000 and 1000. Unlike the other
		// methods, this one ignores enableLOG.
		if(str.length() > 4000) {
			Log.e(TAG, str.substring(0, 4000));
			longInfo(TAG, str.substring(4000));
		} else
			Log.e(TAG, str);
	}



	public static void e(String tag, boolean b) {
		if (enableLOG)
			Log.e(tag, Utility.buildString("" + b));
	}

	public static void e(String tag, int i) {
		if (enableLOG)
			Log.e(tag, Utility.buildString(i));
	}

	public static void d(String tag, String message) {
		if (enableLOG)
			Log.d(tag, Utility.buildString(message));
	}

	public static void e(String message) {
		if (enableLOG)
			Log.e("LOG", Utility.buildString(message));
	}

	public static void e(int i) {
		if (enableLOG)
			Log.e("LOG", Utility.buildString(i));
	}
}
