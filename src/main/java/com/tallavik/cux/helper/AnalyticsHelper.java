package com.tallavik.cux.helper;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tallavik.cux.R;

/**
 * Reports the account screens to the analytics service: a screen view for each screen shown, and
 * the device model and OS version.
 */
public class AnalyticsHelper {
    private static Tracker sTracker;
    private final Context mContext;

    private AnalyticsHelper(Context context) {
        mContext = context;
    }

    /** A helper for the given screen; all helpers share one tracker. */
    public static synchronized AnalyticsHelper getInstance(Context context) {
        if (sTracker == null) {
            sTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
        }
        return new AnalyticsHelper(context);
    }

    public void sendDeviceModelAndOS() {
        sTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Device")
                .setAction(Build.MODEL)
                .setLabel("Android " + Build.VERSION.RELEASE)
                .build());
    }

    public void activityOnResume() {
        sTracker.setScreenName(mContext.getClass().getSimpleName());
        sTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /** Later hits belong to no screen until the next one is shown. */
    public void activityOnPause() {
        sTracker.setScreenName(null);
    }
}
