/*
 * Shows an overflow menu as an undimmed, title-less dialog pinned to the top-right corner, just
 * under the host's action bar. Its rows switch the remote between button and gesture navigation or
 * open the settings and about screens, and each choice closes the menu. onStart ticks the radio
 * row matching the mode stored by SettingsHelper, and the menu key closes the dialog while it is
 * open.
 */
package com.tallavik.pearlyn.beam.core;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;

public class DialogMenuOverflow extends DialogFragment {

	public DialogMenuOverflow() {
		// Empty constructor required for DialogFragment
	}
	
	/**
	 * Inflated root, set in onCreateView and read again in onStart to find the radio buttons.
	 */
	View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	/**
	 * The window is changed here because requestFeature must come before the dialog's content is
	 * set, which DialogFragment does only after onCreateView returns.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.f_menu_overflow, container, false);

		view.findViewById(R.id.menu_radio_button_mode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToButtonMode(v);
			}
		});
		view.findViewById(R.id.menu_radio_gesture_mode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToGestureMode(v);
			}
		});
        view.findViewById(R.id.menu_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings(v);
            }
        });
        view.findViewById(R.id.menu_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAbout(v);
            }
        });

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// With RIGHT|TOP gravity, params.x and params.y are offsets from the right and top edges.
		// So x = 0 hugs the right edge and y pushes the menu below the action bar, e.g. a 56 px
		// bar gives y = 56.
		getDialog().getWindow().setGravity(Gravity.RIGHT | Gravity.TOP);
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.x = 0;
        params.y = 0;
		// The host must be an AppCompatActivity or this cast throws; with no support action bar,
		// the dialog sits flush at the top.
		if(((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
            params.y = ((AppCompatActivity) getActivity()).getSupportActionBar().getHeight();
        }
		getDialog().getWindow().setAttributes(params);

		//update the dialog's action with our own
		getDialog().setOnKeyListener(keyListener);

		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
        // Done in onStart so the checked row reflects the stored mode each time the menu becomes
        // visible.
        if(SettingsHelper.getNavigationMode() == SettingsHelper.BUTTON_MODE)
			((RadioButton)view.findViewById(R.id.menu_radio_button_mode)).setChecked(true);
		else
			((RadioButton)view.findViewById(R.id.menu_radio_gesture_mode)).setChecked(true);
	}

    public void goToButtonMode(View v)
    {
        // Switches the remote's navigation mode first, then closes the menu.
        BeamApplication.getInstance().remote.NavigateTo(SettingsHelper.BUTTON_MODE);
        dismiss();
    }

    public void goToGestureMode(View v)
    {
        BeamApplication.getInstance().remote.NavigateTo(SettingsHelper.GESTURE_MODE);
        dismiss();
    }

    public void showSettings(View v)
    {
        // Sets the remote's stayConnected flag before leaving for another activity.
        BeamApplication.getInstance().remote.stayConnected = true;
		// Click callbacks already arrive on the UI thread, so runOnUiThread runs this block at
		// once, before the dismiss below.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Intent i = new Intent(BeamApplication.getInstance().getApplicationContext(), ActivitySettings.class);
                startActivity(i);
			}
		});
        dismiss();
    }

    public void showAbout(View v)
    {
        BeamApplication.getInstance().remote.stayConnected = true;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(BeamApplication.getInstance().getApplicationContext(), ActivityAbout.class);
                startActivity(i);
            }
        });
        dismiss();
    }

    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only the menu key's down event closes the dialog and is consumed. Every other key,
			// including the menu key's up event, returns false so the dialog handles it as usual.
			if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
				// Hide the dialog
				dismiss();
				return true;
			}
			return false;
		}
	};
}
