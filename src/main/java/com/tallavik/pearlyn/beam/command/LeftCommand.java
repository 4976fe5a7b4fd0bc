/*
 * Sends the left arrow with the caller's state and, only in button navigation mode, buzzes once
 * per press through a static latch.
 */
package com.tallavik.pearlyn.beam.command;

import android.util.Log;
import android.view.KeyEvent;

import com.tallavik.pearlyn.beam.core.BeamApplication;
import com.tallavik.pearlyn.beam.utils.Action;
import com.tallavik.pearlyn.beam.utils.HapticHelper;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;

public class LeftCommand implements ICommand {

    /**
     * Static, so the latch is shared across all LeftCommand instances.
     */
    private static boolean pressed = false;

    @Override
    public void perform(Action action, int state) {
        Log.v("ICommand", "left key pressed, state=" + state);
        BeamApplication.getInstance().sendKey(KeyEvent.KEYCODE_DPAD_LEFT, state);
        // In button mode, down (0) buzzes and latches, and up (1) clears. If the first call is
        // already an up, it latches instead and the next press is silent.
        if (!pressed && SettingsHelper.getNavigationMode() == SettingsHelper.BUTTON_MODE) {
            pressed = true;
            HapticHelper.buzz(20);
        } else if (state == KeyEvent.ACTION_UP) {
            pressed = false;
        }
    }
}
