/*
 * Toggles voice input on each call and keeps the remote's microphone icon in step with it. The
 * static active flag is the shared state. perform flips it by calling stopVoice or startVoice, and
 * voiceStopped only resets the flag and icon.
 */
package com.tallavik.pearlyn.beam.command;

import android.util.Log;
import android.widget.ImageButton;

import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.analytics.AnalyticsHelper;
import com.tallavik.pearlyn.beam.core.BeamApplication;
import com.tallavik.pearlyn.beam.utils.Action;
import com.tallavik.pearlyn.beam.utils.HapticHelper;

public class MicrophoneCommand implements ICommand {
    /**
     * Public and static, so voiceStopped and any other reader see the same flag.
     */
    public static boolean active = false;

    @Override
    public void perform(Action action, int state) {
        Log.v("ICommand", "microphone key pressed, state=" + state);

        // Looked up on every call from the remote view held by BeamApplication, which must be set
        // before this runs.
        ImageButton microphone = (ImageButton) BeamApplication.getInstance().remote.findViewById(R.id.ib_microphone);

        // The state argument is ignored, so each call toggles no matter whether it is a down or an
        // up.
        if (active) {
            active = false;
            BeamApplication.getInstance().stopVoice();

            microphone.setImageResource(R.drawable.ic_action_googlemic);
            HapticHelper.buzz();
        } else if (BeamApplication.getInstance().startVoice()) {
            active = true;

            microphone.setImageResource(R.drawable.ic_action_googlemic_on);
            HapticHelper.buzz();
            AnalyticsHelper.getInstance().sendVoiceControlEvent();
        }
    }

    /**
     * Resets the flag and icon without calling stopVoice or buzzing. It does nothing if voice is
     * already inactive.
     */
    public static void voiceStopped() {
        if (active) {
            active = false;

            ImageButton microphone = (ImageButton) BeamApplication.getInstance().remote.findViewById(R.id.ib_microphone);
            microphone.setImageResource(R.drawable.ic_action_googlemic);
        }
    }
}
