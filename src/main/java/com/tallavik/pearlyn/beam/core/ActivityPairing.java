/*
 * Pairing screen that collects a four-character PIN and reports the outcome to BeamApplication.
 * Pair calls pairingCompleted and marks pairing, while Cancel and Back call pairingCancelled and
 * clear cleanup. onStop reads both flags: if no connection exists and no PIN was submitted, it
 * cancels pairing and, unless cleanup was cleared, also calls stop. onStop always finishes the
 * activity, so leaving the screen by any route ends it. The activity publishes itself in
 * BeamApplication.activityPairing from onCreate and clears that reference in onBackPressed and
 * onStop.
 */
package com.tallavik.pearlyn.beam.core;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.tallavik.cux.activity.base.BaseActivity;
import com.tallavik.cux.presenter.Presenter;
import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.analytics.AnalyticsHelper;

public class ActivityPairing extends BaseActivity {

    private static final String TAG = "ActivityPairing";

    private Button buttonPair, buttonCancel;
    /**
     * Starts true, and only Cancel and Back clear it. While true, onStop may call
     * BeamApplication.stop.
     */
    private boolean cleanup = true;
    /**
     * Set once a PIN is submitted, so onStop skips the cancel-and-stop branch.
     */
    private boolean pairing = false;

    @Override
    protected void onLoggedOut() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_pairing);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar_nospinner);
        setSupportActionBar(toolbar);

        // Cleared in onBackPressed and onStop.
        BeamApplication.getInstance().activityPairing = this;
    }

    @Override
    public void onStart(){
        Log.v(TAG, "onStart");
        super.onStart();

        buttonPair = (Button) findViewById(R.id.button_pair);
        // Disabled until the text watcher sees exactly four characters.
        buttonPair.setEnabled(false);
        buttonPair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PIN is passed as raw text, unparsed, and may contain letters.
                String pin = ((EditText) findViewById(R.id.pinBox)).getText().toString();

                BeamApplication.getInstance().pairingCompleted(pin);
                // Set before finish so that the onStop it triggers sees a submitted PIN even if
                // the connection is not yet up.
                pairing = true;
                finish();
            }
        });

        buttonCancel= (Button) findViewById(R.id.button_pair_cancel);
        buttonCancel.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View view){
                BeamApplication.getInstance().pairingCancelled();
                // Keeps the onStop that follows finish from calling stop. onStop may still call
                // pairingCancelled if not connected.
                cleanup = false;
                finish();
            }
        });

        final EditText editText = (EditText) findViewById(R.id.pinBox);
        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Only a length of exactly 4 enables Pair. For example, 3 or 5 characters disable
                // it.
                if (editText.length() == 4)
                {
                    buttonPair.setEnabled(true);
                }
                else {
                    buttonPair.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // The keyboard is forced visible only if the PIN box actually took focus.
        if (editText.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Asks the keyboard for capital letters and no suggestions.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed");
        // The base call finishes the activity, and the cancel notification and reference clearing
        // follow it.
        super.onBackPressed();

        BeamApplication.getInstance().pairingCancelled();
        BeamApplication.getInstance().activityPairing = null;
        // Prevents the coming onStop from calling stop.
        cleanup = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sent on every resume of the pairing screen.
        AnalyticsHelper.getInstance().sendPairingScreen();
    }

    @Override
    protected Presenter getPresenter() {
        // This screen has no presenter.
        return null;
    }

    @Override
    public void onStop(){
        Log.v(TAG, "onStop");
        super.onStop();

        BeamApplication.getInstance().activityPairing = null;
        // For example, if the user leaves via the home key without submitting, then pairing is
        // false and cleanup is true, so pairing is cancelled and stop runs.
        if (BeamApplication.getInstance().isConnected() == false && pairing == false) {
            BeamApplication.getInstance().pairingCancelled();
            if (cleanup) {
                BeamApplication.getInstance().stop();
            }
        }

        // Finishes unconditionally, so a stopped pairing screen is never brought back to the
        // foreground.
        finish();
    }
}
