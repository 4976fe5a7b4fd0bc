package com.tallavik.pearlyn.beam.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by BeamApplication.start() so the process keeps running while the remote session is in
 * the background. Nothing binds to it.
 */
public class BeamService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
