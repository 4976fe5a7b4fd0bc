/*
 * Builds an AlertDialog whose rows come from BeamApplication's serverListUI adapter. Tapping a row
 * passes that entry's device info to BeamApplication.connect, and the AlertDialog dismisses itself
 * on the click.
 */
package com.tallavik.pearlyn.beam.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tallavik.pearlyn.beam.R;

/**
 * Lists the discovered TVs (BeamApplication.serverListUI). Picking one connects to it; the list
 * closes itself on the pick.
 */
public class DialogChooser extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.chooser_title);
        builder.setAdapter(BeamApplication.getInstance().serverListUI, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BeamApplication application = BeamApplication.getInstance();
                // which is the tapped row's position, used as an index into the same adapter the
                // dialog shows.
                application.connect(application.serverListUI.getItem(which).getDeviceInfo());
            }
        });
        return builder.create();
    }
}
