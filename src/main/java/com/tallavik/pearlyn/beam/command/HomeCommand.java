/*
 * Forwards the home key to BeamApplication.sendKey with the caller's state, then buzzes for 20 on
 * every call.
 */
package com.tallavik.pearlyn.beam.command;

import android.util.Log;
import android.view.KeyEvent;

import com.tallavik.pearlyn.beam.core.BeamApplication;
import com.tallavik.pearlyn.beam.utils.Action;
import com.tallavik.pearlyn.beam.utils.HapticHelper;

public class HomeCommand implements ICommand {

    @Override
    public void perform(Action action, int state) {
        Log.v("ICommand", "home key pressed, state=" + state);
        BeamApplication.getInstance().sendKey(KeyEvent.KEYCODE_HOME, state);
        // With no latch, each call buzzes, so a down and up pair gives two buzzes.
        HapticHelper.buzz(20);
    }
}
