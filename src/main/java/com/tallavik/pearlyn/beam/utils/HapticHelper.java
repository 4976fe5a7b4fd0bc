/*
 * Vibrates the phone briefly for haptic feedback, 35 ms by default, and does nothing on devices
 * without a vibrator.
 */
package com.tallavik.pearlyn.beam.utils;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.tallavik.pearlyn.beam.core.BeamApplication;

public class HapticHelper {
    private static Vibrator vibrator;
    private static View view;

    public static void buzz() {
        buzz(35);
    }

    public static void buzz(int milliseconds) {
        // The vibrator service is fetched again on every call, and the static field keeps only the
        // latest one.
        vibrator = (Vibrator) BeamApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator.hasVibrator()) {
            vibrator.vibrate(milliseconds);
        }
    }

}
