/*
 * About screen. It builds a version label from the package's version name, makes the policy and
 * terms text respond to link taps, and closes on the toolbar's up arrow. Between onStart and
 * onStop it publishes itself in BeamApplication.about and clears it again. Each resume sends an
 * analytics screen event.
 */
package com.tallavik.pearlyn.beam.core;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.tallavik.cux.activity.base.BaseActivity;
import com.tallavik.cux.presenter.Presenter;
import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.analytics.AnalyticsHelper;

public class ActivityAbout extends BaseActivity {

    @Override
    protected void onLoggedOut() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar_nospinner);
        setSupportActionBar(toolbar);
        // Shows the up arrow, which arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PackageManager pm = getPackageManager();
        // Starts as the bare label so that, if the lookup below fails, the screen still shows it
        // without a version.
        String versionText = getString(R.string.about_version);
        try {
            // Appends a space and the version name, so the result is the label followed by the
            // version.
            versionText += " " + pm.getPackageInfo("com.tallavik.pearlyn.beam", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

            // if getPackageInfo fails
            e.printStackTrace();
        }
        TextView version = (TextView)findViewById(R.id.about_version);
        version.setText(versionText);

        TextView text = (TextView) findViewById(R.id.about_policy);
        // Lets links inside these texts respond to taps; without it they display but do nothing.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text = (TextView) findViewById(R.id.about_tos);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret = false;

        switch (id) {
        // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up simply finishes this screen rather than navigating to a parent.
                finish();
                ret = true;
                break;

            default:
                // Anything else goes to the base class, whose result is returned.
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here and cleared in onStop, so the reference is non-null only while the screen is
        // visible.
        BeamApplication.getInstance().about = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sent on each resume, so returning to the screen counts again.
        AnalyticsHelper.getInstance().sendAboutScreen();
    }

    @Override
    protected Presenter getPresenter() {
        // This screen has no presenter.
        return null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the application's reference once the screen is no longer visible.
        BeamApplication.getInstance().about = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
