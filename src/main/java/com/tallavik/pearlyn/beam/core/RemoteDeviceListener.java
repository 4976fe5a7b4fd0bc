/*
 * Reacts to connection events from a remote-control device and mirrors them into the app. Status
 * strings go to the setup screen, connection results go to the application object, and keyboard
 * and completion requests go to the remote screen when it exists. Three static flags are shared by
 * every instance. pairing is set when the device asks to pair and cleared on connect, on failure
 * or on cancel. connecting is true from onConnecting until onConnected, onConnectFailed or
 * onDisconnected. imeActive lets the empty composing text go out once per connection and is reset
 * on disconnect.
 */
package com.tallavik.pearlyn.beam.core;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.tv.support.remote.core.Device;
import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.command.MicrophoneCommand;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;

/**
 * device listener class
 */
public class RemoteDeviceListener extends Device.Listener {
    private static final String TAG = "RemoteDeviceListener";
    private static boolean pairing = false;
    private static boolean connecting = false;
    private static boolean imeActive = false;

    /**
     * Reads the shared static flag, so any instance gives the same answer.
     */
    public boolean isPairing() {
        return pairing;
    }

    /**
     * device is connecting
     */
    @Override
    public void onConnecting(Device device) {
        Log.i(TAG, "onConnecting, device=" + device.getDeviceInfo().getUri());
        ActivitySetup.UpdateUI(BeamApplication.getContext().getString(R.string.connecting), "");
        setConnecting(true);
    }

    /**
     * device is connected
     */
    @Override
    public void onConnected(Device device) {
        Log.i(TAG, "onConnected, device=" + device.getDeviceInfo().getUri());
        pairing = false;

        ActivitySetup.UpdateUI(BeamApplication.getContext().getString(R.string.connected), "");
        // Hands the device to the application only while the setup screen exists and no remote
        // screen is open; otherwise this hand-off is skipped.
        if(BeamApplication.getInstance().setup!=null && BeamApplication.getInstance().remote==null){
            BeamApplication.getInstance().onConnected(device);
        }
        // Stops any voice recording the device reports as active at connect time.
        if (device.isVoiceRecording()) {
            device.stopVoice();
        }

        setConnecting(false);
    }

    /**
     * device failed to connect
     */
    @Override
    public void onConnectFailed(Device device) {
        Log.i(TAG, "onConnectFailed, device=" + device.getDeviceInfo().getUri());
        // Cancels the pending pairing on the device itself before the disconnect below.
        if (pairing) {
                device.cancelPairing();
                pairing = false;
        }

        // Drops the device entirely: it comes off the list, the target is cleared, and the saved
        // last-connected device is cleared too.
        device.disconnect();
        BeamApplication.getInstance().removeFromList(device.getDeviceInfo());
        BeamApplication.getInstance().setTarget(null);
        SettingsHelper.setLastConnectedDevice(null);
        BeamApplication.getInstance().onDisconnected();

        ActivitySetup.UpdateUI(BeamApplication.getContext().getString(R.string.searching), "");
        setConnecting(false);
    }

    /**
     * device disconnected
     */
    @Override
    public void onDisconnected(Device device) {
        Log.i(TAG, "onDisconnected, device=" + device.getDeviceInfo().getUri());
        ActivitySetup.UpdateUI(BeamApplication.getContext().getString(R.string.disconnected), "");
        ActivitySetup.stopSearchAnimation();
        // Clears only the local flag; unlike onConnectFailed, no cancel is sent to the device.
        if (pairing)
            cancelPairing();

        BeamApplication.getInstance().removeFromList(device.getDeviceInfo());
        BeamApplication.getInstance().onDisconnected();
        // Clears the configure-called flag and resets the player number to 0; clearing imeActive
        // lets the next onConfigureSuccess send the empty composing text again.
        BeamApplication.getInstance().setConfigureCalled(false);
        BeamApplication.getInstance().setPlayer(0);
        setConnecting(false);
        imeActive = false;
    }

    /**
     * device requires pairing
     */
    @Override
    public void onPairingRequired(Device device) {
        Log.i(TAG, "onPairingRequired");
        // Records the device as target before asking the setup screen to pair with it by name;
        // String.valueOf turns a null name into the text "null". Without a setup screen, the
        // pairing is cancelled on the device at once.
        pairing = true;
        BeamApplication.getInstance().setTarget(device.getDeviceInfo());
        if(BeamApplication.getInstance().setup != null) {
            BeamApplication.getInstance().setup.pair(String.valueOf(device.getDeviceInfo().getName()));
        }
        else{
            // cancel pairing
            device.cancelPairing();
        }
    }

    /**
     * device should show keyboard
     */
    @Override
    public void onShowIme(Device device, EditorInfo editorInfo, boolean restarting) {
        Log.i(TAG, "onShowIme");
        if (BeamApplication.getInstance().remote != null) {
            BeamApplication.getInstance().remote.showIme(editorInfo, restarting);
        }
    }

    /**
     * device should hide keyboard
     */
    @Override
    public void onHideIme(Device device) {
        Log.i(TAG, "onHideIme");
        if (BeamApplication.getInstance().remote != null) {
            BeamApplication.getInstance().remote.hideIme();
        }
    }

    /**
     * device sent completion info
     */
    @Override
    public void onCompletionInfo(Device device, CompletionInfo[] completions) {
        Log.i(TAG, "onCompletionInfo");
        if (BeamApplication.getInstance().remote == null) {
            return;
        }
        // Completions from the device are shown by the input method against the remote screen's
        // text box.
        EditText editTextBox = (EditText) BeamApplication.getInstance().remote.findViewById(R.id.editTextBox);
        InputMethodManager immgr = (InputMethodManager) BeamApplication.getInstance().remote.getSystemService(Context.INPUT_METHOD_SERVICE);
        immgr.displayCompletions(editTextBox, completions);
    }

    /**
     * device started voice
     */
    @Override
    public void onStartVoice(Device device) {
        Log.d(TAG, "onStartVoice");
    }

    /**
     * device recording voice
     * @param level The sound level.
     */
    @Override
    public void onVoiceSoundLevel(Device device, int level) {
    }

    /**
     * device stopped voice
     */
    @Override
    public void onStopVoice(Device device) {
        Log.d(TAG, "onStopVoice");
        MicrophoneCommand.voiceStopped();
    }

    /**
     * device configuration successful
     */
    @Override
    public void onConfigureSuccess(Device device) {
        Log.i(TAG, "onConfigureSuccess, player number=" +
                device.getControllerNumber());
        // Sends an empty composing text with cursor 0, but only on the first configure success
        // since the last disconnect.
        if (!imeActive) {
            device.setComposingText("", 0);
            imeActive = true;
        }
        // The controller number becomes the app's player number; onDisconnected puts it back to 0.
        BeamApplication.getInstance().setPlayer(device.getControllerNumber());
    }

    /**
     * device configuration unsuccessful
     */
    @Override
    public void onConfigureFailure(Device device, int code) {
        Log.i(TAG, "onConfigureFailure (error " + code + ")");
        BeamApplication.getInstance().setConfigureCalled(false);
    }

    /**
     * Exceptions from the device are only logged; connection state and flags stay unchanged.
     */
    @Override
    public void onException(Device device, Exception ex) {
        Log.i(TAG, "Encountered exception");
        ex.printStackTrace();
    }

    /**
     * cancel pairing with device
     */
    public void cancelPairing(){
        // Changes only the local flag and sends nothing to the device.
        if(pairing){
            pairing = false;
        }
    }

    public static boolean isConnecting() {
        return connecting;
    }

    public static void setConnecting(boolean isConnecting) {
        connecting = isConnecting;
    }
}
