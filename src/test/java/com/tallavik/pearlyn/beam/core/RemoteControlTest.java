package com.tallavik.pearlyn.beam.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.utils.SettingsHelper;
import com.tallavik.stubs.tv.StandInTv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finding, pairing with and remote-controlling the TV.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest extends AppRun {
    @Test
    public void setupSearchesAndOffersTheTvOrAsksForBluetooth() throws Exception {
        phone.start(tv);
        // Checked right after start, before the chooser has had time to appear.
        assertEquals(string(R.string.searching), text(R.id.tv_status));
        until("chooser", () -> chooserShows(1));
        assertEquals("Living Room", BeamApplication.getInstance().serverListUI.getItem(0).toString());

        // The phone is closed and reopened so that setup runs again with Bluetooth off.
        phone.close();
        phone.run("bluetooth off");
        phone.open();
        until("Bluetooth error", () -> string(R.string.error_bt).equals(text(R.id.tv_status)));
        assertEquals(string(R.string.error_bt_detail), text(R.id.tv_details));
    }

    @Test
    public void rightPinReachesTheRemoteScreenOfThatTv() throws Exception {
        phone.start(tv);
        until("chooser", () -> chooserShows(1));
        phone.run("tap Living Room");
        until("pairing screen", () -> phone.top() instanceof ActivityPairing);
        // Three digits keep the pair button disabled; the fourth digit enables it.
        phone.run("type pinBox 123");
        assertFalse(phone.top().findViewById(R.id.button_pair).isEnabled());
        phone.run("type pinBox 4");
        assertTrue(phone.top().findViewById(R.id.button_pair).isEnabled());
        phone.run("tap button_pair");
        until("remote screen", () -> phone.top() instanceof ActivityRemote);
        assertEquals("Living Room", text(R.id.spinner_toolbar));
        // The TV reports a completed pairing with a line ending in " paired".
        assertTrue(heard.stream().anyMatch(line -> line.endsWith(" paired")));
    }

    @Test
    public void wrongPinOrCancelReturnsToSearching() throws Exception {
        phone.start(tv);
        until("chooser", () -> chooserShows(1));
        phone.run("tap Living Room");
        until("pairing screen", () -> phone.top() instanceof ActivityPairing);
        phone.run("type pinBox 9999");
        phone.run("tap button_pair");
        // A wrong PIN sends the app back to the searching setup screen, which then offers the TV
        // again.
        until("wrong PIN", () -> heard.stream().anyMatch(line -> line.endsWith("gave a wrong PIN")));
        until("setup screen", () -> phone.top() instanceof ActivitySetup
                && string(R.string.searching).equals(text(R.id.tv_status)));

        until("chooser", () -> chooserShows(1));
        phone.run("tap Living Room");
        until("pairing screen", () -> phone.top() instanceof ActivityPairing);
        phone.run("tap button_pair_cancel");
        until("cancel", () -> heard.stream().anyMatch(line -> line.endsWith("cancelled pairing")));
        assertTrue(phone.top() instanceof ActivitySetup);
        // Cancelling leaves no session open.
        assertFalse(BeamApplication.getInstance().isConnected());
    }

    @Test
    public void buttonPadSendsEachKeyDownAndUp() throws Exception {
        connect();
        // Each row holds a button id, the Android key code it sends, and the key's name as the TV
        // prints it.
        String[][] keys = {{"button_up", "19", "DPAD_UP"}, {"button_down", "20", "DPAD_DOWN"},
                {"button_left", "21", "DPAD_LEFT"}, {"button_right", "22", "DPAD_RIGHT"},
                {"button_select", "23", "DPAD_CENTER"}, {"ib_back", "4", "BACK"}, {"ib_home", "3", "HOME"}};
        for (String[] key : keys) {
            phone.run("tap " + key[0]);
            // Each key is awaited before the next tap, so the lines arrive one key at a time.
            untilHeardKey(Integer.parseInt(key[1]), key[2]);
        }
    }

    @Test
    public void fingerOnTheButtonPadsFreeSpaceLeavesNoTracesBehind() throws Exception {
        ActivityRemote remote = connect();
        View pad = remote.findViewById(R.id.dashboard);
        int[] at = new int[2];
        // The pad's offsets in the window, so the events below land inside the pad.
        pad.getLocationInWindow(at);
        // A finger drawn across the pad's top left corner, where no button is.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Down, move and up at x offsets 5, 25 and 45 from the pad's left edge and 5 down from
            // its top. They are sent through the root view, so normal touch dispatch applies.
            pad.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], at[0] + 5 + 20 * i, at[1] + 5, 0));
        }
        // Read by reflection: Ftv keeps no trace points from this finger.
        assertTrue(ReflectionHelpers.<List<?>>getField(remote.findViewById(R.id.Ftv), "mTracePointsList").isEmpty());
    }

    @Test
    public void gesturePadSwipesAndTapsFollowTheSettings() throws Exception {
        connect();
        phone.run("menu");
        phone.run("tap menu_radio_gesture_mode");
        // The first switch to gesture mode opens the tutorial, which back then closes.
        until("tutorial on the first gesture launch", () -> phone.top() instanceof ActivityTutorial);
        phone.run("back");
        until("remote screen", () -> phone.top() instanceof ActivityRemote);

        phone.run("swipe dashboard left");
        untilHeardKey(21, "DPAD_LEFT");
        phone.run("swipe dashboard up");
        untilHeardKey(19, "DPAD_UP");
        phone.run("tap dashboard");
        untilHeardKey(23, "DPAD_CENTER");

        // With inverted axes, a left swipe sends DPAD_RIGHT.
        SettingsHelper.setIsInvertAxis(true);
        phone.run("swipe dashboard left");
        untilHeardKey(22, "DPAD_RIGHT");

        SettingsHelper.setIsDoubleTap(true);
        // Cleared so that earlier center keys cannot satisfy the checks below.
        heard.clear();
        phone.run("tap dashboard");
        // After a single tap and 400 ms, no center key has gone out.
        phone.run("wait 400");
        assertFalse(heard.contains("key down 23 DPAD_CENTER"));
        // This tap and the next, 100 ms apart, make a double tap, which does send center.
        phone.run("tap dashboard");
        phone.run("wait 100");
        phone.run("tap dashboard");
        untilHeardKey(23, "DPAD_CENTER");
    }

    @Test
    public void keyboardSendsTextDeletesAndActionAndFollowsTheTv() throws Exception {
        ActivityRemote remote = connect();
        TextView box = (TextView) remote.findViewById(R.id.editTextBox);
        phone.run("tap action_toggleIme");
        assertTrue(box.hasFocus());
        // The bar is narrow, and the item's word still shows beside its icon.
        assertEquals(string(R.string.action_keyboard), text(R.id.action_toggleIme));
        phone.run("type editTextBox hi yo");
        // The TV hears the first word composing letter by letter, then committed with its space,
        // then the next word composing.
        untilHeard("composing text \"h\"");
        untilHeard("commit text \"hi \"");
        untilHeard("composing text \"yo\"");
        phone.run("key KEYCODE_DEL");
        phone.run("key KEYCODE_DEL");
        phone.run("key KEYCODE_DEL");
        // The three deletes must produce at least one "delete text 1 before, 0 after" line.
        untilHeard("delete text 1 before, 0 after");
        phone.run("key KEYCODE_ENTER");
        // Enter sends editor action 2 and takes focus away from the box.
        untilHeard("editor action 2");
        assertFalse(box.hasFocus());

        // The TV can open and close the box with its own IME commands.
        tv.command("show-ime Search");
        until("box opened by the TV", box::hasFocus);
        tv.command("hide-ime");
        until("box closed by the TV", () -> !box.hasFocus());
    }

    @Test
    public void microphoneStartsAndStopsVoice() throws Exception {
        ActivityRemote remote = connect();
        ImageButton mic = (ImageButton) remote.findViewById(R.id.ib_microphone);
        phone.run("tap ib_microphone");
        untilHeard("voice start");
        // The icon switches to the on drawable while voice runs; it is checked by its resource id.
        assertEquals(R.drawable.ic_action_googlemic_on, shadowOf(mic.getDrawable()).getCreatedFromResId());
        phone.run("wait 200");
        phone.run("tap ib_microphone");
        // The stop line carries more text after "voice stop: ".
        until("voice stop", () -> heard.stream().anyMatch(line -> line.startsWith("voice stop: ")));
        assertEquals(R.drawable.ic_action_googlemic, shadowOf(mic.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void controllerNumberChecksThePlayerButton() throws Exception {
        ActivityRemote remote = connect();
        // Polled, because the button is only checked some time after connect returns.
        until("player 1", () -> ((RadioButton) remote.findViewById(R.id.radio_p1)).isChecked());
        assertFalse(((RadioButton) remote.findViewById(R.id.radio_p2)).isChecked());
        assertEquals(1, BeamApplication.getInstance().getPlayer());
    }

    @Test
    public void deviceListMovesTheSessionToTheOtherTv() throws Exception {
        List<String> bedroomHeard = new CopyOnWriteArrayList<>();
        // Port 0 instead of the media-info port, which only one TV may take.
        StandInTv bedroom = tv("Bedroom", "5678", bedroomHeard, 0);
        phone.start(tv, bedroom);
        until("chooser with both TVs", () -> chooserShows(2));
        pair("Living Room", "1234");
        // The toolbar spinner opens the TV list, where pair then picks the other TV.
        phone.run("tap spinner_toolbar");
        ActivityRemote remote = pair("Bedroom", "5678");
        assertEquals("Bedroom", text(R.id.spinner_toolbar));
        phone.run("tap button_up");
        // The key shows up in the bedroom TV's own lines, which proves the session moved.
        until("key on the bedroom TV", () -> bedroomHeard.contains("key down 19 DPAD_UP"));
        assertTrue(remote.findViewById(R.id.spinner_toolbar).isShown());
    }

    @Test
    public void restartReconnectsToTheLastTvWithoutTheChooser() throws Exception {
        connect();
        heard.clear();
        // After the restart the app returns to the remote screen for the last TV, and the chooser
        // is not awaited.
        phone.run("restart");
        until("remote screen", () -> phone.top() instanceof ActivityRemote);
        untilHeardDisconnect();
        // The TV sees a disconnect and a reconnect marked as paired before, with no new pairing
        // request.
        assertTrue(heard.stream().anyMatch(line -> line.endsWith("connected (paired before)")));
        assertFalse(heard.stream().anyMatch(line -> line.contains("asks to pair")));
    }

    private void untilHeardDisconnect() throws Exception {
        until("disconnect", () -> heard.stream().anyMatch(line -> line.endsWith(" disconnected")));
    }

    @Test
    public void losingWifiOrBluetoothEndsTheSessionAndComingBackSearches() throws Exception {
        connect();
        // Losing Wi-Fi ends the session, shows the Wi-Fi error, and the TV hears a disconnect.
        phone.run("wifi off");
        until("setup screen", () -> phone.top() instanceof ActivitySetup);
        assertEquals(string(R.string.error_wifi), text(R.id.tv_status));
        untilHeardDisconnect();

        heard.clear();
        phone.run("wifi on");
        // Searching again finds the last TV at once, and the session comes back.
        until("remote screen", () -> phone.top() instanceof ActivityRemote);
        ActivityRemote remote = (ActivityRemote) phone.top();

        phone.run("bluetooth off");
        until("setup screen", () -> phone.top() instanceof ActivitySetup);
        // The old remote activity is destroyed, not just hidden.
        assertTrue(remote.isDestroyed());
        assertEquals(string(R.string.error_bt), text(R.id.tv_status));
        phone.run("bluetooth on");
        until("remote screen", () -> phone.top() instanceof ActivityRemote);
    }

    @Test
    public void sendKeyActionSendsDownUpOrBoth() throws Exception {
        connect();
        BeamApplication app = BeamApplication.getInstance();
        heard.clear();
        // Action 0 sends key down, 1 sends key up, 7 sends nothing and -1 sends both, as the exact
        // list below shows.
        app.sendKey(KeyEvent.KEYCODE_DPAD_LEFT, 0);
        app.sendKey(KeyEvent.KEYCODE_DPAD_LEFT, 1);
        app.sendKey(KeyEvent.KEYCODE_DPAD_LEFT, 7);
        app.sendKey(KeyEvent.KEYCODE_DPAD_RIGHT, -1);
        // After four lines, a further 200 ms so that any stray fifth line breaks the exact
        // comparison.
        until("four key events", () -> heard.size() >= 4);
        phone.run("wait 200");
        assertEquals(List.of("key down 21 DPAD_LEFT", "key up 21 DPAD_LEFT",
                "key down 22 DPAD_RIGHT", "key up 22 DPAD_RIGHT"), heard);
    }

    @Test
    public void devicesAreTheSameByName() {
        DeviceInfo den = DeviceInfo.fromUri(Uri.parse("tcp://127.0.0.1:5000#Den"));
        PearlynDevice device = new PearlynDevice(den);
        // The same name "Den" at another address and port is equal, so equality follows the name
        // alone.
        assertEquals(device, new PearlynDevice(DeviceInfo.fromUri(Uri.parse("tcp://127.0.0.2:6000#Den"))));
        // The device is also equal to a plain DeviceInfo with the same name.
        assertEquals(device, den);
        assertFalse(device.equals(new PearlynDevice(DeviceInfo.fromUri(Uri.parse("tcp://127.0.0.1:5000#Hall")))));
        // A bare string holding the name is not equal.
        assertFalse(device.equals("Den"));
        assertFalse(device.equals(null));
        assertEquals("Den", device.toString());
        // A device built from a name alone prints that name.
        assertEquals("Guest", new PearlynDevice("Guest").toString());
    }

    @Test
    public void weakWifiKeepsTcpTvsOutAndDropsTheSession() throws Exception {
        connect();
        BeamApplication app = BeamApplication.getInstance();
        DeviceInfo hall = DeviceInfo.fromUri(Uri.parse("tcp://127.0.0.1:5000#Hall"));
        // At exactly RSSI_LIMIT the session stays.
        broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, BeamApplication.RSSI_LIMIT));
        assertTrue(app.isConnected());

        // One below the limit drops the session.
        broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, BeamApplication.RSSI_LIMIT - 1));
        assertFalse(app.isConnected());
        int listed = app.serverListUI.getCount();
        app.addToList(hall);
        // Under the weak signal a tcp device is not listed, but the bt device below still is.
        assertEquals(listed, app.serverListUI.getCount());
        app.addToList(DeviceInfo.fromUri(Uri.parse("bt://00:11:22:33:44:55#Hall")));
        assertEquals(listed + 1, app.serverListUI.getCount());
    }
}
