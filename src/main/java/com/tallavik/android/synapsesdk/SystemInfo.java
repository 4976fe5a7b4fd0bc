/*
 * Static helpers that report device and platform facts from Build constants, the default Locale
 * and system properties. No state is kept between calls.
 */
package com.tallavik.android.synapsesdk;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Locale;

public class SystemInfo {
	
	public static String GetOsName() {
		return "Android";
	}
	
	public static String GetOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	public static String GetLocale() {
		// Example: a default locale of en_US comes back as en-US.
		return Locale.getDefault().toString().replace('_', '-');
	}
	
	public static String GetArchitecture() {
		return System.getProperty("os.arch");
	}
	
	public static String GetManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	public static String GetModel() {
		return android.os.Build.MODEL;
	}
	
	public static String GetSku() {
		return "SKU-Undefined";
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String GetSerial() {
		// Build.SERIAL exists from API 9 onward, so older releases get a fixed placeholder
		// instead.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return android.os.Build.SERIAL;
		} else {
			return "SNO-Undefined";
		}
	}
}
