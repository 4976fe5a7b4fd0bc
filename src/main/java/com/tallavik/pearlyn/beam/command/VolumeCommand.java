/*
 * Only logs the action and buzzes for 30; it sends no key.
 */
package com.tallavik.pearlyn.beam.command;

import android.util.Log;

import com.tallavik.pearlyn.beam.utils.Action;
import com.tallavik.pearlyn.beam.utils.HapticHelper;

public class VolumeCommand implements ICommand {

    private static String TAG = "VolumeCommand";

    @Override
    public void perform(Action action, int state) {
        Log.v("ICommand", "volume key pressed, state=" + state);
        // Calls toString on the action, so a null action throws here.
        Log.d(TAG, String.format("perform(action= %s)", action.toString()));
        HapticHelper.buzz(30);
    }
}
