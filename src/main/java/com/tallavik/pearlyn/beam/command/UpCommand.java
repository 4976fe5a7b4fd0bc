/*
 * Sends the up arrow with the caller's state and, only in button navigation mode, buzzes once per
 * press through a static latch.
 */
package com.tallavik.pearlyn.beam.command;

import android.util.Log;
import android.view.KeyEvent;

import com.tallavik.pearlyn.beam.core.BeamApplication;
import com.tallavik.pearlyn.beam.utils.Action;
import com.tallavik.pearlyn.beam.utils.HapticHelper;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;

public class UpCommand implements ICommand {

    /**
     * Static, so one latch serves all UpCommand instances.
     */
    private static boolean pressed = false;

    @Override
    public void perform(Action action, int state) {
        Log.v("ICommand", "up key pressed, state=" + state);
        BeamApplication.getInstance().sendKey(KeyEvent.KEYCODE_DPAD_UP, state);
        // In button mode, down (0) buzzes and latches, and up (1) clears it. Outside button mode
        // nothing buzzes.
        if (!pressed && SettingsHelper.getNavigationMode() == SettingsHelper.BUTTON_MODE) {
            pressed = true;
            HapticHelper.buzz(20);
        } else if (state == KeyEvent.ACTION_UP) {
            pressed = false;
        }
    }
}
