/*
 * Forwards the back key to BeamApplication.sendKey with the caller's state unchanged, then buzzes
 * for 20.
 */
package com.tallavik.pearlyn.beam.command;

import android.util.Log;
import android.view.KeyEvent;

import com.tallavik.pearlyn.beam.core.BeamApplication;
import com.tallavik.pearlyn.beam.utils.Action;
import com.tallavik.pearlyn.beam.utils.HapticHelper;

public class BackCommand implements ICommand {

    @Override
    public void perform(Action action, int state) {
        Log.v("ICommand", "back key pressed, state=" + state);
        BeamApplication.getInstance().sendKey(KeyEvent.KEYCODE_BACK, state);
        // There is no latch, so a down call and an up call each buzz.
        HapticHelper.buzz(20);
    }
}
