/*
 * Reacts to Wi-Fi, network, signal-strength and Bluetooth broadcasts by starting or tearing down
 * discovery and the connection in BeamApplication, and updates the setup screen's status to match.
 * The static hasWiFi flag, seeded by the constructor, makes network changes act only on
 * transitions: it resumes when Wi-Fi was absent and tears down when it was present. A signal below
 * RSSI_LIMIT drops an open connection. Bluetooth turning off or on mirrors the Wi-Fi handling.
 */
package com.tallavik.pearlyn.beam.core;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.tallavik.pearlyn.beam.R;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnBroadcastReceiver";
    /**
     * Static, so a new receiver created by a later start() overwrites it.
     */
    private static boolean hasWiFi;

    public ConnectivityBroadcastReceiver(boolean hasWiFi) {
        ConnectivityBroadcastReceiver.hasWiFi = hasWiFi;
        Log.i(TAG, "hasWiFi=" + hasWiFi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if( WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // Wi-Fi state changes are only logged. The network-state branch below does the work.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if( wifiState == WifiManager.WIFI_STATE_DISABLED )
                Log.v(TAG, "Wifi turned off");
            else if( wifiState == WifiManager.WIFI_STATE_ENABLED)
                Log.v(TAG, "Wifi turned on");
            else
                Log.v(TAG, "Wifi state=" + wifiState);
        } else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            if( networkInfo.isConnected() ) {
                // Only the first connected report after a period without Wi-Fi acts, so repeated
                // connected broadcasts do nothing.
                if( !hasWiFi ){
                    hasWiFi = true;

                    Log.i(TAG, "Network connected");

                    if (!BeamApplication.getInstance().isConnected()) {
                        // Discovery resumes only if Bluetooth is enabled. Otherwise the Bluetooth
                        // error is shown.
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            ActivitySetup.UpdateUI(BeamApplication.getContext().getString(R.string.error_bt), BeamApplication.getContext().getString(R.string.error_bt_detail));
                        } else {
                            ActivitySetup.UpdateUI(BeamApplication.getContext().getString(R.string.searching), "");
                            BeamApplication.getInstance().setup.startSearchAnimation();
                            BeamApplication.getInstance().setHasBluetooth(true);

                            //start discovery
                            if(BeamApplication.getInstance().setup != null)
                                BeamApplication.getInstance().startDiscovery();
                        }
                    }
                }
            } else if ( hasWiFi ) {
                Log.i(TAG, "Network disconnected");
                hasWiFi = false;

                // Teardown runs in this order: connection, device list, remote screen, then
                // discovery. Bluetooth is then marked unavailable, so startDiscovery() and
                // searchLoop stay idle until it is set again.
                BeamApplication.getInstance().disconnect();
                BeamApplication.getInstance().clearDeviceList();
                if( BeamApplication.getInstance().remote != null) {
                    BeamApplication.getInstance().remote.finish();
                    BeamApplication.getInstance().remote = null;
                }
                BeamApplication.getInstance().stopDiscovery();
                BeamApplication.getInstance().setHasBluetooth(false);
                ActivitySetup.UpdateUI(BeamApplication.getContext().getString(R.string.error_wifi), BeamApplication.getContext().getString(R.string.error_wifi_detail));

                ActivitySetup.stopSearchAnimation();
            }
        } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as 0, which is above the limit and never disconnects.
            int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
            Log.i(TAG, "RSSI changed, rssi=" + rssi);
            // The value is stored before the check so that addToList() and connect() filter by it.
            // For example, -85 with a connection open disconnects.
            BeamApplication.getInstance().setNetworkRssi(rssi);
            if ( rssi < BeamApplication.RSSI_LIMIT && BeamApplication.getInstance().isConnected()) {
                BeamApplication.getInstance().disconnect();
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing state extra reads as STATE_OFF and is handled as Bluetooth turning off.
            int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

            if(btState == BluetoothAdapter.STATE_OFF) {
                Log.v(TAG, "Bluetooth turned off");
                if( BeamApplication.getInstance().remote != null) {
                    BeamApplication.getInstance().remote.finish();
                    BeamApplication.getInstance().remote = null;
                }
                BeamApplication.getInstance().disconnect();
                BeamApplication.getInstance().clearDeviceList();
                BeamApplication.getInstance().stopDiscovery();
                BeamApplication.getInstance().setHasBluetooth(false);

                ActivitySetup.UpdateUI(BeamApplication.getContext().getString(R.string.error_bt), BeamApplication.getContext().getString(R.string.error_bt_detail));
            } else if (btState == BluetoothAdapter.STATE_ON) {
                Log.v(TAG, "Bluetooth turned on");

                WifiManager mWiFiManager = (WifiManager) BeamApplication.getContext().getSystemService(Context.WIFI_SERVICE);
                // Bluetooth is marked available before the Wi-Fi check. Discovery starts only if
                // Wi-Fi is enabled; otherwise the Wi-Fi error is shown.
                BeamApplication.getInstance().setHasBluetooth(true);

                if(!mWiFiManager.isWifiEnabled()) {
                    ActivitySetup.UpdateUI(BeamApplication.getContext().getString(R.string.error_wifi), BeamApplication.getContext().getString(R.string.error_wifi_detail));
                } else {
                    BeamApplication.getInstance().setup.startSearchAnimation();
                    ActivitySetup.UpdateUI(BeamApplication.getContext().getString(R.string.searching),"");

                    if(BeamApplication.getInstance().setup != null)
                        BeamApplication.getInstance().startDiscovery();
                }
            }

        }
    }
}
