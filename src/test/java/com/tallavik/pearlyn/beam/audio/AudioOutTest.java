package com.tallavik.pearlyn.beam.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.tallavik.pearlyn.audio.PlayService;
import com.tallavik.pearlyn.beam.R;
import com.tallavik.pearlyn.beam.core.ActivityPairing;
import com.tallavik.pearlyn.beam.core.ActivityRemote;
import com.tallavik.pearlyn.beam.core.ActivitySetup;
import com.tallavik.pearlyn.beam.core.BeamApplication;
import com.tallavik.pearlyn.beam.host.BeamHost;
import com.tallavik.stubs.tv.StandInTv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Audio to headphones, from the start (BeamHost). The phone and the stand-in TV both bind UDP
 * 21454, so the headphones job runs in host/audio-netns.sh's network namespaces: run from the
 * build, it starts itself again there (root and iproute2 needed) and passes when that run passes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioOutTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final BeamHost phone = new BeamHost();

    @Before
    public void setUp() throws Exception {
        // A new app process for each test, so each test starts the app afresh.
        phone.newProcess();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /** Runs one test of this class (in the namespaces); exits 0 when it passes. */
    public static void main(String[] args) {
        // Request.method runs only the named method, under this class's Robolectric runner.
        Result result = new JUnitCore().run(Request.method(AudioOutTest.class, args[0]));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // inTheAudioNamespaces reads this exit code as the child's pass or fail.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String java() {
        // The java binary of the JVM running now, so the child runs on the same runtime.
        return System.getProperty("java.home") + "/bin/java";
    }

    private static void inTheAudioNamespaces(String test) throws Exception {
        // The script receives --run followed by the child's full java command line.
        List<String> command = new ArrayList<>(List.of("bash", "host/audio-netns.sh", "--run", java()));
        // Passes this JVM's own options on, so the child runs with the same settings.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), AudioOutTest.class.getName(), test));
        File log = new File("target/audio-netns.log");
        // Output and errors go to one file, which is read back after the child ends.
        Process run = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = run.waitFor(5, TimeUnit.MINUTES);
        if (!ended) {
            // Descendants are gathered while the script is still alive and destroyed first;
            // destroying only the script could leave the child JVM running.
            run.descendants().forEach(ProcessHandle::destroy);
            run.destroy();
        }
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        System.out.println(output);
        // exitValue is reached only when the child has ended, because it throws for a process that
        // is still running.
        assertTrue("the audio job in its namespaces " + (ended ? "failed" : "took over 5 minutes") + ":\n" + output,
                ended && run.exitValue() == 0);
    }

    /** Lets the app run until the condition holds, ten seconds at the most. */
    private void until(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what + "; the TV said " + heard);
            }
            // Each pass advances the app by 50 ms, so the condition can change between checks.
            phone.run("wait 50");
        }
    }

    private boolean heardStart(String start) {
        // Matches on a prefix, because the TV's lines can carry details after a fixed start.
        return heard.stream().anyMatch(line -> line.startsWith(start));
    }

    @Test
    public void headphonesPlayTheTvsToneAtThePanelsVolume() throws Exception {
        String tvNetns = System.getenv("BEAM_TV_NETNS");
        // When this is unset the test reruns itself in the namespaces, and that run's result
        // stands for this one.
        if (tvNetns == null) {
            inTheAudioNamespaces("headphonesPlayTheTvsToneAtThePanelsVolume");
            return;
        }
        String address = System.getenv("BEAM_TV_ADDRESS");
        Process tv = new ProcessBuilder("ip", "netns", "exec", tvNetns, java(), "-cp", System.getProperty("java.class.path"),
                StandInTv.class.getName(), "--name", "Living Room", "--pin", "1234", "--bind", address)
                .redirectErrorStream(true).start();
        // Copies the TV's output to stdout and to heard until the stream closes; an IOException
        // after the process is destroyed simply ends the thread.
        new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(tv.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    System.out.println("tv: " + line);
                    heard.add(line);
                }
            } catch (java.io.IOException ignored) {
            }
        }).start();
        List<short[]> played = new CopyOnWriteArrayList<>();
        List<AudioFormat> formats = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            // Decodes each write as little-endian 16-bit samples; halving the length leaves out an
            // odd last byte.
            short[] samples = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            played.add(samples);
            formats.add(format);
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // Waits up to 10 s for the TV's audio control line before the phone starts, asserting
            // on every pass.
            for (long end = System.currentTimeMillis() + 10000; !heardStart("audio control UDP"); Thread.sleep(50)) {
                assertTrue("the TV did not start: " + heard, System.currentTimeMillis() < end);
            }
            phone.start(address + ":21450");
            until("chooser", () -> ActivitySetup.chooserDialog != null && ActivitySetup.chooserDialog.isAdded());
            phone.run("tap Living Room");
            until("pairing screen", () -> phone.top() instanceof ActivityPairing);
            phone.run("type pinBox 1234");
            phone.run("tap button_pair");
            until("remote screen", () -> phone.top() instanceof ActivityRemote);
            ActivityRemote remote = (ActivityRemote) phone.top();

            phone.run("headset in");
            until("volume panel", () -> remote.findViewById(R.id.audio_seek_bar) != null
                    && remote.findViewById(R.id.audio_seek_bar).isShown());
            until("the TV's stream", () -> heardStart("audio stream to 10.231.0.1:21454 started"));
            // Three writes give the format and the amplitude checks below some samples to look at.
            until("the tone on the AudioTrack", () -> played.size() >= 3);
            AudioFormat format = formats.get(0);
            assertEquals(48000, format.getSampleRate());
            assertEquals(2, format.getChannelCount());
            assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.getEncoding());
            // The largest absolute sample across all writes; Math.abs works on the short promoted
            // to int, so -32768 gives 32768.
            int loudest = 0;
            for (short[] samples : played) {
                for (short sample : samples) {
                    loudest = Math.max(loudest, Math.abs(sample));
                }
            }
            // Checked while the panel still reads 75%: the loudest sample must lie above 7000 and
            // at most 8000.
            assertTrue("the tone's amplitude: " + loudest, loudest > 7000 && loudest <= 8000);

            SeekBar volume = (SeekBar) remote.findViewById(R.id.audio_seek_bar);
            PlayService service = PlayService.getInstance();
            // The slider and the service volume agree as progress / 100, so 75 gives 0.75.
            assertEquals(75, volume.getProgress());
            assertEquals(0.75f, service.getAudioOutVolume(), 0.001f);
            phone.run("swipe audio_seek_bar left");
            // Whatever level the swipe leaves is kept, to check that unmuting restores it.
            float dragged = service.getAudioOutVolume();
            assertTrue(volume.getProgress() < 75);
            assertEquals(volume.getProgress() / 100f, dragged, 0.001f);
            phone.run("tap audio_out_mute");
            // Mute sets both the service volume and the slider to zero.
            assertEquals(0f, service.getAudioOutVolume(), 0f);
            assertEquals(0, volume.getProgress());
            phone.run("tap audio_out_mute");
            // A second mute tap brings back the dragged level, not the starting 75%.
            assertEquals(dragged, service.getAudioOutVolume(), 0f);
            phone.run("tap audio_out_full");
            assertEquals(1f, service.getAudioOutVolume(), 0f);
            assertEquals(100, volume.getProgress());

            phone.run("headset out");
            // Unplugging makes the TV stop its stream, and the panel is then removed from the
            // layout, not just hidden.
            until("the TV's stop", () -> heardStart("audio stream to 10.231.0.1:21454 stopped: "));
            until("panel gone", () -> remote.findViewById(R.id.audio_seek_bar) == null);
        } finally {
            // Removed in finally so a failing test leaves no listener on the shared shadow; the TV
            // process is killed either way.
            ShadowAudioTrack.removeAudioDataListener(listener);
            tv.destroy();
        }
    }

    /**
     * Builds an NsdServiceInfo with only a name and a type, as discovery reports a service before
     * it is resolved.
     */
    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    @Test
    public void bluetoothTvIsFoundThroughNsdAndGetsTheMediaInfoSocket() throws Exception {
        // The media-info port is fixed: 127.0.0.2 keeps clear of stand-in TVs on 127.0.0.1.
        try (ServerSocket mediaInfo = new ServerSocket(21455, 50, InetAddress.getByName("127.0.0.2"))) {
            // accept gives up after 10 s instead of hanging the test.
            mediaInfo.setSoTimeout(10000);
            BeamAudioManager manager = BeamAudioManager.getInstance();
            // Services are matched against this MAC in their names.
            manager.setForgeMACAddress("00:11:22:33:44:55");
            manager.startDiscovery();
            // Runs the main-looper work that startDiscovery posted, so the discovery listener is
            // registered before the test looks it up.
            shadowOf(Looper.getMainLooper()).idle();
            NsdManager nsd = BeamApplication.getContext().getSystemService(NsdManager.class);
            List<NsdManager.DiscoveryListener> listeners = shadowOf(nsd).getDiscoveryListeners("_http._tcp.");
            assertEquals(1, listeners.size());
            NsdManager.DiscoveryListener discovery = listeners.get(0);
            // Tells the manager that discovery began, as NsdManager would.
            discovery.onDiscoveryStarted("_http._tcp.");

            NsdServiceInfo other = service("razer.forge.66:77:88:99:aa:bb", "_http._tcp.");
            NsdServiceInfo printer = service("razer.forge.00:11:22:33:44:55", "_ipp._tcp.");
            NsdServiceInfo ours = service("razer.forge.00:11:22:33:44:55", "_http._tcp.");
            // The first service has a different MAC, and the second has the matching MAC under
            // another type; neither gets a resolve request.
            discovery.onServiceFound(other);
            discovery.onServiceFound(printer);
            assertNull(shadowOf(nsd).getResolveListeners(other));
            assertNull(shadowOf(nsd).getResolveListeners(printer));
            assertFalse(manager.isReadyToAudioLink());
            // Both the name and the type match, so exactly one resolve starts.
            discovery.onServiceFound(ours);
            List<NsdManager.ResolveListener> resolves = shadowOf(nsd).getResolveListeners(ours);
            assertEquals(1, resolves.size());

            // The resolved host tells the manager where to open the media-info connection on port
            // 21455.
            ours.setHost(InetAddress.getByName("127.0.0.2"));
            resolves.get(0).onServiceResolved(ours);
            assertTrue(manager.isReadyToAudioLink());
            // accept succeeds only if the manager connected to this socket within the 10-second
            // timeout.
            try (Socket socket = mediaInfo.accept()) {
                assertNotNull(socket);
            }
        }
    }
}
