/*
 * Holds string keys for a device UUID and for OS and device details, such as the build,
 * manufacturer, model and utility version.
 */
package com.tallavik.android.synapsesdk;

public class Constants {
	public final static String KEY_UUID = "UUID";
	public final static String OS_TYPE = "OS_TYPE";
	public final static String OS_VERSION = "OS_VERSION";
	public final static String DEVICE_BUILD= "DEVICE_BUILD";
	public final static String DEVICE_MANUFACTURER = "DEVICE_MANUFACTURER";
	public final static String DEVICE_MODEL = "DEVICE_MODEL";
	public final static String NABU_UTILITY_VERSION = "NABU_UTILITY_VERSION";
}
