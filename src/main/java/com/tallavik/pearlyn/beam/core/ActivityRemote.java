/*
 * Runs the remote-control screen: it registers one command per Action with the ActionManager
 * singleton and wires the tagged buttons to fire them. It shows either the button pad or the
 * gesture pad in the dashboard container, depending on the saved navigation mode. A hidden edit
 * box is seeded with one space, and the text watcher turns keystrokes into commit, compose and
 * delete calls on BeamApplication. Two local broadcasts add and remove fragments: the media key
 * strip and the audio volume panel. The activity shares state with BeamApplication through
 * application.remote, set in onStart and cleared on back or in onDestroy.
 */
package com.tallavik.pearlyn.beam.core;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tallavik.cux.activity.base.BaseActivity;
import com.tallavik.cux.presenter.Presenter;
import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.analytics.AnalyticsHelper;
import com.tallavik.pearlyn.beam.command.BackCommand;
import com.tallavik.pearlyn.beam.command.DownCommand;
import com.tallavik.pearlyn.beam.command.HomeCommand;
import com.tallavik.pearlyn.beam.command.LeftCommand;
import com.tallavik.pearlyn.beam.command.MediaFFCommand;
import com.tallavik.pearlyn.beam.command.MediaNextCommand;
import com.tallavik.pearlyn.beam.command.MediaPlayPauseCommand;
import com.tallavik.pearlyn.beam.command.MediaPreviousCommand;
import com.tallavik.pearlyn.beam.command.MediaRewCommand;
import com.tallavik.pearlyn.beam.command.MicrophoneCommand;
import com.tallavik.pearlyn.beam.command.RightCommand;
import com.tallavik.pearlyn.beam.command.SelectCommand;
import com.tallavik.pearlyn.beam.command.UpCommand;
import com.tallavik.pearlyn.beam.command.VolumeCommand;
import com.tallavik.pearlyn.beam.utils.Action;
import com.tallavik.pearlyn.beam.utils.BeamNotification;
import com.tallavik.pearlyn.beam.utils.MediaInfoHelper;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;

public class ActivityRemote extends BaseActivity
        implements FragmentGesture.OnFragmentInteractionListener,
        FragmentButtonpad.OnFragmentInteractionListener {
    /**
     * The action filtered by mAudioOutReceiver; the intent carries NEW_AUDIO_OUT_STATE, and only
     * the READY and HIDE values change anything in that receiver.
     */
    public static final String ON_AUDIO_OUT_STATE_CHANGED
            = "com.tallavik.pearlyn.beam.core.ActivityRemote.ON_AUDIO_OUT_STATE_CHANGED";
    public static final String NEW_AUDIO_OUT_STATE
            = "com.tallavik.pearlyn.beam.core.ActivityRemote.NEW_AUDIO_OUT_STATE";
    public static final String AUDIO_OUT_STATE_READY
            = "com.tallavik.pearlyn.beam.core.ActivityRemote.AUDIO_OUT_STATE_READY";
    public static final String AUDIO_OUT_STATE_NEED_NETWORK
            = "com.tallavik.pearlyn.beam.core.ActivityRemote.AUDIO_OUT_STATE_NEED_NETWORK";
    public static final String AUDIO_OUT_STATE_HIDE
            = "com.tallavik.pearlyn.beam.core.ActivityRemote.AUDIO_OUT_STATE_HIDE";

    private static String TAG = "ActivityRemote";
    private BeamApplication application;
    /**
     * Static, so it outlives one activity instance; it is set in onCreateOptionsMenu, and
     * ChangeMenuItemIcon does nothing while it is still null.
     */
    private static Menu mMenu = null;

    /**
     * Set true just before the tutorial is launched from NavigateTo(int); onStart always sets it
     * back to false.
     */
    public boolean stayConnected = false;

    private Handler mHandler = null;

    // Gesture Fragment
    private FragmentGesture mFragmentGesture = null;
    // Buttonpad Fragment
    private FragmentButtonpad mFragmentButtonpad = null;
    // Device List Menu
    private DialogMenuDevices mDialogMenuDevices = new DialogMenuDevices();
    private DialogMenuOverflow mDialogMenuOverflow = new DialogMenuOverflow();
    // Media key strip, shown while the TV says media is showing
    private FragmentMediaKeys mFragmentMediaKeys = null;
    /**
     * Registered in onStart and unregistered in onStop, so media state updates reach the strip
     * only while the screen is started.
     */
    private BroadcastReceiver mediaStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showMediaKeys(intent.getStringExtra(MediaInfoHelper.EXTRA_MEDIA_STATE));
        }
    };

    private EditText editText;
    /**
     * True only when showSoftInput reported success; the keyboard toolbar item uses it to choose
     * between showing and hiding.
     */
    private boolean imeShown = false;
    /**
     * False until the seed space has been seen after a (re)seed; while false, text changes are not
     * forwarded to the application.
     */
    public boolean textLoaded = false;
    /**
     * Length of the box prefix already handled: the seed space plus committed text. Only
     * characters past this index are sent as composing text.
     */
    public int textBuffer = 1;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's tag must spell an Action constant exactly, or valueOf throws
            // IllegalArgumentException.
            Action action = Action.valueOf(v.getTag().toString());
            ActionManager.getInstance().trigger(action, -1);
        }
    };

    @Override
    protected void onLoggedOut() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_remote);
        Log.v(TAG, "onCreate");
        // Created on the main thread during onCreate, so the delayed fragment removals below run
        // on the UI thread.
        mHandler = new Handler();
        mFragmentGesture = FragmentGesture.newInstance("", "");
        mFragmentButtonpad = FragmentButtonpad.newInstance("", "");

        // Register a command for each action
        ActionManager.getInstance().register(Action.up, new UpCommand());
        ActionManager.getInstance().register(Action.down, new DownCommand());
        ActionManager.getInstance().register(Action.left, new LeftCommand());
        ActionManager.getInstance().register(Action.right, new RightCommand());
        ActionManager.getInstance().register(Action.back, new BackCommand());
        ActionManager.getInstance().register(Action.home, new HomeCommand());
        ActionManager.getInstance().register(Action.select, new SelectCommand());
        ActionManager.getInstance().register(Action.microphone, new MicrophoneCommand());
        ActionManager.getInstance().register(Action.volume, new VolumeCommand());
        // Play and pause both map to a play/pause toggle command, each with its own instance.
        ActionManager.getInstance().register(Action.mediaplay, new MediaPlayPauseCommand());
        ActionManager.getInstance().register(Action.mediapause, new MediaPlayPauseCommand());
        ActionManager.getInstance().register(Action.mediaprevious, new MediaPreviousCommand());
        ActionManager.getInstance().register(Action.mediarewind, new MediaRewCommand());
        ActionManager.getInstance().register(Action.mediafastforward, new MediaFFCommand());
        ActionManager.getInstance().register(Action.medianext, new MediaNextCommand());

        // bind these actions to this Activity
        ImageButton voiceButton = (ImageButton)findViewById(R.id.ib_microphone);
        // Each of these buttons is optional; a missing id just leaves that action unbound here.
        if (voiceButton != null) {
            voiceButton.setOnClickListener(clickListener);
        }

        ImageButton backButton = (ImageButton)findViewById(R.id.ib_back);
        if (backButton != null) {
            backButton.setOnClickListener(clickListener);
        }

        ImageButton homeButton = (ImageButton)findViewById(R.id.ib_home);
        if (homeButton != null) {
            homeButton.setOnClickListener(clickListener);
        }

        // Must come before setupPearlynList, which reads the connected device name from
        // application.
        application = BeamApplication.getInstance();

        setupPearlynList();

        View view = findViewById(R.id.remote_main);
        view.setHapticFeedbackEnabled(true);

        // Any saved mode other than BUTTON_MODE falls back to the gesture pad.
        if (SettingsHelper.getNavigationMode() == SettingsHelper.BUTTON_MODE) {
            NavigateTo(mFragmentButtonpad);
        } else {
            NavigateTo(mFragmentGesture);
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Each layout change reports the root view's current pixel size, so the
                // application is updated after rotation or a resize.
                application.configure(v.getWidth(), v.getHeight());
            }
        });
        editText = (EditText)findViewById(R.id.editTextBox);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Initial state condition, when entering text input field
                if (!textLoaded) {
                    // Entered when showIme seeds " ": the change reaches length 1, and the cursor
                    // is then placed after the space. Posting the selection lets it run after this
                    // callback returns.
                    if(editText.getText().length() > 0) {
                        textLoaded = true;
                        // Re-position the cursor to after the space so we can capture backspaces
                        editText.post(new Runnable() {
                            @Override
                            public void run() {
                                editText.setSelection(1);
                            }
                        });
                    }
                } else {
                    // Commit state

                    if(charSequence.length() > textBuffer && charSequence.charAt(charSequence.length()-1) == ' ') {
                        application.commitText(charSequence.subSequence(textBuffer, charSequence.length()));
                        textBuffer = charSequence.length();

                    }
                    // Composing state
                    else if(charSequence.length() >= textBuffer) {
                        application.setComposingText(charSequence.subSequence(textBuffer, charSequence.length()));
                    }
                    // Case for Deleting Text
                    else if (textBuffer > 0){
                        Log.e(TAG, "delete text");
                        application.deleteSurroundingText(before, 0);
                        // Floors textBuffer at 0 rather than letting it go negative when more was
                        // deleted than was counted.
                        if (textBuffer > before) {
                            textBuffer -= before;
                        }
                        else {
                            textBuffer = 0;
                        }
                        application.setComposingText(charSequence.subSequence(textBuffer, charSequence.length()));
                        // Reset on delete
                        if (textBuffer < 1) {
                            textLoaded = false;
                            textBuffer = 1;
                            editText.setText(" ", TextView.BufferType.EDITABLE);
                        }

                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // let the app perform the action, such as go
                application.performEditorAction(actionId);
                hideIme();
                return true;
            }
        });
        // Let Remote UI be aware of its own player#
        setPlayerNumber(BeamApplication.getInstance().getPlayer());
        // mAudioOutReceiver is a field initializer, so it already exists here; it stays registered
        // until onDestroy, unlike the media receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAudioOutReceiver, new IntentFilter(ON_AUDIO_OUT_STATE_CHANGED));
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }


    @Override
    protected void onStart() {
        super.onStart();

        // Whether or not it was set, stayConnected ends up false after every start.
        if (stayConnected) {
            stayConnected = false;
        }

        // The application keeps a reference to this screen from its start. The back path and
        // onDestroy clear it again.
        application.remote = this;
        // clear any notification you may have shown
        BeamNotification.clear();
        // Registered before the current state is applied, then synced once at once, because
        // broadcasts sent while stopped were not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(mediaStateReceiver,
                new IntentFilter(MediaInfoHelper.ACTION_SHOW_MEDIA));
        showMediaKeys(MediaInfoHelper.getMediaState());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().sendRemoteScreen();
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected Presenter getPresenter() {
        // This screen supplies no presenter to the base activity.
        return null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaStateReceiver);
        // Any voice capture is stopped whenever the screen leaves the foreground.
        BeamApplication.getInstance().stopVoice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAudioOutReceiver);
        // Clears the shared reference only if it still points here, so a newer remote that already
        // registered itself is left alone.
        if (application.remote == this) {
            application.remote = null;
        }
    }

    @Override
    public void onBackPressed() {
        // With at most one listed server, back only sends the task to the background and this
        // screen stays as it is. With more, it finishes and leaves a searching state behind.
        if (BeamApplication.getInstance().serverListUI.getCount() <= 1) {
            moveTaskToBack(true);
        }
        else {

            super.onBackPressed();

            // Hides the keyboard and restores the idle keyboard icon so the next screen does not
            // inherit them.
            if (imeShown == true){
                hideIme();
                ChangeMenuItemIcon(R.id.action_toggleIme, R.drawable.ic_action_keyboard);
            }
            application.remote = null;
            // The target is cleared along with the remote reference; then the setup screen shows
            // the searching text.
            application.setTarget(null);
            ActivitySetup.UpdateUI(BeamApplication.getContext().getString(R.string.searching),"");

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        mMenu = menu;
        // Appcompat shows an item's title beside its icon only on wide screens: the keyboard
        // item's view takes the expanded format, which keeps its word beside either icon.
        findViewById(R.id.toolbar_actionbar).post(new Runnable() {
            @Override
            public void run() {
                View keyboard = findViewById(R.id.action_toggleIme);
                if (keyboard instanceof ActionMenuItemView) {
                    ((ActionMenuItemView) keyboard).setExpandedFormat(true);
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean ret = true;
        switch (id) {
            case R.id.action_toggleIme:
                // A show call that failed leaves imeShown false, so the next press tries to show
                // again.
                if(imeShown == false) {
                    showIme(null, true);
                }
                else {
                    hideIme();
                }
                break;
            case R.id.action_menu:
                // isAdded tells whether the dialog is already attached, so the same item both
                // opens and closes it.
                if (!mDialogMenuOverflow.isAdded()) {
                    mDialogMenuOverflow.show(getFragmentManager(), "");
                }
                else {
                    mDialogMenuOverflow.dismiss();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The hardware menu key only opens the overflow dialog, never closes it, and the event is
        // consumed either way.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!mDialogMenuOverflow.isAdded()) {
                mDialogMenuOverflow.show(getFragmentManager(), "");
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    // Param: menuitemid = The ID from resource
    // Param: drawableid = The drawable list from res/drawable
    private void ChangeMenuItemIcon(int menuitemid, int drawableid) {
        try {
            // Callers can run before the menu is inflated; then this only logs and returns.
            if (mMenu == null) {
                Log.e(TAG, String.format("ChangeMenuItemIcon(%s, %s): menu has not been initialize yet", menuitemid, drawableid));
                return;
            }
            MenuItem item = mMenu.findItem(menuitemid);
            if (item != null) {
                item.setIcon(getResources().getDrawable(drawableid));
            } else {
                Log.d(TAG, String.format("ChangeMeuItemIcon: %s is null", menuitemid));
            }
        } catch (Exception ex) {
            // Any failure while swapping the icon is logged and swallowed, so callers such as
            // hideIme carry on.
            ex.printStackTrace();
            Log.e(TAG, ex.toString());
        }
    }

    public void NavigateTo(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Replaces whatever pad is in the dashboard container; commit applies it asynchronously.
        ft.replace(R.id.dashboard, fragment);
        ft.commit();
    }

    // Switch navigation mode (0 = buttonpad, 1 = gesture) and show its fragment
    public void NavigateTo(int pad) {
        // The mode is saved before the swap, so the next onCreate opens the same pad. Values other
        // than the two modes do nothing.
        if (pad == SettingsHelper.BUTTON_MODE) {
            SettingsHelper.setNavigationMode(SettingsHelper.BUTTON_MODE);
            NavigateTo(mFragmentButtonpad);
        } else if (pad == SettingsHelper.GESTURE_MODE) {
            SettingsHelper.setNavigationMode(SettingsHelper.GESTURE_MODE);
            NavigateTo(mFragmentGesture);
            // The flag is cleared before the tutorial starts, so it opens at most once;
            // stayConnected is raised first.
            if (SettingsHelper.isFirstGestureLaunch() == true) {
                // on the first gesture launch, show the Tutorial Activity
                stayConnected = true;

                SettingsHelper.setIsFirstGestureLaunch(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(BeamApplication.getInstance().getApplicationContext(), ActivityTutorial.class);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    private void setupPearlynList() {
        // Set up the action bar.
        final Toolbar toolbar =  (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        String deviceDisplayName = "Forge";
        // Falls back to a fixed label when no connected device name is available.
        if (application.getConnectedName() != null) {
            deviceDisplayName = application.getConnectedName().getName().toString();
        }
        TextView textView = (TextView) findViewById(R.id.spinner_toolbar);
        textView.setText(deviceDisplayName);
        findViewById(R.id.spinner_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The device picker opens only with more than one listed server; a tap while it is
                // shown dismisses it.
                if (application.serverListUI.getCount() > 1) {
                    if (!mDialogMenuDevices.isAdded()) {
                        mDialogMenuDevices.show(getFragmentManager(), "");
                    }
                    else {
                        mDialogMenuDevices.dismiss();
                    }
                }
            }
        });
    }

    /**
     * "hide" slides the media key strip away; any other state shows it. "play" shows the pause key
     * in place of play, "pause" the play key.
     */
    private void showMediaKeys(String state) {
        if (MediaInfoHelper.MEDIA_NOT_SHOWING.equals(state)) {
            // The field is cleared at once, so a show arriving during the exit creates a new
            // strip. The old one is removed after 500 ms, allowing state loss in case the state
            // was saved by then.
            if (mFragmentMediaKeys != null) {
                final FragmentMediaKeys strip = mFragmentMediaKeys;
                mFragmentMediaKeys = null;
                strip.hideAnimation();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction().remove(strip).commitAllowingStateLoss();
                    }
                }, 500);
            }
            return;
        }
        // Strip fragments go through the support fragment manager, while pads and dialogs use the
        // platform one. commitNow adds the strip at once instead of on a later pass.
        if (mFragmentMediaKeys == null) {
            mFragmentMediaKeys = FragmentMediaKeys.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.media_keys_container, mFragmentMediaKeys).commitNow();
        }
        boolean playing = MediaInfoHelper.MEDIA_IS_PLAYING.equals(state);
        // Only the two play states touch the buttons. Example: "play" hides the play key and shows
        // pause; any other non-hide state shows the strip with the keys unchanged.
        if (playing || MediaInfoHelper.MEDIA_NOT_PLAYING.equals(state)) {
            findViewById(R.id.media_button_play).setVisibility(playing ? View.GONE : View.VISIBLE);
            findViewById(R.id.media_button_pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    // Marks this Remote's own player number
    public void setPlayerNumber(int playerNr){
        if (playerNr > 0) {
            // Maps player numbers cyclically onto four radio buttons. Example: 1 selects p1, 4
            // gives 0 and selects p4, 6 gives 2 and selects p2. Zero or negative numbers select
            // nothing.
            switch(playerNr % 4) {
                case 1:
                    ((RadioButton)findViewById(R.id.radio_p1)).toggle();
                    break;

                case 2:
                    ((RadioButton)findViewById(R.id.radio_p2)).toggle();
                    break;

                case 3:
                    ((RadioButton)findViewById(R.id.radio_p3)).toggle();
                    break;

                case 0:
                    ((RadioButton)findViewById(R.id.radio_p4)).toggle();
                    break;

                default:
                    break;
            }
        }
    }



    /**
     * Resets the text state and configures the box from the attribute when given; otherwise it
     * uses plain text with a Go action. It seeds the box with " " so a backspace always has a
     * character to remove. restarting is only logged.
     */
    public void showIme(EditorInfo attribute, boolean restarting) {
        Log.i(TAG, "showIme called");

        ChangeMenuItemIcon(R.id.action_toggleIme, R.drawable.ic_action_keyboard_on);

        EditText editText = (EditText)findViewById(R.id.editTextBox);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Reset state
        textLoaded = false;
        textBuffer = 1;


        if (attribute!=null) {
            Log.i(TAG, "restart=" +restarting +", initialSelStart="+attribute.initialSelStart + ", initialSelEnd="+attribute.initialSelEnd);
            editText.setInputType(attribute.inputType);
            editText.setImeOptions(attribute.imeOptions);
            if (attribute.actionLabel != null) editText.setImeActionLabel(attribute.actionLabel, attribute.actionId);
        }
        else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT); // Regular Text
            editText.setImeOptions(EditorInfo.IME_ACTION_GO); // action bar is filled with 'Go' action
        }

        // This setText fires the watcher's initial branch, which marks text as loaded and moves
        // the cursor past the space.
        editText.setText(" ", TextView.BufferType.EDITABLE);
        editText.requestFocus();
        // imeShown changes only when the system accepts the request.
        if (imm.showSoftInput(editText, 0)) {
            imeShown = true;
        }
    }

    public void hideIme() {
        Log.i(TAG, "Hide IME");
        ChangeMenuItemIcon(R.id.action_toggleIme, R.drawable.ic_action_keyboard);
        EditText editText = (EditText)findViewById(R.id.editTextBox);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
        // textBuffer is left as it is here; showIme resets it along with textLoaded.
        textLoaded = false;
        imeShown = false;
    }

    // READY shows the volume panel over its backdrop; HIDE plays their exit and then removes them.
    private FragmentAudioBackdrop mAudioBackdrop = null;
    private FragmentAudioControl mAudioControl = null;
    /**
     * READY adds backdrop and control in one transaction, but only when no control is present, so
     * repeated READY broadcasts do not stack panels. The control is also given the root view.
     */
    private final BroadcastReceiver mAudioOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(NEW_AUDIO_OUT_STATE);
            if (AUDIO_OUT_STATE_READY.equals(state) && mAudioControl == null) {
                mAudioBackdrop = FragmentAudioBackdrop.newInstance();
                mAudioControl = FragmentAudioControl.newInstance();
                mAudioControl.setRootView(findViewById(R.id.remote_main));
                getSupportFragmentManager().beginTransaction().add(R.id.audio_backdrop_container, mAudioBackdrop)
                        .add(R.id.audio_control_container, mAudioControl).commitAllowingStateLoss();
            } else if (AUDIO_OUT_STATE_HIDE.equals(state) && mAudioControl != null) {
                // The removal is built now, while both fragments are still referenced, and
                // committed after the 500 ms exit animations. mAudioControl is cleared at once, so
                // a READY during that delay adds a fresh pair.
                final android.support.v4.app.FragmentTransaction remove = getSupportFragmentManager().beginTransaction()
                        .remove(mAudioBackdrop).remove(mAudioControl);
                mAudioBackdrop.hideAnimation();
                mAudioControl.hideAnimation();
                mAudioControl = null;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        remove.commitAllowingStateLoss();
                    }
                }, 500);
            }
        }
    };
}
