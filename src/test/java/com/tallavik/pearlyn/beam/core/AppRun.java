/*
 * Base class for the app-level tests. Each test gets a fresh app process through BeamHost and a
 * loopback StandInTv named "Living Room" with PIN 1234, whose printed lines go to heard. The
 * helpers poll by advancing the app 50 ms at a time. connect chains the start, the chooser,
 * pairing and the TV's configure line to reach a ready remote screen. Every TV made through tv is
 * stopped in tearDown, after the phone is closed and the app is stopped.
 */
package com.tallavik.pearlyn.beam.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.host.BeamHost;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;
import com.tallavik.stubs.tv.StandInTv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the app from the start (BeamHost) against stand-in TVs on loopback, as a user meets it.
 */
public abstract class AppRun {
    /**
     * The port the app uses for media info; in setUp only the default TV is given it.
     */
    protected static final int MEDIA_INFO_PORT = 21455;
    /**
     * Lines the default TV prints; a concurrent list, because TV threads append while tests read
     * and clear it.
     */
    protected final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Every TV started through tv, so that tearDown can stop each one.
     */
    private final List<StandInTv> tvs = new ArrayList<>();
    protected final BeamHost phone = new BeamHost();
    protected StandInTv tv;

    @Before
    public void setUp() throws Exception {
        phone.newProcess();
        tv = tv("Living Room", "1234", heard, MEDIA_INFO_PORT);
    }

    @After
    public void tearDown() {
        phone.close();
        BeamApplication.getInstance().stop();
        for (StandInTv each : tvs) {
            each.stop();
        }
    }

    /** A stand-in TV on loopback; only one at a time takes the media-info port the app uses. */
    protected StandInTv tv(String name, String pin, List<String> lines, int mediaPort) throws Exception {
        StandInTv standIn = new StandInTv(name, pin, "127.0.0.1", 0, 0, mediaPort, lines::add);
        standIn.start();
        tvs.add(standIn);
        return standIn;
    }

    /** Lets the app run until the condition holds, twenty seconds at the most. */
    protected void until(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                BeamApplication app = BeamApplication.getInstance();
                // The failure message names the screen on top, the number of listed TVs and the
                // connection state, along with what the TV printed, to show where the flow
                // stopped.
                fail("no " + what + "; the TV heard " + heard + "; the screen is " + phone.top() + " with "
                        + app.serverListUI.getCount() + " TV(s) listed, connected: " + app.isConnected());
            }
            phone.run("wait 50");
        }
    }

    protected void untilHeard(String line) throws Exception {
        // Matches a whole line exactly.
        until("\"" + line + "\"", () -> heard.contains(line));
    }

    protected void untilHeardKey(int code, String name) throws Exception {
        // Waits for the down line and then the up line; a key counts once both lines are present.
        untilHeard("key down " + code + " " + name);
        untilHeard("key up " + code + " " + name);
    }

    /**
     * The parameter hides the tvs field; it is the exact number of entries the chooser must list.
     */
    protected boolean chooserShows(int tvs) {
        return ActivitySetup.chooserDialog != null && ActivitySetup.chooserDialog.isAdded()
                && BeamApplication.getInstance().serverListUI.getCount() == tvs;
    }

    protected String text(int id) {
        // The view must be a TextView on the top activity, or this throws.
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    protected String string(int id) {
        return BeamApplication.getContext().getString(id);
    }

    protected ActivityRemote pair(String name, String pin) throws Exception {
        phone.run("tap " + name);
        until("pairing screen", () -> phone.top() instanceof ActivityPairing);
        phone.run("type pinBox " + pin);
        phone.run("tap button_pair");
        until("remote screen", () -> phone.top() instanceof ActivityRemote);
        return (ActivityRemote) phone.top();
    }

    protected ActivityRemote connect() throws Exception {
        phone.start(tv);
        until("chooser", () -> chooserShows(1));
        ActivityRemote remote = pair("Living Room", "1234");
        // Waits for the TV's configure line so the session is set up before the caller acts.
        until("configure", () -> heard.stream().anyMatch(line -> line.startsWith("configure")));
        return remote;
    }

    protected void broadcast(Intent intent) throws Exception {
        BeamApplication.getContext().sendBroadcast(intent);
        // The 100 ms pass lets receivers handle the broadcast before the caller checks the result.
        phone.run("wait 100");
    }
}
