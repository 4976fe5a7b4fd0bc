package com.tallavik.pearlyn.beam;

import com.tallavik.cux.Singletons;
import com.tallavik.pearlyn.beam.audio.BeamAudioManager;
import com.tallavik.pearlyn.beam.command.MicrophoneCommand;
import com.tallavik.pearlyn.beam.core.ActivitySetup;
import com.tallavik.pearlyn.beam.core.BeamApplication;
import com.tallavik.pearlyn.beam.core.RemoteDeviceListener;
import com.tallavik.pearlyn.beam.utils.MediaInfoHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps static fields from one test to the next while each test has a new
 * application: the app's static state starts afresh, as in a new process.
 */
public final class AppState {
    private AppState() {
    }

    public static void reset() throws ReflectiveOperationException {
        Singletons.reset();
        MediaInfoHelper.stop();
        RemoteDeviceListener.setConnecting(false);
        ReflectionHelpers.setStaticField(RemoteDeviceListener.class, "pairing", false);
        ReflectionHelpers.setStaticField(RemoteDeviceListener.class, "imeActive", false);
        ReflectionHelpers.setStaticField(ActivitySetup.class, "isInstanceSaved", false);
        ReflectionHelpers.setStaticField(ActivitySetup.class, "btDialogShown", false);
        // The application was made before this: its audio manager is replaced by a fresh one.
        BeamAudioManager audio = new BeamAudioManager();
        audio.init(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(BeamAudioManager.class, "mInstance", audio);
        ReflectionHelpers.setField(BeamApplication.getInstance(), "mBeamAudioManager", audio);
        MicrophoneCommand.active = false;
    }
}
