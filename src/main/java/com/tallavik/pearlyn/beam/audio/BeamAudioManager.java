/*
 * Streams audio to a remote device over the network through one shared instance. It first learns
 * the device's IP address, either set directly or found by DNS-SD discovery whose service names
 * must contain a known MAC address, and then hands that address and a fixed port to AudioControl
 * and PlayService. Starting and stopping the link each run on a new worker thread, and each sends
 * a local broadcast with the new audio-out state and updates the menu icon state. init must run
 * first, because it creates the lock, the system services and the Handler that the other methods
 * use. The discovery and stream flags are read and written only under mLock.
 */
package com.tallavik.pearlyn.beam.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tallavik.pearlyn.audio.AudioControl;
import com.tallavik.pearlyn.audio.PlayService;
import com.tallavik.pearlyn.beam.core.ActivityRemote;
import com.tallavik.pearlyn.beam.core.BeamApplication;
import com.tallavik.pearlyn.beam.utils.MediaInfoHelper;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;

public class BeamAudioManager {

    private static final String TAG = "BeamAudioManager";

    /**
     * Created lazily on the first getInstance call; init still has to be called on it before
     * anything else.
     */
    private static BeamAudioManager mInstance = null;

    /**
     * onServiceFound accepts a service only if its name contains this text and also the MAC
     * address.
     */
    private final String NSD_SERVICE_NAME_PREFIX = "razer.forge.";
    private final String NSD_SERVICE_PROTOCOL_TYPE = "_http._tcp.";
    /**
     * Passed as a string to AudioControl, together with the resolved IP address, each time a link
     * starts.
     */
    private final String FORGE_AUDIO_OUT_PORT = "21454";

    private final String TCP_SERVICE_BT_ATTRIBUTE = "bt";

    /**
     * Assigned in init, so the locked getters and setters below need init to have run.
     */
    private Object mLock = null;

    private ConnectivityManager mConnectivityManager = null;
    private AudioManager mAudioManager = null;
    private NsdManager mNsdManager = null;

    private AudioControl mAudioControl = null;

    private PlayService mPlayService = null;

    private Handler mHandler = null;

    /**
     * Set by setForgeIPAddress or by a successful resolve; while it is null, isReadyToAudioLink
     * returns false and a start falls back to discovery.
     */
    private String mForgeIPAddress = null;
    /**
     * Until this is set, startDiscovery only logs and the discovery runnable does nothing.
     */
    private String mForgeMACAddress = null;

    private Thread mWorkerThread = null;

    private boolean mIsDiscovering = false;
    /**
     * True from the resolve request until either resolve callback fires; while true, further
     * matching services are ignored.
     */
    private boolean mIsResolving = false;

    /**
     * The link starts only while this is false and is torn down only while it is true.
     */
    private boolean mState = false;
    /**
     * Written by ExternalAudioListener; it counts as a headset alongside AudioManager's
     * wired-headset check.
     */
    private boolean mIsHeadSetConnected = false;
    private MediaInfoHelper mediaInfo = new MediaInfoHelper();
    private MenuIconState mMenuIconState;

    public static BeamAudioManager getInstance() {
        if(mInstance == null) {
            mInstance = new BeamAudioManager();
        }

        return mInstance;
    }

    public void init(Context context) {
        mLock = new Object();

        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

        mAudioControl = AudioControl.getInstance();
        mPlayService = PlayService.getInstance();

        // A Handler created with no arguments uses the calling thread's Looper, so the discovery
        // runnable runs on the thread that called init.
        mHandler = new Handler();

        mAudioControl.init();

        // Output volume starts at three quarters of AudioTrack's maximum gain, so a maximum of 1.0
        // gives 0.75.
        mPlayService.setAudioOutVolume(AudioTrack.getMaxVolume() * 0.75f);

        mMenuIconState = MenuIconState.INVISIBLE;
    }

    public void startDiscovery() {
        if(mForgeMACAddress == null) {
            Log.w(TAG, "Can't start Nsd without Forge's MAC address.");
        } else {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();

            if(networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                Log.d(TAG, "Starting NSD discovery for Forge over WiFi.");

                // Removing before posting keeps repeated calls from queuing more than one pending
                // discovery run.
                mHandler.removeCallbacks(mDiscoverForgeIPRunnable);
                mHandler.post(mDiscoverForgeIPRunnable);
            } else {
                Log.d(TAG, "No available network connection, cannot start Nsd discovery.");
            }
        }
    }

    public void setForgeIPAddress(String forgeIPAddress) {
        Log.d(TAG, "Setting Forge IP address to: " + forgeIPAddress);
        this.mForgeIPAddress = forgeIPAddress;
        // A directly set address also starts MediaInfoHelper, just as a resolved address does.
        MediaInfoHelper.start(this.mForgeIPAddress);
    }

    public void setForgeMACAddress(String forgeMACAddress) {
        Log.d(TAG, "Setting Forge MAC address to: " + forgeMACAddress);

        mForgeMACAddress = forgeMACAddress;
    }

    /**
     * Readiness depends only on the IP address being known; the MAC address is not checked here.
     */
    public boolean isReadyToAudioLink() {
        boolean isReady = true;

        if(mForgeIPAddress == null) {
            isReady = false;

            Log.d(TAG, "Beam isn't ready to audio link...");
        }

        return isReady;
    }

    private final Runnable mDiscoverForgeIPRunnable = new Runnable() {
        @Override
        public void run() {
            // mIsDiscovering turns true as soon as discovery is asked for, since the listener is in
            // use from then on, and false once onDiscoveryStopped or onStartDiscoveryFailed fires.
            if (getDiscoveryState() == false && mForgeMACAddress != null) {
                setDiscoveryState(true);
                mNsdManager.discoverServices(NSD_SERVICE_PROTOCOL_TYPE, NsdManager.PROTOCOL_DNS_SD, mServicesDiscoveryListener);

                //Ask for service for thirty seconds max.
                new CountDownTimer(30 * 1000, 1000) {
                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {
                        // Stops only if discovery is still marked active, since a found service
                        // may already have stopped it and onDiscoveryStopped will have cleared the
                        // flag.
                        if (getDiscoveryState()) {
                            mNsdManager.stopServiceDiscovery(mServicesDiscoveryListener);
                        }
                    }
                }.start();
            }
        }
    };

    /**
     * This one listener is passed to every discover and stop call, and its callbacks keep the
     * discovery flag in step with the NSD state.
     */
    private final NsdManager.DiscoveryListener mServicesDiscoveryListener = new NsdManager.DiscoveryListener() {

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Failed to start Nsd service discovery.");

            setDiscoveryState(false);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Failed to stop Nsd service discovery.");
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Log.d(TAG, "Started Nsd service discovery successfully.");

            setDiscoveryState(true);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.d(TAG, "Stopped Nsd service discovery successfully.");

            setDiscoveryState(false);
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            // All four conditions must hold: the name contains the prefix and the MAC address, the
            // type equals the requested type, and no resolve is in progress.
            if(serviceInfo.getServiceName().contains(NSD_SERVICE_NAME_PREFIX) &&
                    serviceInfo.getServiceName().contains(mForgeMACAddress) &&
                    serviceInfo.getServiceType().equals(NSD_SERVICE_PROTOCOL_TYPE) && !mIsResolving) {
                Log.d(TAG, "Found Forge vali service.");

                // Resolution is requested before discovery stops; the resolved host arrives in
                // mResolveListener. Until then the listener is in use, so a service reported again
                // is passed over.
                mIsResolving = true;
                mNsdManager.resolveService(serviceInfo, mResolveListener);
                // Stopping with this same listener leads to onDiscoveryStopped, which clears the
                // discovery flag.
                mNsdManager.stopServiceDiscovery(this);
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            Log.d(TAG, "Service lost.");
        }
    };

    private final NsdManager.ResolveListener mResolveListener = new NsdManager.ResolveListener() {
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Log.e(TAG, "Failed to resolve service: " + serviceInfo.getServiceName());
            mIsResolving = false;
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            Log.d(TAG, "Resolved Forge Nsd service address: " + serviceInfo.getHost().getHostAddress());
            mIsResolving = false;

            // Once this is set, the next startAudioLink takes the ready branch instead of
            // discovering.
            mForgeIPAddress = serviceInfo.getHost().getHostAddress();
            MediaInfoHelper.start(mForgeIPAddress);
        }
    };

    private boolean getDiscoveryState() {
        synchronized(mLock) {
            return mIsDiscovering;
        }
    }

    private void setDiscoveryState(boolean isDiscovering) {
        synchronized (mLock) {
            mIsDiscovering = isDiscovering;
        }
    }

    public boolean getStreamState() {
        synchronized(mLock) {
            return mState;
        }
    }

    private void setStreamState(boolean state) {
        synchronized(mLock) {
            mState = state;
        }
    }

    private boolean isHeadsetPluggedIn() {
        // True if AudioManager reports a wired headset or if the receiver marked one as connected.
        return mAudioManager.isWiredHeadsetOn() || mIsHeadSetConnected;
    }

    public void setIsHeadsetConnected(boolean isHeadSetConnected) {
        mIsHeadSetConnected = isHeadSetConnected;
    }

    public boolean isAudioOutSettingOn() {
        return SettingsHelper.isAudioOut();
    }

    /** Runs the start of the audio link on a worker thread of its own. */
    public void startAudioLink() {
        // Each call creates and starts a new thread, and the field keeps a reference to the most
        // recent one.
        mWorkerThread = new Thread(mStartAudioLink);
        mWorkerThread.start();
    }

    /** Runs the stop of the audio link on a worker thread: tearing the stream down blocks. */
    public void stopAudioLink() {
        mWorkerThread = new Thread(mStopAudioLink);
        mWorkerThread.start();
    }

    private final Runnable mStartAudioLink = new Runnable() {
        @Override
        public void run() {
            // One intent serves both branches, and its extra is set by the outcome; nothing is
            // broadcast when the first condition fails.
            Intent intent = new Intent(ActivityRemote.ON_AUDIO_OUT_STATE_CHANGED);

            if(!getStreamState() && isHeadsetPluggedIn() && isAudioOutSettingOn()) {
                if (isReadyToAudioLink()) {
                    Log.d(TAG, "Beam is ready to audio link, beginning process.");

                    // Focus is requested twice through the same listener: full gain on the music
                    // stream, then transient ducking gain on the voice-call stream.
                    mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

                    // AudioControl is initialised again on every start before it is given the
                    // address and port.
                    mAudioControl.init();

                    mAudioControl.setAudioIP(mForgeIPAddress);
                    mAudioControl.setAudioPort(FORGE_AUDIO_OUT_PORT);

                    mPlayService.init();

                    // The flag is set before the broadcast, so a stop request that arrives after
                    // the READY notice will tear the link down.
                    setStreamState(true);

                    mMenuIconState = MenuIconState.READY;

                    intent.putExtra(ActivityRemote.NEW_AUDIO_OUT_STATE,
                            ActivityRemote.AUDIO_OUT_STATE_READY);

                    LocalBroadcastManager.getInstance(BeamApplication.getContext()).sendBroadcast(intent);

                    // App-level discovery is stopped while the link runs; the stop path restarts
                    // it.
                    BeamApplication.getInstance().stopDiscovery();
                } else {
                    Log.d(TAG, "Beam is ready to audio link but Forge IP address is unknown, starting Nsd.");

                    // startDiscovery may only log if the MAC address or the network is missing,
                    // but the NOTREADY state and NEED_NETWORK broadcast still follow.
                    startDiscovery();

                    mMenuIconState = MenuIconState.NOTREADY;

                    intent.putExtra(ActivityRemote.NEW_AUDIO_OUT_STATE,
                            ActivityRemote.AUDIO_OUT_STATE_NEED_NETWORK);

                    LocalBroadcastManager.getInstance(BeamApplication.getContext()).sendBroadcast(intent);
                }
            } else {
                Log.d(TAG, "Audio out is not ready to begin. Reasons -> Stream state: "
                        + getStreamState() + "   Headphones plugged in: "
                        + isHeadsetPluggedIn() + "   Audio out settings: "
                        + isAudioOutSettingOn());
            }

            Log.d(TAG, "Finishing start audio thread.");
        }
    };

    private final Runnable mStopAudioLink = new Runnable() {
        @Override
        public void run() {
            // Teardown runs in a fixed order: audio control, play service, stream flag, audio
            // focus, and finally a restart of app discovery.
            if(getStreamState()) {
                Log.d(TAG, "Audio out is running while request to stop audio came, stopping audio out.");

                mAudioControl.deinit();

                mPlayService.deinit();

                setStreamState(false);

                mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);

                BeamApplication.getInstance().startDiscovery();
            } else {
                Log.d(TAG, "Audio out is already stopped while request cam in, ignoring request.");
            }

            // The HIDE broadcast and the INVISIBLE icon state are sent even when the link was
            // already stopped.
            Intent intent = new Intent(ActivityRemote.ON_AUDIO_OUT_STATE_CHANGED);

            intent.putExtra(ActivityRemote.NEW_AUDIO_OUT_STATE,
                    ActivityRemote.AUDIO_OUT_STATE_HIDE);

            LocalBroadcastManager.getInstance(BeamApplication.getContext()).sendBroadcast(intent);

            mMenuIconState = MenuIconState.INVISIBLE;

            Log.d(TAG, "Finishing stop audio thread.");
        }
    };

    // Audio focus change listener.
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                // Only logs the focus change; none of the branches alters the stream or its flags.
                public void onAudioFocusChange(int focusChange) {
                    Log.d(TAG, "Audio focus change to: " + focusChange);

                    if (focusChange ==  AudioManager.AUDIOFOCUS_LOSS) {
                        Log.d(TAG, "Lost music audio focus, disconnecting Forge audio.");
                    }

                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        Log.d(TAG, "Lost phone audio focus, disconnecting Forge audio.");
                    }

                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        Log.d(TAG, "Another app is requesting audio focus but allowing Beam to duck.");
                    }
                }
            };

    /**
     * INVISIBLE after init and after every stop, READY after a successful start, NOTREADY when a
     * start finds no IP address.
     */
    public enum MenuIconState {
        INVISIBLE,
        READY,
        NOTREADY
    }

    /**
     * Synchronized on this instance rather than mLock; the start and stop runnables also assign
     * the field directly.
     */
    public synchronized void setIsShowingMenuError(MenuIconState state) {
        mMenuIconState = state;
    }

    public synchronized MenuIconState getIsShowingMenuError() {
        return mMenuIconState;
    }
}
