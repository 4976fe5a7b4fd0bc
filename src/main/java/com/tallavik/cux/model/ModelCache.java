/*
 * Creates one SynapseAuthenticationModel for the process on the first getInstance call and hands
 * out that same model afterwards.
 */
package com.tallavik.cux.model;

import android.content.Context;

/**
 * Holds the one authentication model of the process, built on the application context.
 */
public class ModelCache {
    private static ModelCache sInstance;

    private final SynapseAuthenticationModel mAuthenticationModel;

    private ModelCache(Context context) {
        mAuthenticationModel = new SynapseAuthenticationModel(context);
    }

    public static synchronized ModelCache getInstance(Context context) {
        if (sInstance == null) {
            // Keeping the application context means the model does not hold the calling activity.
            // Contexts passed in later calls are ignored.
            sInstance = new ModelCache(context.getApplicationContext());
        }
        return sInstance;
    }

    public SynapseAuthenticationModel getAuthenticationModel() {
        return mAuthenticationModel;
    }
}
