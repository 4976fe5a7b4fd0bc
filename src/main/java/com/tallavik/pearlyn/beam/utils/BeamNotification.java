/*
 * Shows an ongoing notification with a custom layout of five media buttons, and handles their taps
 * through a broadcast receiver that is registered in show() and removed in clear(). Each button
 * fires a broadcast with its own action. The receiver sends previous or next keys through the
 * application, or flips the play/pause icon and reposts the notification, then blocks further taps
 * for 500 ms. Posting, reposting and cancelling all use notification id 1.
 */
package com.tallavik.pearlyn.beam.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.core.ActivityRemote;
import com.tallavik.pearlyn.beam.core.ActivitySetup;
import com.tallavik.pearlyn.beam.core.BeamApplication;

public class BeamNotification {

    private static final String TAG = "BeamNotification";
    private static final String ACTION_MEDIA_PREVIOUS    = "com.tallavik.pearlyn.beam.core.action_media_previous";
    private static final String ACTION_MEDIA_REW         = "com.tallavik.pearlyn.beam.core.action_media_rew";
    private static final String ACTION_MEDIA_PLAY_PAUSE  = "com.tallavik.pearlyn.beam.core.action_media_play_pause";
    private static final String ACTION_MEDIA_FF          = "com.tallavik.pearlyn.beam.core.action_media_ff";
    private static final String ACTION_MEDIA_NEXT        = "com.tallavik.pearlyn.beam.core.action_media_next";

    /**
     * Starts true, so the first play/pause tap switches the icon to play; only taps in this class
     * change the flag.
     */
    private static boolean isPlaying = true;
    private static Notification mNotification;
    /**
     * Debounce gate: an accepted tap clears it, and the handler sets it again 500 ms later.
     */
    private static boolean canSend = true;
    /**
     * Read once when the class loads, so the application instance must exist before this class is
     * first used.
     */
    private static Handler handler = BeamApplication.getInstance().utilHandler;
    private static BroadcastReceiver mediaPlaybackReceiver = new BroadcastReceiver()  {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive action="+action);
            // Taps within 500 ms of an accepted tap are dropped: with taps at 0, 300 and 600 ms,
            // only the first and the last act.
            if(canSend) {
                canSend = false;
                // rewind and fast forward send nothing to the device
                if (ACTION_MEDIA_PREVIOUS.equals(action)) {
                    BeamApplication.getInstance().sendKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS, -1);
                } else if (ACTION_MEDIA_PLAY_PAUSE.equals(action)) {
                    // Only the icon and the isPlaying flag change here; no key is sent for
                    // play/pause.
                    if (mNotification != null) {
                        if (isPlaying) {
                            isPlaying = false;
                            mNotification.contentView.setImageViewResource(R.id.media_button_play, R.drawable.button_media_play);
                        } else {
                            isPlaying = true;
                            mNotification.contentView.setImageViewResource(R.id.media_button_play, R.drawable.button_media_pause);
                        }
                        NotificationManager mNotificationManager =
                                (NotificationManager) BeamApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Reposting with id 1 replaces the shown notification with the updated
                        // icon.
                        mNotificationManager.notify(1, mNotification);
                    }
                } else if (ACTION_MEDIA_NEXT.equals(action)) {
                    BeamApplication.getInstance().sendKey(KeyEvent.KEYCODE_MEDIA_NEXT, -1);
                }

                // Runs for every accepted action, including rewind and fast forward, so those also
                // start the 500 ms block.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canSend = true;
                    }
                }, 500);
            }
        }
    };

    public static void show() {
        Context mContext = BeamApplication.getContext();
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(ACTION_MEDIA_PREVIOUS);
        mediaFilter.addAction(ACTION_MEDIA_REW);
        mediaFilter.addAction(ACTION_MEDIA_PLAY_PAUSE);
        mediaFilter.addAction(ACTION_MEDIA_FF);
        mediaFilter.addAction(ACTION_MEDIA_NEXT);
        // Registered on the application context; clear() unregisters it only while mNotification
        // is still set.
        mContext.registerReceiver(mediaPlaybackReceiver, mediaFilter);

        Intent resultIntent = new Intent(mContext, ActivityRemote.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Tapping the notification opens the remote screen on top of ActivitySetup's parent stack.
        stackBuilder.addParentStack(ActivitySetup.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.remote_lockscreen)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText("Connected to Media Room")
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        mNotification = mBuilder.build();
        RemoteViews notifLayout = new RemoteViews(mContext.getPackageName(), R.layout.notification_layout);
        notifLayout.setOnClickPendingIntent(R.id.media_button_previous, makeIntent(ACTION_MEDIA_PREVIOUS));
        notifLayout.setOnClickPendingIntent(R.id.media_button_rew, makeIntent(ACTION_MEDIA_REW));
        notifLayout.setOnClickPendingIntent(R.id.media_button_play, makeIntent(ACTION_MEDIA_PLAY_PAUSE));
        notifLayout.setOnClickPendingIntent(R.id.media_button_ff, makeIntent(ACTION_MEDIA_FF));
        notifLayout.setOnClickPendingIntent(R.id.media_button_next, makeIntent(ACTION_MEDIA_NEXT));
        // Replacing contentView after build swaps the standard content for the custom button
        // layout.
        mNotification.contentView = notifLayout;
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, mNotification);
    }

    public static void clear() {
        Context mContext = BeamApplication.getContext();
        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
        // The null check stops a second clear(), or a clear() without show(), from unregistering a
        // receiver that is not registered; cancel(1) still runs either way.
        if(mNotification!=null) {
            mNotification = null;
            mContext.unregisterReceiver(mediaPlaybackReceiver);
        }
    }

    /**
     * All five PendingIntents use request code 0 but differ by action, so the system keeps them
     * apart.
     */
    private static PendingIntent makeIntent(String action) {
        Intent intent = new Intent(action);
        return PendingIntent.getBroadcast(BeamApplication.getContext(), 0, intent, 0);
    }

}
