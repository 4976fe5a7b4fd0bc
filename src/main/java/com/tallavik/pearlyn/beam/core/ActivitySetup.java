package com.tallavik.pearlyn.beam.core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.nsd.NsdManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallavik.cux.activity.base.BaseActivity;
import com.tallavik.cux.presenter.Presenter;
import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.analytics.AnalyticsHelper;
import com.tallavik.pearlyn.beam.utils.BeamNotification;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;

/*
 * Setup screen shown while searching for and connecting to a device. Switches to the pairing
 * or remote screen and asks the user to enable Bluetooth when needed
 */
public class ActivitySetup extends BaseActivity {
    private static final String TAG = "ActivitySetup";
    /**
     * These are static so the static helpers can reach the views. They point to whichever instance
     * last ran onCreate.
     */
    private static TextView tv_status;
    private static TextView tv_details;
    private static AnimationDrawable searchAnimation;
    /**
     * Set between onSaveInstanceState and onResume. Showing or dismissing the chooser fragment in
     * that window throws IllegalStateException. It is only touched while holding lock.
     */
    private static boolean isInstanceSaved = false;
    /**
     * Stops a second enable request from stacking on top of the first. onActivityResult clears it.
     */
    private static boolean btDialogShown = false;
    private static final Object lock = new Object();

    private static final int PERMISSION_ACCESS_COARSE_LOCATION = 0;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_READ_EXTERNAL_STORAGE = 2;

    protected BeamApplication application;

    @Override
    protected void onLoggedOut() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A second setup instance above an existing task closes at once. finish inside onCreate
        // skips straight to onDestroy, so onStart and onStop never see the unset fields.
        if (!isTaskRoot())
            finish();
        else {
            Log.i(TAG, "onCreate");

            setContentView(R.layout.a_setup);

            ImageView searchLogo = (ImageView) findViewById(R.id.icon_searching);
            // The layout's drawable must be an AnimationDrawable, or this cast throws.
            searchAnimation = (AnimationDrawable) searchLogo.getDrawable();

            tv_status = (TextView) findViewById(R.id.tv_status);
            tv_details = (TextView) findViewById(R.id.tv_details);
            chooserDialog = new DialogChooser();
            application = BeamApplication.getInstance();
            thisActivity = this;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");

        // Clear any leftover notifications that may be generating from an old connection
        BeamNotification.clear();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();

        // Leaving while a connection is still in progress aborts it and also forgets the last
        // connected device.
        if (!application.isConnected()) {
            application.stopDiscovery();
            if (RemoteDeviceListener.isConnecting()) {
                application.disconnect();
                SettingsHelper.setLastConnectedDevice(null);
            }
        }

        application.setup= null;

        // Generate the connect notification if the setup activity finished and
        // the remote activity is not showing
        if (application.isConnected() && application.remote==null)
            BeamNotification.show();
    }

    /*
     * Checks that the device supports NSD before starting the connection
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        synchronized (lock) {
            // Once resumed, the chooser may be shown or dismissed again.
            isInstanceSaved = false;
        }

        // NsdManager check to make sure it can be used
        NsdManager mNsdManager = (NsdManager) BeamApplication.getContext().getSystemService(Context.NSD_SERVICE);
        // getSystemService returns null when the service does not exist.
        if (mNsdManager == null) {
            // NSD is not available on this device
            UpdateUI("Device not compatible", "Sorry, this app requires a device that supports NSD.");
        }
        else {
            // Registered before start because showChooser only opens the dialog while
            // application.setup is set.
            application.setup = this;
            application.start();
        }
        AnalyticsHelper.getInstance().sendSetupScreen();
    }

    @Override
    protected Presenter getPresenter() {
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        synchronized (lock){
            isInstanceSaved = true;
            // just close the chooser dialog
            if (chooserDialog.isAdded()) {
                chooserDialog.dismiss();
            }
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts and stops the sonar animation when searching for devices
     */
    public static void startSearchAnimation(){
        // Both helpers need onCreate to have run, since that sets searchAnimation and thisActivity
        // together.
        if (searchAnimation != null){
            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchAnimation.start();
                }
            });
        }
    }

    public static void stopSearchAnimation(){
        if (searchAnimation != null) {
            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchAnimation.stop();
                    // Resets to the first frame so the stopped icon shows the start of the
                    // animation.
                    searchAnimation.selectDrawable(0);
                    // touch the lock, then dismiss the dialog if it has been added.
                    synchronized (lock) {
                        // Dismissing after state was saved would throw, so the flag is checked
                        // under the same lock.
                        if (!isInstanceSaved && chooserDialog.isAdded()) {
                            chooserDialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    public static DialogChooser chooserDialog;
    private static Activity thisActivity; // for running on the ui thread from static methods
    /**
     * Updates the status and details UI elements.
     *
     * @param statusMessage The message that will be put on the status bar
     * @param detailsMessage The message that will be put on the details message
     */
    public static void UpdateUI(final String statusMessage, final String detailsMessage)
    {
        boolean success = false;

        if (tv_status != null) {
            // post returns false when the runnable cannot be queued. The failure is only logged.
            success = tv_status.post(new Runnable() {
                @Override
                public void run() {
                    tv_status.setText(statusMessage);

                    // A null or empty detail hides the field. INVISIBLE keeps its layout space.
                    if (detailsMessage == null || detailsMessage.isEmpty()) {
                        tv_details.setVisibility(View.INVISIBLE);
                    } else {
                        tv_details.setVisibility(View.VISIBLE);
                        tv_details.setText(detailsMessage);
                    }
                }
            });
        }

        if (!success) Log.v(TAG, "Failed to post to UI thread");
    }

    /**
     * Generate a new popup dialog requesting the user to enable Bluetooth.
     * Will not redisplay if already open
     */
    public void enableBluetoothDialog() {
        if (!btDialogShown) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1 is what onActivityResult matches.
            startActivityForResult(enableBtIntent, 1);
            btDialogShown = true;
        }
    }

    /**
     * Handles the result of the Bluetooth enable request
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // bluetooth enabling
        if (requestCode == 1) {
            // Any other result code only clears btDialogShown.
            if (resultCode == Activity.RESULT_OK)
                application.setHasBluetooth(true);
            else if (resultCode == RESULT_CANCELED) {
                UpdateUI(getString(R.string.error_bt), getString(R.string.error_bt_detail));
                application.setHasBluetooth(false);
                stopSearchAnimation();
            }
            btDialogShown = false;
        }
    }

    /**
     * Changes the view to the pairing interface
     */
    public void pair(String name)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(BeamApplication.getInstance().getApplicationContext(), ActivityPairing.class);
                startActivity(i);
            }
        });
    }

    public void connected()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(BeamApplication.getInstance().getApplicationContext(), ActivityRemote.class);
                startActivity(i);
            }
        });
    }

    /*
     * Shows the device chooser dialog if it is not already shown and the state has not been saved
     */
    public boolean showChooser()
    {
        boolean result = false;

        synchronized (lock) {
            if (!isInstanceSaved) {
                // A fresh dialog is created each time and is never shown while one is already
                // added.
                if (chooserDialog == null || !chooserDialog.isAdded()) {
                    if (BeamApplication.getInstance().setup != null) {
                        chooserDialog = new DialogChooser();
                        // The tag identifies the dialog in the fragment manager.
                        chooserDialog.show(getFragmentManager(), "PearlynChooser");
                        result = true;
                    }
                }
            }
        }

        // True only when a new dialog was shown.
        return result;
    }
}
