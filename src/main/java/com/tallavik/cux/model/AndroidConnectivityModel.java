/*
 * Reports whether the device has a network connection by passing the stored context to
 * Utility.isConnected.
 */
package com.tallavik.cux.model;

import android.content.Context;

import com.tallavik.android.synapsesdk.Utility;

public class AndroidConnectivityModel {
    private final Context mContext;

    public AndroidConnectivityModel(Context context) {
        mContext = context;
    }

    public boolean isNetworkConnected() {
        return Utility.isConnected(mContext);
    }
}
