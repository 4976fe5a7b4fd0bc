package com.tallavik.pearlyn.beam.core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavik.cux.activity.base.BaseActivity;
import com.tallavik.cux.presenter.Presenter;
import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.analytics.AnalyticsHelper;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;
import com.tallavik.pearlyn.beam.views.SettingsListItem;

import java.io.File;
import java.io.IOException;

/**
 * Activity for showing all app settings/options. The ListView is populated via an array of setting items.
 * Settings include double tap and invert axis toggles, the gesture tutorial, launching Cortex and bug report sending
 */
public class ActivitySettings extends BaseActivity
{
    private static final String TAG = "ActivitySettings";
    private static final String ACTION_START_BUGREPORT = "com.tallavik.razerlogging.ACTION_START_BUGREPORT";
    private static final String ACTION_START_CORTEX = "com.tallavik.razerstreaming.ACTION_START_CORTEX";
    private static final String ACTION_SEND_LOGS = "com.tallavik.razerlogging.ACTION_SEND_LOGS";
    /**
     * Set to false on every intentional exit: the up arrow, back, and opening the tutorial.
     */
    private boolean cleanup=true;
    private SettingsListItem[] settingsOptions;
    private ListView settingsListView;

    /**
     * Counts changes of the double-tap switch. It is reset in every onStart, so the ten changes
     * that send the logcat must all happen while this screen stays visible.
     */
    private int pressCount;

    @Override
    protected void onLoggedOut(){}

    /*
     * Populate the list with all the setting options that will be displayed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_settings);

        Toolbar nospinner = (Toolbar) findViewById(R.id.toolbar_actionbar_nospinner);
        setSupportActionBar(nospinner);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_title);

        // This is where elements are manually added to. Every item represents a 'line' in the settings list
        // Presence of toggling switch and image resource
        settingsOptions = new SettingsListItem[] {
                new SettingsListItem(R.drawable.ic_ind_gesturedt_mode, getString(R.string.setting_double_tap), true),
                new SettingsListItem(R.drawable.ic_ind_invert_axis_mode, getString(R.string.setting_invert_axis), true),
                new SettingsListItem(R.drawable.ic_ind_view_tutorial, getString(R.string.action_gesture_tutorial), false),
                new SettingsListItem(R.drawable.settings_cortex, getString(R.string.launch_cortex), false),
                new SettingsListItem(R.drawable.bug_icon, getString(R.string.send_bug_report), false)
        };

        // Adapter and layout for how the list is handling each item inflation
        settingsListView = (ListView) findViewById(R.id.settings_listview);
        settingsListView.setAdapter(new ArrayAdapter<SettingsListItem>(this, R.layout.settings_item,settingsOptions)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.settings_item, parent,false);
                // onSwitchToggled reads this tag from the switch's parent, so the switch must sit
                // directly under this root view. Recycled views get the tag set again on every
                // call.
                convertView.setTag(position); // this is used in the listener for the switch
                ((ImageView) convertView.findViewById(R.id.settings_item_image)).setImageResource(settingsOptions[position].getImgResource());
                ((TextView) convertView.findViewById(R.id.settings_item_description)).setText(settingsOptions[position].toString());
                // Which stored value a switch shows depends only on the item's position in
                // settingsOptions.
                if (settingsOptions[position].getIsToggle()) // create switch and setup sharedPref value
                {
                    SwitchCompat mSwitch = ((SwitchCompat) convertView.findViewById(R.id.settings_item_switch));
                    mSwitch.setVisibility(View.VISIBLE);
                    if (position == 0) mSwitch.setChecked(SettingsHelper.isDoubleTap());
                    else if (position == 1) mSwitch.setChecked(SettingsHelper.isInvertAxis());
                    else if (position == 2) mSwitch.setChecked(SettingsHelper.isAudioOut());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                        {
                            onSwitchToggled(compoundButton, isChecked);
                        }
                    });
                }
                else convertView.findViewById(R.id.settings_item_switch).setVisibility(View.GONE);
                return convertView;
            }
        });

        // Toggles the switches, opens the tutorial, launches Cortex or starts a bug report
        settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Log.v(TAG, "position=" + pos);
                Intent i;
                // These cases must match the order of settingsOptions.
                switch (pos) {
                    case 0: // double tap
                        // Toggling the switch fires its listener, so the preference is saved in
                        // onSwitchToggled rather than here.
                        SwitchCompat switcher = ((SwitchCompat) view.findViewById(R.id.settings_item_switch));
                        switcher.toggle();
                        break;
                    case 1: // invert axis
                        switcher = ((SwitchCompat) view.findViewById(R.id.settings_item_switch));
                        switcher.toggle();
                        break;
                    case 2: // tutorial
                        // Opening the tutorial counts as an intentional exit.
                        cleanup = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(BeamApplication.getInstance().getApplicationContext(), ActivityTutorial.class);
                                startActivity(i);
                            }
                        });
                        break;
                    case 3: // cortex
                        i = new Intent(ACTION_START_CORTEX);
                        // Cortex and bug reports are passed to BeamApplication.sendIntent rather
                        // than started from this activity.
                        BeamApplication.getInstance().sendIntent(i);
                        AnalyticsHelper.getInstance().sendLaunchCortexEvent();
                        break;
                    case 4: // bug report
                        i = new Intent(ACTION_START_BUGREPORT);
                        BeamApplication.getInstance().sendIntent(i);
                        break;
                }
            }
        });

    }

    /*
     * Navigation bar back arrow option for intentional leaving of this activity
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success;
        switch(item.getItemId())
        {
            case android.R.id.home:
                cleanup = false;
                finish();
                success = true;
                break;

            default:
                success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The screen is only registered with the application while connected. Otherwise it closes
        // at once. onStop clears the registration again.
        if (!BeamApplication.getInstance().isConnected()) finish();
        else BeamApplication.getInstance().settings = this;
        pressCount = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.getInstance().sendSettingsScreen();
    }

    @Override
    protected Presenter getPresenter() {
        return null;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Drops the application's reference so it never holds a stopped settings screen.
        BeamApplication.getInstance().settings = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        cleanup = false;
    }

    /*
     * Setting the sharedPref value changed if a switch is toggled
     */
    public void onSwitchToggled(View view, boolean checked)
    {
        // The view is the switch, and its parent carries the list position as an Integer tag.
        // toString turns it into "0", "1" or "2".
        String switchType = ((View) view.getParent()).getTag().toString();

        // double tap; toggling it ten times sends the logcat
        if ("0".equals(switchType))
        {
            // Every change counts, whether on or off. The 10th change sends the logcat and the
            // count restarts, so the 20th change sends it again.
            pressCount++;
            if (pressCount>=10)
            {
                sendLogcat();
                pressCount = 0;
            }
            // The setting is still saved on the change that triggers the logcat.
            SettingsHelper.setIsDoubleTap(checked);
            Log.v(TAG, "isDoubleTap=" + SettingsHelper.isDoubleTap());

            // Add switch to Analytics
            if (SettingsHelper.isDoubleTap()) AnalyticsHelper.getInstance().sendDoubleTapEnableEvent();
            else AnalyticsHelper.getInstance().sendDoubleTapDisableEvent();
        }
        // invert axis
        else if ("1".equals(switchType))
        {
            SettingsHelper.setIsInvertAxis(checked);
            Log.v(TAG, "isInvertAxis=" + SettingsHelper.isInvertAxis());

            // Add switch to Analytics
            if (SettingsHelper.isInvertAxis()) AnalyticsHelper.getInstance().sendInvertAxisEnableEvent();
            else AnalyticsHelper.getInstance().sendInvertAxisDisableEvent();
        }

        // audioout
        else if ("2".equals(switchType))
        {
            SettingsHelper.setIsAudioOut(checked);
            Log.v(TAG, "isAudioOut=" + SettingsHelper.isAudioOut());

            // Add switch to Analytics
            if (SettingsHelper.isAudioOut()) AnalyticsHelper.getInstance().sendAudioOutEnableEvent();
            else AnalyticsHelper.getInstance().sendAudioOutDisableEvent();
        }
    }

    /*
     * Used for developer feature of generating a send intent that
     * contains all the currently available logcat
     */
    public void sendLogcat()
    {
        File outputFile = new File(Environment.getExternalStorageDirectory(), "log.txt");
        try {
            // -d makes logcat write what the log holds and end. exec returns as soon as logcat
            // starts. The share intent below is built without waiting for it. An IOException
            // only means the file may be missing.
            Runtime.getRuntime().exec("logcat -d -v threadtime -f " + outputFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Stays empty if the package lookup fails, and the body then shows an empty version.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo("com.tallavik.pearlyn.beam",0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        /* Fill it with Data */
        emailIntent.setType("*/*");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Forge Remote Logcat");
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                "Device Model: " + Build.MODEL
                        + "\nDevice Manufacturer: " + Build.MANUFACTURER
                        + "\nAndroid Version: " + Build.VERSION.SDK_INT
                        + "\nRemote Version: " + versionName);

        /* Send it off if any activity can handle it */
        if (emailIntent.resolveActivity(getPackageManager())!=null)
            startActivity(emailIntent);

        // Shown even when no activity handled the intent.
        Toast.makeText(this, "Preparing logcat file...", Toast.LENGTH_SHORT).show();
        Log.v("ActivitySetup", "Logcat sent (" + outputFile.getAbsolutePath() +"), external storage directory=" + Environment.getExternalStorageDirectory().getAbsolutePath());
    }
}
