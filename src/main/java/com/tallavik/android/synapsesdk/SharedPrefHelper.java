/*
 * Static wrappers around Android SharedPreferences for callers that name the preferences file
 * themselves. Each call opens the named file in private mode and does a single put, remove or get.
 * Writes commit synchronously before returning, so a read right after a save sees the new value.
 * Reads return fixed defaults when a key is absent: null for strings and string sets, false for
 * booleans and 0 for numbers. An absent key therefore cannot be told apart from a stored default.
 */
package com.tallavik.android.synapsesdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import org.json.JSONObject;

public class SharedPrefHelper {
    /**
     * commit() writes on the calling thread before returning, unlike apply(), which writes in the
     * background.
     */
    public static void deleteData(String fileName, Context context, String key) {
        SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * SharedPreferences treats putString with a null value like a remove, so a null data removes
     * the key and getStringData then returns null.
     */
    public static void saveData(String fileName, Context context, String key, String data) {
        SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putString(key, data);
        editor.commit();
    }

    /**
     * A null JSONObject writes nothing and leaves any earlier value in place. Otherwise the object
     * is stored as its toString() text, which the caller parses back after getStringData.
     */
    public static void saveData(String fileName, Context context, String key, JSONObject data) {
        if(data != null) {
            SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sf.edit();
            editor.putString(key, data.toString());
            editor.commit();
        }
    }

    public static void saveData(String fileName, Context context, String key, boolean data) {
        SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean(key, data);
        editor.commit();
    }

    public static void saveData(String fileName, Context context, String key, float data) {
        SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putFloat(key, data);
        editor.commit();
    }

    public static void saveData(String fileName, Context context, String key, int data) {
        SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putInt(key, data);
        editor.commit();
    }

    public static void saveData(String fileName, Context context, String key, long data) {
        SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.putLong(key, data);
        editor.commit();
    }

    /**
     * A null or empty set removes the key instead of being stored. In both cases getStringSetData
     * then returns null, never an empty set.
     */
    public static void saveData(String fileName, Context context,String key, Set<String> data) {
        SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        if (data != null && data.size() > 0) {
            editor.putStringSet(key, data);
        }
        else {
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * Shares its key space with the other getters. A key saved under a different type makes
     * SharedPreferences throw ClassCastException here rather than return the default.
     */
    public static String getStringData(String fileName, Context context, String key) {
        SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sf.getString(key, null);
    }

    public static boolean getBooleanData(String fileName, Context context, String key) {
        SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sf.getBoolean(key, false);
    }

    public static float getFloatData(String fileName, Context context, String key) {
        SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sf.getFloat(key, 0);
    }

    /**
     * Example: after saveData(file, ctx, "n", 5) this returns 5. An unknown key returns 0.
     */
    public static int getIntData(String fileName, Context context, String key) {
        SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sf.getInt(key, 0);
    }

    public static long getLongData(String fileName, Context context, String key) {
        SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sf.getLong(key, 0);
    }

    public static Set<String> getStringSetData(String fileName, Context context, String key) {
        SharedPreferences sf = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sf.getStringSet(key, null);
    }

}
