package com.google.android.tv.support.remote.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.android.tv.support.remote.discovery.Discoverer;
import com.tallavik.stubs.tv.StandInTv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The replacement Device and Discoverer against the stand-in TV on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceTest {
    private static final long TIMEOUT_MS = 10000;

    /**
     * The TV fills this through tvLines::add; as a blocking queue it lets tvLine wait with a
     * timeout.
     */
    private final BlockingQueue<String> tvLines = new LinkedBlockingQueue<>();
    /**
     * Names of listener callbacks in the order they ran. Tests clear it before waiting for an
     * event that has already occurred once.
     */
    private final List<String> events = new ArrayList<>();
    private StandInTv tv;
    private Device device;
    private EditorInfo shownEditor;
    private CompletionInfo[] completions;

    private final Device.Listener listener = new Device.Listener() {
        public void onConnecting(Device device) { events.add("connecting"); }
        public void onConnected(Device device) { events.add("connected"); }
        public void onConnectFailed(Device device) { events.add("connectFailed"); }
        public void onDisconnected(Device device) { events.add("disconnected"); }
        public void onPairingRequired(Device device) { events.add("pairingRequired"); }
        public void onShowIme(Device device, EditorInfo editorInfo, boolean restarting) {
            shownEditor = editorInfo;
            events.add("showIme");
        }
        public void onHideIme(Device device) { events.add("hideIme"); }
        public void onCompletionInfo(Device device, CompletionInfo[] infos) {
            completions = infos;
            events.add("completions");
        }
        public void onStartVoice(Device device) { events.add("startVoice"); }
        public void onVoiceSoundLevel(Device device, int level) { }
        public void onStopVoice(Device device) { events.add("stopVoice"); }
        public void onConfigureSuccess(Device device) { events.add("configureSuccess"); }
        public void onConfigureFailure(Device device, int code) { events.add("configureFailure " + code); }
        public void onException(Device device, Exception ex) { }
    };

    @Before
    public void startTv() throws IOException {
        // The TV is named Living Room and accepts PIN 1234; each line it prints is queued in
        // tvLines.
        tv = new StandInTv("Living Room", "1234", "127.0.0.1", 0, 0, 0, tvLines::add);
        tv.start();
    }

    @After
    public void stopTv() {
        // Null when a test never connected, as in the discovery test.
        if (device != null) {
            device.disconnect();
        }
        tv.stop();
        // The voice test installs a static microphone source on the shadow, which would otherwise
        // stay in place for later tests.
        ShadowAudioRecord.clearSource();
    }

    /** Runs the main looper's callbacks until the event has come. */
    private void await(String event) throws InterruptedException {
        // Idling the main looper runs the posted listener callbacks on this thread, and the sleep
        // gives the network threads time between checks. Once TIMEOUT_MS has passed, the assert
        // fails and lists the events seen so far.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!events.contains(event)) {
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next line the TV printed that holds the text. */
    private String tvLine(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Polls only for the time left. Lines without the text are discarded, so later calls
            // see only lines printed after this match.
            String line = tvLines.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull("the TV printed no line with " + text, line);
            if (line.contains(text)) {
                return line;
            }
        }
    }

    /** Connects to the TV, which asks this new phone for its PIN. */
    private void connect() throws InterruptedException {
        // A device built from the TV's URI has not been paired yet, so the TV asks for a PIN
        // first.
        device = Device.from(RuntimeEnvironment.getApplication(), DeviceInfo.fromUri(Uri.parse(tv.getUri())),
                listener, new Handler(Looper.getMainLooper()));
        await("pairingRequired");
    }

    private void pair() throws InterruptedException {
        connect();
        device.setPairingSecret("1234");
        await("connected");
    }

    @Test
    public void discoveryFindsTheTvAndItsNameSurvivesTheUriAsText() throws InterruptedException {
        // Points discovery at the TV's discovery port on loopback. The property is cleared in the
        // finally block so it does not leak into other tests.
        System.setProperty("tv.remote.discovery", "127.0.0.1:" + tv.getDiscoveryPort());
        List<DeviceInfo> found = new ArrayList<>();
        Discoverer discoverer = new Discoverer(RuntimeEnvironment.getApplication());
        discoverer.startDiscovery(new Discoverer.DiscoveryListener() {
            public void onDiscoveryStarted() { events.add("started"); }
            public void onDeviceFound(DeviceInfo device) {
                found.add(device);
                events.add("found");
            }
            public void onDeviceLost(DeviceInfo device) { }
            public void onStartDiscoveryFailed(int errorCode) { }
        }, new Handler(Looper.getMainLooper()));
        try {
            await("found");
        } finally {
            discoverer.stopDiscovery();
            System.clearProperty("tv.remote.discovery");
        }

        assertEquals(tv.getUri(), found.get(0).getUri().toString());
        assertEquals("Living Room", found.get(0).getName());
        // Parsing the URI text again must still give the name, so the name travels inside the URI.
        assertEquals("Living Room", DeviceInfo.fromUri(Uri.parse(found.get(0).getUri().toString())).getName());
    }

    @Test
    public void rightPinConnectsAndThePhoneIsRemembered() throws InterruptedException {
        pair();
        assertTrue(device.isConnected());
        // Waits for the TV to report the pairing before disconnecting.
        tvLine(" paired");

        device.disconnect();
        events.clear();
        // Reconnecting with the same DeviceInfo must connect without pairingRequired, because the
        // TV remembers this phone. Events were cleared so the earlier pairingRequired does not
        // count.
        device = Device.from(RuntimeEnvironment.getApplication(), device.getDeviceInfo(), listener,
                new Handler(Looper.getMainLooper()));
        await("connected");
        assertFalse(events.contains("pairingRequired"));
    }

    @Test
    public void wrongPinOrCancelFailsTheConnection() throws InterruptedException {
        connect();
        device.setPairingSecret("9999");
        await("connectFailed");
        assertFalse(device.isConnected());
        tvLine("gave a wrong PIN");

        // Cleared so that the second await needs a fresh connectFailed, caused by the cancel.
        events.clear();
        connect();
        device.cancelPairing();
        await("connectFailed");
        tvLine("cancelled pairing");
    }

    @Test
    public void configureAnswersTheControllerNumber() throws InterruptedException {
        pair();

        // A 0 by 0 screen is refused with code 1, the value PacketParserTest gets for
        // CONFIG_FAILURE_INVALID_SIZE. A real size then succeeds, and the TV assigns controller
        // number 1.
        device.configure(0, 0, 2f);
        await("configureFailure 1");
        device.configure(1080, 1920, 2f);
        await("configureSuccess");
        assertEquals(1, device.getControllerNumber());
    }

    @Test
    public void keysTextAndEditorActionsReachTheTv() throws InterruptedException {
        pair();

        // The TV prints key code 19 with action 0, then 1, as a down and then an up of DPAD_UP.
        device.sendKeyEvent(19, 0);
        device.sendKeyEvent(19, 1);
        device.setComposingText("hel", 3);
        device.commitText("hello ", 1);
        device.deleteSurroundingText(1, 0);
        device.performEditorAction(EditorInfo.IME_ACTION_GO);

        // tvLine drops the lines it passes over, so these checks must follow the order in which
        // the messages were sent.
        assertEquals("key down 19 DPAD_UP", tvLine("key"));
        assertEquals("key up 19 DPAD_UP", tvLine("key"));
        assertEquals("composing text \"hel\"", tvLine("composing"));
        assertEquals("commit text \"hello \"", tvLine("commit"));
        assertEquals("delete text 1 before, 0 after", tvLine("delete"));
        assertEquals("editor action " + EditorInfo.IME_ACTION_GO, tvLine("editor"));
    }

    @Test
    public void imeCommandsFromTheTvReachTheListener() throws InterruptedException {
        pair();

        // tv.command makes the TV send a message to the phone; show-ime carries Search as the hint
        // text.
        tv.command("show-ime Search");
        await("showIme");
        assertEquals("Search", shownEditor.hintText.toString());
        tv.command("completions one two");
        await("completions");
        assertEquals("two", completions[1].getText().toString());
        tv.command("hide-ime");
        await("hideIme");
    }

    @Test
    public void voiceIsStreamedUntilStopped() throws InterruptedException {
        // The shadow microphone answers at once; this one gives 1 kB of sound every 10 ms.
        AtomicInteger reads = new AtomicInteger();
        // Each read sleeps 10 ms and returns up to 1024 bytes, so recording runs at a steady rate.
        // If the read is interrupted, it returns 0 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                reads.incrementAndGet();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return Math.min(sizeInBytes, 1024);
            }
        });
        pair();

        device.startVoice();
        // The device reports recording as soon as startVoice returns.
        assertTrue(device.isVoiceRecording());
        tvLine("voice start");
        // A second read comes after the first one's packet was sent.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (reads.get() < 2) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        device.stopVoice();
        await("stopVoice");
        String stop = tvLine("voice stop");
        // The TV must report a nonzero byte count, so at least one voice packet arrived before the
        // stop.
        assertTrue(stop, stop.matches("voice stop: [1-9][0-9]* bytes of voice received"));
    }

    @Test
    public void tvGoingAwayDisconnects() throws InterruptedException {
        pair();

        // Stopping the TV closes the connection from its side, and the device reports that as
        // disconnected.
        tv.stop();
        await("disconnected");
        assertFalse(device.isConnected());
    }
}
