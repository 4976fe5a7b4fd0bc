/*
 * Sends screen-view and event hits to Google Analytics through one shared Tracker. getInstance
 * creates the single helper on first use and builds its Tracker from the global_tracker XML
 * configuration, using the context from BeamApplication. Every send method first sets the
 * tracker's screen name and then sends one hit. The hit's screen, category, action and label texts
 * come from string resources resolved by getString. Only the connection-time event adds a numeric
 * value.
 */
package com.tallavik.pearlyn.beam.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.core.BeamApplication;

public class AnalyticsHelper {
    /**
     * Created on the first getInstance call; every later call returns this same helper and its
     * Tracker.
     */
    private static AnalyticsHelper mAnalyticsHelper = null;
    private Tracker mTracker = null;

    public static AnalyticsHelper getInstance() {
        if (mAnalyticsHelper == null) {
            mAnalyticsHelper = new AnalyticsHelper();

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(BeamApplication.getContext());
            // Requires BeamApplication's context to be available at the first call. The tracker is
            // created once, together with the helper.
            mAnalyticsHelper.mTracker = analytics.newTracker(R.xml.global_tracker);
        }

        return mAnalyticsHelper;
    }

    // screens

    public void sendSetupScreen() {
        // The screen name is stored on the Tracker and sent with this hit and later ones, so each
        // method sets it itself rather than relying on whatever was set last.
        mTracker.setScreenName(getString(R.string.analytics_setup_view));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendPairingScreen() {
        mTracker.setScreenName(getString(R.string.analytics_pairing_view));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendRemoteScreen() {
        mTracker.setScreenName(getString(R.string.analytics_remote_view));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendSettingsScreen() {
        mTracker.setScreenName(getString(R.string.analytics_settings_view));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendTutorialScreen() {
        mTracker.setScreenName(getString(R.string.analytics_tutorial_view));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendAboutScreen() {
        mTracker.setScreenName(getString(R.string.analytics_about_view));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Button mode and gesture mode are reported as screen views of their own, each with its own
     * resource name.
     */
    public void sendButtonModeScreen() {
        mTracker.setScreenName(getString(R.string.analytics_button_mode));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendGestureModeScreen() {
        mTracker.setScreenName(getString(R.string.analytics_gesture_mode));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // events

    public void sendVoiceControlEvent() {
        // Events set a screen name too, so this one is attributed to the remote view even if
        // another screen was set last.
        mTracker.setScreenName(getString(R.string.analytics_remote_view));
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.analytics_remote_buttons_category))
                .setAction(getString(R.string.voice_control))
                .setLabel(getString(R.string.voice_control_label))
                .build());
    }

    /**
     * The seconds argument becomes the event value, the only numeric field any of these hits
     * carries. The caller decides how the duration is measured.
     */
    public void sendConnectionTimeEvent(long seconds) {
        mTracker.setScreenName(getString(R.string.analytics_remote_view));
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.analytics_connection_category))
                .setAction(getString(R.string.connection_time))
                .setLabel(getString(R.string.connection_time_label))
                .setValue(seconds)
                .build());
    }

    /**
     * Enable and disable use separate actions and labels under one settings category, so turning
     * the option on and then off sends two distinct events.
     */
    public void sendDoubleTapEnableEvent() {
        mTracker.setScreenName(getString(R.string.analytics_settings_view));
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.analytics_settings_category))
                .setAction(getString(R.string.double_tap_enable))
                .setLabel(getString(R.string.double_tap_enable_label))
                .build());
    }

    public void sendDoubleTapDisableEvent() {
        mTracker.setScreenName(getString(R.string.analytics_settings_view));
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.analytics_settings_category))
                .setAction(getString(R.string.double_tap_disable))
                .setLabel(getString(R.string.double_tap_disable_label))
                .build());
    }

    public void sendInvertAxisEnableEvent() {
        mTracker.setScreenName(getString(R.string.analytics_settings_view));
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.analytics_settings_category))
                .setAction(getString(R.string.invert_axis_enable))
                .setLabel(getString(R.string.invert_axis_enable_label))
                .build());
    }

    public void sendInvertAxisDisableEvent() {
        mTracker.setScreenName(getString(R.string.analytics_settings_view));
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.analytics_settings_category))
                .setAction(getString(R.string.invert_axis_disable))
                .setLabel(getString(R.string.invert_axis_disable_label))
                .build());
    }

    /**
     * Audio output toggles follow the same enable/disable pairing as double tap and invert axis.
     */
    public void sendAudioOutEnableEvent() {
        mTracker.setScreenName(getString(R.string.analytics_settings_view));
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.analytics_settings_category))
                .setAction(getString(R.string.audio_out_enable))
                .setLabel(getString(R.string.audio_out_enable_label))
                .build());
    }

    public void sendAudioOutDisableEvent() {
        mTracker.setScreenName(getString(R.string.analytics_settings_view));
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.analytics_settings_category))
                .setAction(getString(R.string.audio_out_disable))
                .setLabel(getString(R.string.audio_out_disable_label))
                .build());
    }

    /**
     * This launch is counted under the settings screen and settings category, like the toggles
     * above it.
     */
    public void sendLaunchCortexEvent() {
        mTracker.setScreenName(getString(R.string.analytics_settings_view));
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.analytics_settings_category))
                .setAction(getString(R.string.launch_cortex_button))
                .setLabel(getString(R.string.launch_cortex_label))
                .build());
    }

    /**
     * Resolves resource ids through the application context, so the helper needs no Activity and
     * the texts come from the app's resources at send time.
     */
    private String getString(int id) {
        return BeamApplication.getContext().getString(id);
    }
}
