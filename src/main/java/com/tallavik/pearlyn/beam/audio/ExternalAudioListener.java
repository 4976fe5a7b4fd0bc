/*
 * Reacts to headset plug broadcasts by passing the plugged state to the shared BeamAudioManager
 * and then starting or stopping its audio link.
 */
package com.tallavik.pearlyn.beam.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExternalAudioListener extends BroadcastReceiver {
    private static final String TAG = "ExternalAudioListener";

    private BeamAudioManager mBeamAudioManager = null;

    /**
     * A headset plugged in (state 1) starts the audio link, one pulled out stops it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        mBeamAudioManager = BeamAudioManager.getInstance();
        // A missing state extra defaults to 0 and is treated as unplugged.
        boolean pluggedIn = intent.getIntExtra("state", 0) == 1;
        mBeamAudioManager.setIsHeadsetConnected(pluggedIn);
        if (pluggedIn) {
            mBeamAudioManager.startAudioLink();
        } else {
            mBeamAudioManager.stopAudioLink();
        }
    }
}
