/*
 * Gives SDK code one place to save, read and delete typed values by key. Each static method
 * forwards to SharedPrefHelper and adds the fixed store name FILE_NAME and the SDK-wide
 * SynapseSDK.AppContext, so every method here works on the same store. The save overload that runs
 * is picked by the static type of the value passed in.
 */
package com.tallavik.android.synapsesdk;

import java.util.Set;

import org.json.JSONObject;

public class SynapseSharedPrefHelper {

	/**
	 * Passed on every call. It is not final, so changing it at run time would send later reads and
	 * writes to a different store.
	 */
	private static String FILE_NAME = "SynapseSDK";

	public static void deleteData(String key) {
		// AppContext is read at each call rather than kept here, so every method uses whatever
		// context SynapseSDK holds when it runs.
		SharedPrefHelper.deleteData(FILE_NAME, SynapseSDK.AppContext, key);
	}

	// / <summary>Saves a string value into local storage based on key name</summary>
	public static void saveData(String key, String data) {
		SharedPrefHelper.saveData(FILE_NAME, SynapseSDK.AppContext, key, data);
	}

	/**
	 * JSONObject has its own overload, so a JSON value goes to SharedPrefHelper unchanged and is
	 * not turned into text here.
	 */
	public static void saveData(String key, JSONObject data) {
		SharedPrefHelper.saveData(FILE_NAME, SynapseSDK.AppContext, key, data);
	}

	public static void saveData(String key, boolean data) {
		SharedPrefHelper.saveData(FILE_NAME, SynapseSDK.AppContext, key, data);
	}

	public static void saveData(String key, float data) {
		SharedPrefHelper.saveData(FILE_NAME, SynapseSDK.AppContext, key, data);
	}

	public static void saveData(String key, int data) {
		SharedPrefHelper.saveData(FILE_NAME, SynapseSDK.AppContext, key, data);
	}

	public static void saveData(String key, long data) {
		SharedPrefHelper.saveData(FILE_NAME, SynapseSDK.AppContext, key, data);
	}

	public static void saveData(String key, Set<String> data) {
		SharedPrefHelper.saveData(FILE_NAME, SynapseSDK.AppContext, key, data);
	}

	public static String getStringData(String key) {
		return SharedPrefHelper.getStringData(FILE_NAME, SynapseSDK.AppContext, key);
	}

	public static boolean getBooleanData(String key) {
		return SharedPrefHelper.getBooleanData(FILE_NAME, SynapseSDK.AppContext, key);
	}

	public static float getFloatData(String key) {
		return SharedPrefHelper.getFloatData(FILE_NAME, SynapseSDK.AppContext, key);
	}

	public static int getIntData(String key) {
		return SharedPrefHelper.getIntData(FILE_NAME, SynapseSDK.AppContext, key);
	}

	public static long getLongData(String key) {
		return SharedPrefHelper.getLongData(FILE_NAME, SynapseSDK.AppContext, key);
	}

	public static Set<String> getStringSetData(String key) {
		return SharedPrefHelper.getStringSetData(FILE_NAME, SynapseSDK.AppContext, key);
	}
}
