package com.tallavik.pearlyn.beam.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExternalAudioListener extends BroadcastReceiver {
    private static final String TAG = "ExternalAudioListener";

    private BeamAudioManager mBeamAudioManager = null;

    /**
     * Every delivered intent is ignored; nothing is read from it and no state changes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
