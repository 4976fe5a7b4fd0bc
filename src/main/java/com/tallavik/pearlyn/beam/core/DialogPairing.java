/*
 * Asks for a four-character pairing PIN in a dark, non-cancellable dialog titled with the
 * requesting device's name, then reports the PIN or the cancellation to BeamApplication. setTitle
 * has to be called before the dialog starts, because onStart writes the name into the title; until
 * then, the app's default device name is shown.
 */
package com.tallavik.pearlyn.beam.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tallavik.pearlyn.beam.R;

public class DialogPairing extends DialogFragment {

	/**
	 * Read from app resources when the fragment object is constructed, so BeamApplication must
	 * already exist by then.
	 */
	private String name = BeamApplication.getInstance().getString(R.string.default_device_name);
	AlertDialog dialog;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
	    // Get the layout inflater
	    final View view = getActivity().getLayoutInflater().inflate(R.layout.f_pairing, null);
	    builder.setView(view);

	    // Add the buttons
	    builder.setPositiveButton(getString(R.string.pairing_ok), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
			    // The PIN is passed on exactly as typed; the AlertDialog closes itself after this
			    // handler.
			    String pin = ((EditText) view.findViewById(R.id.pinBox)).getText().toString();
			    BeamApplication.getInstance().pairingCompleted(pin);
		    }
	    });
	    builder.setNegativeButton(getString(R.string.pairing_cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
			    BeamApplication.getInstance().pairingCancelled();
			    DialogPairing.this.getDialog().cancel();
		    }
	    });

	    // Together with setCanceledOnTouchOutside(false) below, back presses and outside touches
	    // cannot close the dialog, so it ends only through one of the two buttons.
	    setCancelable(false);

        // Create the AlertDialog object and return it
        dialog = builder.create();

	    dialog.setCanceledOnTouchOutside(false);
	    return dialog;
    }

	@Override
	public void onStart() {
		super.onStart();

		// The buttons exist only once the dialog is shown, which super.onStart does, so this work
		// must follow it; OK starts disabled.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		TextView pairingTitle = ( TextView) getDialog().findViewById(R.id.pairingDialogTitle);
		pairingTitle.setText(getString(R.string.pairing_request) + name);

		// the ok button is only enabled once a 4 digit pin has been entered
		final EditText editText = ( EditText) getDialog().findViewById(R.id.pinBox);
		editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Checks only the character count: exactly 4 characters enables OK, while 3 or 5
				// disable it.
				if(editText.length() == 4) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				} else {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// The keyboard is forced open only when the PIN box actually took focus.
		if (editText.requestFocus()) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

	}
	
	public void setTitle(String name) {
		this.name = name;
	}

}
