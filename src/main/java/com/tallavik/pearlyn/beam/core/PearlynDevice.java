/*
 * Wraps a TV device, either by a display name alone or by a discovered DeviceInfo that
 * updateDeviceInfo can replace later.
 */
package com.tallavik.pearlyn.beam.core;

import android.net.Uri;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

public class PearlynDevice {

    private DeviceInfo deviceInfo = null;
    private String name;

    public PearlynDevice(String name) {
        this.name = name;
    }

    public PearlynDevice(DeviceInfo device) {
        this.deviceInfo = device;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void updateDeviceInfo(DeviceInfo deviceInfo){
        this.deviceInfo = deviceInfo;
    }

    /**
     * Equality compares DeviceInfo names and accepts either another PearlynDevice or a bare
     * DeviceInfo, so a wrapper equals a raw DeviceInfo with the same name.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if(o.getClass().equals(PearlynDevice.class))
            return deviceInfo.getName().equals(((PearlynDevice)o).getDeviceInfo().getName());
        else if (o.getClass().equals(DeviceInfo.class))
            return deviceInfo.getName().equals(((DeviceInfo)o).getName());
        else
            return false;
    }

    @Override
    public String toString() {

        // The constructor name is used when present; only devices built without one fall back to
        // the DeviceInfo name.
        return this.name != null ? this.name : deviceInfo.getName().toString();
    }

    public Uri getUri() {
        return deviceInfo.getUri();
    }
}
