package com.tallavik.pearlyn.beam.core;

import android.util.Log;

import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.android.tv.support.remote.discovery.Discoverer;

/**
 * Discoverer listener class
 *
 * Keeps the application's device list in step with discovery results.
 */
public class RemoteDiscoveryListener extends Discoverer.DiscoveryListener {
    private static final String TAG = "RemoteDiscoveryListener";

    public RemoteDiscoveryListener() { }

    /**
     * discovery has started
     */
    @Override
    public void onDiscoveryStarted() {
        Log.i(TAG, "discovery started");
    }

    /**
     * discovery has stopped
     */
    @Override
    public void onDiscoveryStopped() {
        Log.i(TAG, "discovery stopped");
        super.onDiscoveryStopped();
    }

    /**
     * device is found
     */
    @Override
    public void onDeviceFound(DeviceInfo device) {
        // Each found device is added, each lost one removed, by the DeviceInfo reported.
        BeamApplication.getInstance().addToList(device);
        Log.d(TAG, "device found: " + device.getName() + "(" + device.getUri() + ")");
    }

    /**
     * device is lost
     */
    @Override
    public void onDeviceLost(DeviceInfo device) {
        BeamApplication.getInstance().removeFromList(device);
        Log.d(TAG,"device lost: " + device.getName() + "(" + device.getUri() + ")");
    }

    /**
     * start discovery has failed
     */
    @Override
    public void onStartDiscoveryFailed(int error_code) {
        // Discovery is restarted at once on every failure, with no delay between attempts here.
        Log.e(TAG, "start discovery failed (error " + error_code + ")");
        // try to restart discovery
        BeamApplication.getInstance().startDiscovery();
    }

}
