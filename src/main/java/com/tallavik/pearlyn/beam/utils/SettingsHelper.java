/*
 * Reads and writes the app's persisted settings in the default SharedPreferences: last connected
 * device, a first-gesture-launch flag, navigation mode, inverted axis, double tap and audio
 * output. Every accessor is static and fetches the preferences through the static context field,
 * so newInstance must run before any getter or setter; the instance it creates holds no state of
 * its own. Each setter saves with apply, which updates the in-memory preferences at once and
 * writes to disk in the background.
 */
package com.tallavik.pearlyn.beam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsHelper
{
    private final static String FIRST_GESTURE_LAUNCH = "FirstGestureLaunch";
    private final static String INVERT_AXIS_SETTING = "InvertAxisSetting";
    private final static String SINGLE_TAP_SETTING = "SingleTapSetting";
    private final static String AUDIO_OUT_SETTING = "AudioOutSetting";
    private final static String DOUBLE_TAP_SETTING = "DoubleTapSetting";
    private final static String LAST_CONNECTED_DEVICE = "LastConnectedDevice";
    private final static String NAVIGATION_MODE = "NavigationMode";

    /**
     * Values stored under NAVIGATION_MODE; setNavigationMode stores whatever int it is given, and
     * getNavigationMode falls back to BUTTON_MODE when nothing is stored.
     */
    public final static int BUTTON_MODE = 0;
    public final static int GESTURE_MODE = 1;
    private static SettingsHelper instance;
    /**
     * Used by every static accessor; replaced, together with instance, on each newInstance call.
     */
    private static Context context;

    /**
     * Protected so instances come from newInstance or a subclass; getInstance returns null until
     * newInstance has run.
     */
    protected SettingsHelper() {
    }

    public static void newInstance(Context context) {
        instance = new SettingsHelper();
        SettingsHelper.context = context;
    }

    public static SettingsHelper getInstance() {
        return instance;
    }

    public static String getLastConnectedDevice(){
        // Returns null until an address has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LAST_CONNECTED_DEVICE, null);
    }

    public static void setLastConnectedDevice(String address){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putString(LAST_CONNECTED_DEVICE, address);
        mEditor.apply();
    }

    public static boolean isFirstGestureLaunch(){
        // Defaults to true, so a fresh install counts as a first launch until false is stored
        // through setIsFirstGestureLaunch.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FIRST_GESTURE_LAUNCH, true);
    }

    public static void setIsFirstGestureLaunch(boolean firstLaunch){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putBoolean(FIRST_GESTURE_LAUNCH, firstLaunch);
        mEditor.apply();
    }

    public static int getNavigationMode(){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(NAVIGATION_MODE, BUTTON_MODE);
    }

    public static void setNavigationMode(int mode){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putInt(NAVIGATION_MODE, mode);
        mEditor.apply();
    }

    public static boolean isInvertAxis(){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(INVERT_AXIS_SETTING, false);
    }

    public static void setIsInvertAxis(boolean invertAxis){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putBoolean(INVERT_AXIS_SETTING, invertAxis);
        mEditor.apply();
    }



    public static boolean isDoubleTap(){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DOUBLE_TAP_SETTING, false);
    }

    public static void setIsDoubleTap(boolean doubleTap){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putBoolean(DOUBLE_TAP_SETTING, doubleTap);
        mEditor.apply();
    }

    public static boolean isAudioOut(){
        // Defaults to true, unlike invert axis and double tap, which default to false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AUDIO_OUT_SETTING, true);
    }

    public static void setIsAudioOut(boolean audioOut){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putBoolean(AUDIO_OUT_SETTING, audioOut);
        mEditor.apply();
    }
}
