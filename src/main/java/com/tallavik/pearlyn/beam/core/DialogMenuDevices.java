package com.tallavik.pearlyn.beam.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;

/**
 * Device list opened from the remote screen's title. Picking another TV ends this session and
 * closes the remote screen; the setup screen, resumed, connects to the picked TV as the last
 * connected device and opens a new remote screen once it is connected.
 */
public class DialogMenuDevices extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.devices_title);
        builder.setAdapter(BeamApplication.getInstance().serverListUI, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BeamApplication application = BeamApplication.getInstance();
                PearlynDevice device = application.serverListUI.getItem(which);
                // The connected TV heads the list; picking it changes nothing.
                if (device.equals(application.getConnectedName()))
                    return;

                SettingsHelper.setLastConnectedDevice(device.getUri().toString());
                application.disconnect();
                application.setPlayer(0);
                application.remote = null;
                getActivity().finish();
            }
        });
        return builder.create();
    }
}
