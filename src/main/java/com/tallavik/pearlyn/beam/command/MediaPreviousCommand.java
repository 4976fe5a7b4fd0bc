/*
 * Sends the media-previous key with the caller's state and buzzes once per press, whatever the
 * navigation mode.
 */
package com.tallavik.pearlyn.beam.command;

import android.util.Log;
import android.view.KeyEvent;

import com.tallavik.pearlyn.beam.core.BeamApplication;
import com.tallavik.pearlyn.beam.utils.Action;
import com.tallavik.pearlyn.beam.utils.HapticHelper;

public class MediaPreviousCommand implements ICommand {

    /**
     * Static latch shared by every MediaPreviousCommand instance.
     */
    private static boolean pressed = false;

    @Override
    public void perform(Action action, int state) {
        Log.v("ICommand", "previous key pressed, state=" + state);
        BeamApplication.getInstance().sendKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS, state);
        // Down (0) buzzes and latches, later calls stay silent, and up (1) reopens the latch for
        // the next press.
        if (!pressed) {
            pressed = true;
            HapticHelper.buzz(20);
        } else if (state == KeyEvent.ACTION_UP) {
            pressed = false;
        }
    }
}
