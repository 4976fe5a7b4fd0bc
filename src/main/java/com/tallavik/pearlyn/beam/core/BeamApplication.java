/*
 * Keeps one application-wide connection to a TV device. It finds devices with a Discoverer, lists
 * them in serverList behind an ArrayAdapter, opens a Device to the chosen one, and forwards keys,
 * voice, text input and configuration to it. start() does one-time setup, registers a
 * ConnectivityBroadcastReceiver and posts startRunnable, which checks Wi-Fi and Bluetooth before
 * calling startDiscovery(). startDiscovery() runs discovery with a timed refresh, tries the last
 * connected device and starts searchLoop, a background thread that opens or closes the chooser.
 * stop() undoes this. needsInit, setup, discoverer and hasBluetooth are shared flags that keep
 * searchLoop alive, and the receiver and the screens change them from outside.
 */
package com.tallavik.pearlyn.beam.core;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;

import com.crashlytics.android.Crashlytics;
import com.google.android.tv.support.remote.core.Device;
import com.google.android.tv.support.remote.core.NetworkHelper;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.android.tv.support.remote.discovery.Discoverer;
import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.analytics.AnalyticsHelper;
import com.tallavik.pearlyn.beam.audio.BeamAudioManager;
import com.tallavik.pearlyn.beam.audio.ExternalAudioListener;
import com.tallavik.pearlyn.beam.utils.BeamNotification;
import com.tallavik.pearlyn.beam.utils.MediaInfoHelper;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class BeamApplication extends Application {

    private static final String TAG = "BeamApplication";

    /**
     * Assigned in onCreate(). getInstance() constructs one itself only if it is asked before
     * onCreate() has run.
     */
    private static BeamApplication instance = null;

    /**
     * True from onCreate() and after stop(), false after start(). start() builds the adapter and
     * registers broadcastReceiver only when it is true, and stop() unregisters only when it is
     * false, so each registration is paired with one unregistration. Setting it true also ends
     * searchLoop.
     */
    private boolean needsInit;

    private ConnectivityBroadcastReceiver broadcastReceiver;
    private int playerNum = 0;
    /**
     * Stays 0 until the first RSSI broadcast, so the weak-signal checks in addToList() and
     * connect() have no effect before then. Against RSSI_LIMIT, -85 counts as weak and -75 does
     * not.
     */
    private int networkRssi = 0;
    public static final int RSSI_LIMIT = -80;
    /**
     * Milliseconds that start() waits before running startRunnable. onDisconnected() sets 3000 so
     * the next start() waits three seconds, and start() then resets it to 0 so later calls run at
     * once.
     */
    private int delay = 0;
    private Handler delayHandler;
    public Handler utilHandler;
    private Thread searchThread;
    private Discoverer discoverer;
    /**
     * Backing list of serverListUI, so each change is followed by notifyDataSetChanged().
     * onConnected() puts the connected device at index 0.
     */
    private ArrayList<PearlynDevice> serverList;
    public ArrayAdapter<PearlynDevice> serverListUI;
    /**
     * Device picked for connecting. While it is non-null, searchLoop leaves the chooser alone.
     */
    private DeviceInfo target;
    private Device pearlynTV;
    private RemoteDiscoveryListener discoveryListener;
    private RemoteDeviceListener deviceListener;
    private boolean hasBluetooth;
    private boolean configureCalled;
    private IntentFilter intentFilter;
    private Handler discoveryRefreshHandler;
    /**
     * Start time in System.nanoTime() units, or -1 when no connection time is being measured.
     */
    private long mStartDiscoveryTime = -1;


    private BeamAudioManager mBeamAudioManager = null;
    private IntentFilter mAudioFilter = null;


    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        mBeamAudioManager = BeamAudioManager.getInstance();
        mBeamAudioManager.init(this);
        mAudioFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered for the whole process, unlike broadcastReceiver, which follows start() and
        // stop().
        registerReceiver(new ExternalAudioListener(), mAudioFilter);

        needsInit = true; // don't init anything till we've started

        instance = this;
        discoveryListener = new RemoteDiscoveryListener();
        deviceListener = new RemoteDeviceListener();
        hasBluetooth = false;
        configureCalled = false;

        serverList = new ArrayList<>();
        setup = null;
        remote = null;
        about = null;
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // Created but not started. A Thread can run only once, so startDiscovery() makes a new one
        // each time it needs the loop again.
        searchThread = new Thread(searchLoop);

        SettingsHelper.newInstance(this);

        discoveryRefreshHandler = new Handler();
        delay = 0;
        delayHandler = new Handler();
        utilHandler = new Handler();

        super.onCreate();
        Fabric.with(this, new Crashlytics());
    }

    public static BeamApplication getInstance() {
        if ( instance == null ) {
            instance = new BeamApplication();
        }
        return instance;
    }

    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    /**
     * Polls once a second on its own thread. It stops by itself once stop() sets needsInit or
     * clears setup or discoverer, once a remote screen is shown, or once Bluetooth is marked
     * unavailable. stop() relies on this when it joins the thread.
     */
    private Runnable searchLoop = new Runnable() {

        @Override
        public void run() {

            while( !needsInit && (setup != null && remote == null)
                   && discoverer != null && hasBluetooth ) {

                // Shows the searching text only while no device is connected and no connect
                // attempt is under way, so it does not overwrite the connecting status.
                if( !isConnected() && !RemoteDeviceListener.isConnecting() )
                    ActivitySetup.UpdateUI(getString(R.string.searching), "");

                // The chooser is only driven when nothing is pairing or targeted. It opens once
                // devices are listed and closes again when the list empties, on the main thread.
                // stop() may null setup meanwhile, so it is read once.
                final ActivitySetup screen = setup;
                final DialogChooser chooser = ActivitySetup.chooserDialog;
                if( !deviceListener.isPairing() && target == null && chooser != null ) {
                    if( !chooser.isVisible() && serverList.size() > 0 && screen != null ){
                        screen.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                screen.showChooser();
                            }
                        });
                    } else if( chooser.isVisible() && serverList.size() < 1) {
                        utilHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                chooser.dismiss();
                            }
                        });
                    }
                }

                try {
                    // The one-second pause sets how quickly the chooser follows changes to
                    // serverList.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


        }
    };

    /**
     * Checks run in order, Wi-Fi first and then Bluetooth, so a device missing both shows the
     * Wi-Fi error. Discovery starts only when a setup screen is attached.
     */
    private Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "startRunnable called");
            if( !NetworkHelper.getWifiNetworkInfo(getContext()).isAvailable() ) {
                Log.e(TAG, "no network available");
                ActivitySetup.UpdateUI(getContext().getString(R.string.error_wifi), getContext().getString(R.string.error_wifi_detail));
            } else if ( !NetworkHelper.isBluetoothAvailable(getContext())) {
                Log.e(TAG, "no bluetooth available");
                ActivitySetup.UpdateUI(getContext().getString(R.string.error_bt), getContext().getString(R.string.error_bt_detail));
            } else if( getInstance().setup != null ) {
                getInstance().startDiscovery();
            } else {
                Log.e(TAG, "setup was null");
            }
        }
    };

    /**
     * Restarts discovery and reschedules itself. startDiscovery() posts the first run after 10
     * seconds. Later runs come every 15 seconds while searchLoop is alive and no device is listed,
     * and every 60 seconds otherwise.
     */
    Runnable refreshDiscovery = new Runnable() {
        @Override
        public void run() {
            if( discoverer != null ) {
                // Drops any pending copy so that only one refresh chain is ever scheduled.
                discoveryRefreshHandler.removeCallbacks(refreshDiscovery);

                discoverer.stopDiscovery();
                discoverer.startDiscovery(discoveryListener, new Handler(getMainLooper()));

                if( searchThread.isAlive() && serverList.size() < 1 )
                    discoveryRefreshHandler.postDelayed(refreshDiscovery, 15000);
                else
                    discoveryRefreshHandler.postDelayed(refreshDiscovery, 60000);
            }
        }
    };

    public ActivitySetup setup;
    public ActivitySettings settings;
    public ActivityRemote remote;
    public ActivityTutorial tutorial;
    public ActivityAbout about;
    public ActivityPairing activityPairing;

    public void start() {
        Log.i(TAG, "start()");

        // Connection time is measured only when no device has connected before. The first start()
        // keeps its timestamp until onConnected() clears it.
        if (SettingsHelper.getLastConnectedDevice() == null && mStartDiscoveryTime == -1) {
            mStartDiscoveryTime = System.nanoTime();
        }

        if (needsInit) {
            Log.v(TAG, "needsInit = true");
            needsInit = false;

            discoverer = null;
            // The adapter wraps serverList itself, so it is rebuilt on each start but still shows
            // the same list.
            serverListUI = new ArrayAdapter<PearlynDevice>(this, R.layout.spinner_dropdown_item, serverList);
            serverListUI.setDropDownViewResource(R.layout.spinner_dropdown_item);

            getContext().startService(new Intent(getContext(), BeamService.class));

            setHasBluetooth(NetworkHelper.isBluetoothAvailable(getContext()));

            WifiManager mWiFiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            if (!mWiFiManager.isWifiEnabled()) {
                // Turns Wi-Fi on if it is off, before the receiver records whether a Wi-Fi network
                // is available.
                mWiFiManager.setWifiEnabled(true);
            }

            // The receiver is seeded with the current Wi-Fi availability, so it reacts only to
            // later changes.
            broadcastReceiver = new ConnectivityBroadcastReceiver(NetworkHelper.getWifiNetworkInfo(getContext()).isAvailable());

            Log.i(TAG, "register receiver");
            registerReceiver(broadcastReceiver, intentFilter);
        }

        // Removing first keeps repeated start() calls from queueing more than one startRunnable.
        delayHandler.removeCallbacks(startRunnable);
        delayHandler.postDelayed(startRunnable, delay);

        delay = 0;
    }

    public void stop() {

        // The steps before the join matter: clearing setup, setting needsInit and nulling
        // discoverer are what let searchLoop leave its loop. Without them, join() below could keep
        // waiting.
        disconnect();
        target = null;
        setup = null;
        activityPairing = null;

        setConfigureCalled(false);

        // Undoes start() only when start() has run since the last stop().
        if (!needsInit) {
            needsInit = true;
            serverList.clear();
            Log.i(TAG, "unregister receiver");
            unregisterReceiver(broadcastReceiver);
        }

        if (discoverer != null) {
            discoverer.stopDiscovery();
            discoverer = null;

            discoveryRefreshHandler.removeCallbacks(refreshDiscovery);

        }

        if (searchThread.isAlive()) {
            try {
                searchThread.join();
            } catch (InterruptedException ignored) {
            }
        }

        delayHandler.removeCallbacks(startRunnable);

        Log.i(TAG, "stop()");

        // Asks the system to close open system dialogs as the app stops.
        Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getContext().sendBroadcast(closeDialogs);

        BeamNotification.clear();
    }




    /**
     * Does nothing unless hasBluetooth is set. It shows the searching or connecting status and
     * starts discovery, with results delivered on the main thread. It then schedules
     * refreshDiscovery, tries to reconnect when nothing is connected and makes sure searchLoop
     * runs. It is synchronized with stopDiscovery() so the two do not interleave on discoverer and
     * target.
     */
    public synchronized void startDiscovery() {
        Log.v(TAG, "startDiscovery");
        if (hasBluetooth) {
            setup.startSearchAnimation();

            if (RemoteDeviceListener.isConnecting())
                ActivitySetup.UpdateUI(getString(R.string.connecting), "");
            else
                ActivitySetup.UpdateUI(getString(R.string.searching), "");

            if (discoverer == null)
                discoverer = new Discoverer(getContext());
            if (discoveryListener == null)
                discoveryListener = new RemoteDiscoveryListener();

            discoverer.startDiscovery(discoveryListener, new Handler(getMainLooper()));

            discoveryRefreshHandler.removeCallbacks(refreshDiscovery);
            discoveryRefreshHandler.postDelayed(refreshDiscovery, 10000);

            if (!isConnected()) {
                // The stored URI of the last connected device becomes the target and is added to
                // the list, so reconnecting needs no discovery result.
                String lastDeviceUri = SettingsHelper.getLastConnectedDevice();

                if (lastDeviceUri != null && !lastDeviceUri.isEmpty() && !isConnected()) {
                    target = DeviceInfo.fromUri(Uri.parse(lastDeviceUri));
                    addToList(target);
                }

                // A target left from earlier is also retried, except while pairing is under way.
                if (target != null && !deviceListener.isPairing()) {
                    connect(target);
                }


            }

            // At most one loop thread runs at a time, and none without a setup screen, because the
            // loop needs setup to keep going.
            if( !searchThread.isAlive() && setup != null ) {
                searchThread = new Thread(searchLoop);
                searchThread.start();
            }
        }
    }

    /**
     * Clears target unless pairing is under way, so an ongoing pairing keeps its device. Once
     * discoverer is dropped, a pending refreshDiscovery finds it null and does not reschedule.
     */
    public synchronized void stopDiscovery() {
        setup.stopSearchAnimation();

        if (!deviceListener.isPairing()) {
            target = null;
        }

        if (discoverer != null) {
            discoverer.stopDiscovery();
            discoverer = null;
        }

        if(ActivitySetup.chooserDialog != null && ActivitySetup.chooserDialog.isAdded()) {
            ActivitySetup.chooserDialog.dismiss();
        }
    }

    @SuppressWarnings("all")
    public void addToList(DeviceInfo deviceInfo) {
        // On a weak Wi-Fi signal, only URIs starting with bt are listed. For example, at -85 a tcp
        // device is skipped.
        if ( networkRssi < RSSI_LIMIT &&  !deviceInfo.getUri().toString().startsWith("bt"))
            return;
        // Matching uses PearlynDevice's equals(). A device that is already listed keeps its place
        // and only receives the new DeviceInfo.
        if (!serverList.contains(new PearlynDevice(deviceInfo))) {
            serverList.add(new PearlynDevice(deviceInfo));
            serverListUI.notifyDataSetChanged();
        } else {
            serverList.get(serverList.indexOf(new PearlynDevice(deviceInfo))).updateDeviceInfo(deviceInfo);
        }
    }

    public void removeFromList(DeviceInfo deviceInfo) {
        // The connected device's entry, matched by name, stays listed and any other entry is
        // removed. When nothing is connected, every matching entry is removed.
        if ((isConnected() && !pearlynTV.getDeviceInfo().getName().equals(deviceInfo.getName())) || !isConnected()) {
            serverList.remove(new PearlynDevice(deviceInfo));
            serverListUI.notifyDataSetChanged();
        }
    }

    public void connect(DeviceInfo selection) {
        ActivitySetup.UpdateUI(getString(R.string.connecting), "");

        // The static connecting flag turns overlapping calls into no-ops until the current attempt
        // finishes or is cleared.
        if (!RemoteDeviceListener.isConnecting()) {
            RemoteDeviceListener.setConnecting(true);

            // An existing target takes precedence over selection for the log line, but the code
            // below uses selection.
            if (target == null)
                target = selection;

            Log.i(TAG, "connect target=" + target.getName() + ", " + target.getUri());

            // Reselecting the device that is already connected, matched by name, just reports it
            // as connected and records it as the last device.
            if (isConnected() && pearlynTV.getDeviceInfo().getName().equals(selection.getName())) {
                Log.v(TAG, "target is same as connected");
                setup.connected();
                SettingsHelper.setLastConnectedDevice(selection.getUri().toString());
                RemoteDeviceListener.setConnecting(false);
            } else {
                if (isConnected())
                    pearlynTV.disconnect();
                // On a weak signal, a tcp selection is dropped and the status returns to searching
                // instead of trying to connect.
                if ( networkRssi < RSSI_LIMIT && (selection.getUri().toString().startsWith("tcp")) ) {
                    setTarget(null);
                    ActivitySetup.UpdateUI(getString(R.string.searching), "");
                    RemoteDeviceListener.setConnecting(false);
                    removeFromList(selection);
                } else {
                    // Connection results come back through deviceListener on the main thread.
                    pearlynTV = Device.from(BeamApplication.this, DeviceInfo.fromUri(selection.getUri()), deviceListener, new Handler(getMainLooper()));
                }
            }
            if (pearlynTV == null)
                Log.i(TAG, "pearlynTV selection is null");
        }
    }

    public void onConnected(Device selection) {
        Log.d(TAG, "onConnected()");

        if (target != null)
            Log.v(TAG, "serverList size=" + serverList.size() + ", target=" + target.getName());
        if (mStartDiscoveryTime != -1) {
            long time = System.nanoTime();
            // Integer division truncates to whole seconds, so 7,900,000,000 ns gives 7.
            long difference = (time - mStartDiscoveryTime) / 1_000_000_000L;
            Log.d(TAG, "Difference in seconds: " + difference);

            AnalyticsHelper.getInstance().sendConnectionTimeEvent(difference);
        }
        mStartDiscoveryTime = -1;

        // Removing and then inserting at 0 keeps a single entry and puts the connected device
        // first, which is where getConnectedName() looks.
        if (serverList.contains(new PearlynDevice(selection.getDeviceInfo())))
            serverList.remove(new PearlynDevice(selection.getDeviceInfo()));
        serverList.add(0, new PearlynDevice(selection.getDeviceInfo()));
        serverListUI.notifyDataSetChanged();

        setup.connected();
        SettingsHelper.setLastConnectedDevice(selection.getDeviceInfo().getUri().toString());
        delay = 0;

        String connectionType = selection.getDeviceInfo().getUri().toString();

        if (connectionType.startsWith("tcp")) {
            String[] uri = connectionType.split("/");
            mBeamAudioManager.setForgeIPAddress(uri[2].split(":")[0]);
        } else {
            String[] uri = connectionType.split("/");
            mBeamAudioManager.setForgeMACAddress(uri[2].split("#")[0]);
            mBeamAudioManager.startDiscovery();
        }

    }

    public boolean isConnected() {
        return pearlynTV != null && pearlynTV.isConnected();
    }

    public void disconnect() {
        // While pairing, the device is kept open, but the connecting flag and the configure guard
        // are still reset.
        if (pearlynTV != null && !deviceListener.isPairing()) {
            Log.v(TAG, "disconnect");

            MediaInfoHelper.stop();

            pearlynTV.disconnect();
            pearlynTV = null;
        }
        if (RemoteDeviceListener.isConnecting())
            RemoteDeviceListener.setConnecting(false);

        setConfigureCalled(false);
    }

    public void onDisconnected() {
        // Makes the next start() wait three seconds before its checks. The method then closes
        // every screen except setup and pairing and searches again at once.
        delay = 3000;

        if (about != null) {
            about.finish();
            about = null;
        }

        if (tutorial != null) {
            tutorial.finish();
            tutorial = null;
        }

        if (settings != null) {
            settings.finish();
            settings = null;
        }

        if (remote != null) {
            remote.finish();
            remote = null;
        }

        BeamNotification.clear();
        MediaInfoHelper.stop();
        startDiscovery();
    }

    /**
     * Returns the first listed device, which after onConnected() is the connected one. With an
     * empty list it falls back to target, and otherwise returns null.
     */
    public DeviceInfo getConnectedName() {

        if (serverList.size() > 0)
            return serverList.get(0).getDeviceInfo();
        if (target != null)
            return target;
        return null;
    }

    public void setTarget(DeviceInfo selection) {
        target = selection;
    }

    public void sendKey(int keyCode, int keyAction) {
        if (isConnected()) {
            switch (keyAction) {
                // -1 sends a full press, down then up. Any action other than -1, down or up is
                // ignored.
                case -1:
                    pearlynTV.sendKeyEvent(keyCode, KeyEvent.ACTION_DOWN);
                    pearlynTV.sendKeyEvent(keyCode, KeyEvent.ACTION_UP);
                    break;
                case KeyEvent.ACTION_DOWN:
                    pearlynTV.sendKeyEvent(keyCode, KeyEvent.ACTION_DOWN);
                    break;
                case KeyEvent.ACTION_UP:
                    pearlynTV.sendKeyEvent(keyCode, KeyEvent.ACTION_UP);
                    break;
                default:
                    break;
            }
        }
    }

    public boolean startVoice() {
        if (isConnected() && !pearlynTV.isVoiceRecording()) {
            pearlynTV.startVoice();
            return true;
        }
        return false;
    }


    public boolean stopVoice() {
        if (isConnected() && pearlynTV.isVoiceRecording()) {
            pearlynTV.stopVoice();
            return true;
        }
        return false;
    }

    public void sendIntent(Intent intent) {
        if (isConnected()) {
            MediaInfoHelper.sendIntent(intent);
        }
    }

    public void pairingCancelled() {
        target = null;
        if (pearlynTV != null) {
            deviceListener.cancelPairing();
            pearlynTV.cancelPairing();
        }
    }

    public void pairingCompleted(String pairingSecret) {
        if (pearlynTV != null)
            pearlynTV.setPairingSecret(pairingSecret);
    }

    public void configure(int width, int height) {
        // configureCalled makes this run once per connection. disconnect() and stop() clear it.
        if (pearlynTV != null && !configureCalled) {
            Log.v(TAG, "configure called");
            pearlynTV.configure(width, height, getResources().getDisplayMetrics().density);
            setConfigureCalled(true);
        }
    }

    public void setComposingText(CharSequence text) {
        if (pearlynTV != null)
            pearlynTV.setComposingText(text, text.length());
    }

    public void deleteSurroundingText(int start, int end) {
        if (pearlynTV != null)
            pearlynTV.deleteSurroundingText(start, end);
    }

    public void commitText(CharSequence text) {
        if (pearlynTV != null)
            pearlynTV.commitText(text, 1);
    }

    public void performEditorAction(int action) {
        if (pearlynTV != null)
            pearlynTV.performEditorAction(action);
    }

    public void setPlayer(int playerNum) {
        // The number is stored even without a remote screen, so a disconnect's 0 is kept.
        if (remote != null){
            remote.setPlayerNumber(playerNum);
        }
        this.playerNum = playerNum;
    }

    public int getPlayer(){
        return playerNum;
    }

    public void setHasBluetooth(boolean hasBluetooth) {
        Log.v(TAG, "set hasBluetooth=" + hasBluetooth);
        this.hasBluetooth = hasBluetooth;
    }

    public void clearDeviceList() {
        serverList.clear();
        serverListUI.notifyDataSetChanged();
    }

    public void setConfigureCalled(boolean called) {
        configureCalled = called;
    }

    public void setNetworkRssi(int rssi) {
        networkRssi = rssi;
    }

    public int getNetworkRssi() {
        return networkRssi;
    }

    public Device getConnectedDevice() {
        return pearlynTV;
    }


}
