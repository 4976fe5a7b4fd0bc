/*
 * Stand-in for Google Analytics v4 (play-services-analytics), which no registry here serves.
 * There is no analytics service: each tracker logs the hits it is sent. Called members only.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** The configuration resource (tracking id and so on) is not read: there is no service to report to. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
