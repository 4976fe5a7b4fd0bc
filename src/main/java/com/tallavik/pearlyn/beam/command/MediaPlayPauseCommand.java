package com.tallavik.pearlyn.beam.command;

import android.util.Log;
import android.view.KeyEvent;

import com.tallavik.pearlyn.beam.core.BeamApplication;
import com.tallavik.pearlyn.beam.utils.Action;
import com.tallavik.pearlyn.beam.utils.HapticHelper;

public class MediaPlayPauseCommand implements ICommand {

    private static boolean pressed = false;

    @Override
    public void perform(Action action, int state) {
        Log.v("ICommand", "play/pause key pressed, state=" + state);
        BeamApplication.getInstance().sendKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, state);
        // Buzz once per press: the first call sets the static latch and a later call with state 1
        // clears it.
        if (!pressed) {
            pressed = true;
            HapticHelper.buzz(20);
        } else if (state == KeyEvent.ACTION_UP) {
            pressed = false;
        }
    }
}
