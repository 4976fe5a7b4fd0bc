/*
 * Checks the audio receive chain piece by piece under Robolectric: the ValiControl start and stop
 * packet bytes, PcmBuffer's queue order, PcmProcess's header parsing, sequencing and payload
 * bounds, and UdpProcess's round trip through a real loopback socket. valiPacket builds the stream
 * packets that the PcmProcess tests feed in, and ShadowAudioTrack listeners collect whatever
 * reaches the output. AudioControl is a shared singleton that the stream tests init, and tearDown
 * deinits it after every test so no test inherits a running one.
 */
package com.tallavik.pearlyn.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioLibraryTest {
    /**
     * Magic first int that valiPacket writes at offset 0 of every stream packet.
     */
    private static final int VALI = 0x56616c69;
    /**
     * Bytes before the PCM payload: three ints, two shorts and five ints, so 12 + 4 + 20 = 36. The
     * same value is also written into the header's third int.
     */
    private static final int HEADER = 36;

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, so a control that a stream test started does
        // not carry into the next test.
        AudioControl.getInstance().deinit();
    }

    @Test
    public void controlPacketsCarryCommandAddressAndPort() throws Exception {
        ValiControl control = new ValiControl();
        control.setCommandStart();
        control.setIP(InetAddress.getByName("192.0.2.7"));
        control.setPort((short) 21454);

        ByteBuffer start = ByteBuffer.wrap(control.generate());
        // 22 bytes are three header ints (12), the command int (16), the four-byte IPv4 address
        // (20) and the two-byte port (22).
        assertEquals(22, control.getLength());
        assertEquals(0xC0DEC0DE, start.getInt());
        assertEquals(1, start.getInt());
        assertEquals(22, start.getInt());
        assertEquals(1, start.getInt());
        assertEquals(0xC0000207, start.getInt());
        // 21454 fits in a signed short, so getShort reads it back unchanged; the UDP test covers
        // ports that do not fit.
        assertEquals(21454, start.getShort());

        control.setCommandStop();
        ByteBuffer stop = ByteBuffer.wrap(control.generate());
        // Switching the command rewrites only the command int at offset 12; the address set
        // earlier stays at offset 16.
        assertEquals(2, stop.getInt(12));
        assertEquals(0xC0000207, stop.getInt(16));
    }

    @Test
    public void bufferHandsOutInOrderAndNullWhenEmpty() {
        PcmBuffer buffer = new PcmBuffer();
        byte[] first = {1};
        byte[] second = {2};
        buffer.put(first);
        buffer.put(second);

        assertEquals(2, buffer.pcmDepth());
        // First in, first out: the first put comes out first.
        assertArrayEquals(first, buffer.get());
        assertArrayEquals(second, buffer.get());
        // An empty buffer answers null at once rather than waiting for more data.
        assertNull(buffer.get());
    }

    /**
     * In ByteBuffer's default big-endian order, writes the magic, 1 and the header length, then
     * the rate code at offset 12 and channels << 8 | format at 14. Then come 0, the payload
     * length, 4, the sequence number at 28, the payload length again at 32, and finally the
     * payload.
     */
    private static byte[] valiPacket(int sequence, byte[] pcm) {
        ByteBuffer packet = ByteBuffer.allocate(HEADER + pcm.length);
        packet.putInt(VALI).putInt(1).putInt(HEADER);
        packet.putShort((short) 128);          // 48 kHz
        packet.putShort((short) ((2 << 8) | 3)); // stereo, 16-bit
        packet.putInt(0).putInt(pcm.length).putInt(4);
        packet.putInt(sequence).putInt(pcm.length);
        packet.put(pcm);
        return packet.array();
    }

    @Test
    public void pcmHeaderChoosesRateChannelsAndSampleFormat() {
        // Whole frames of every format below, as a device's minimum buffer is.
        ShadowAudioTrack.setMinBufferSize(960);
        // rate code, channel count << 8 | sample format; then the track's rate, channels and
        // encoding, or none for a header that plays nothing
        int[][] cases = {
                {2, 1 << 8 | 1, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT},
                {8, 2 << 8 | 2, 16000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT},
                {64, 5 << 8 | 3, 44100, AudioFormat.CHANNEL_OUT_5POINT1, AudioFormat.ENCODING_PCM_16BIT},
                {128, 7 << 8 | 6, 48000, AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER
                        | AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER, AudioFormat.ENCODING_PCM_16BIT},
                {4, 2 << 8 | 3},
                {128, 3 << 8 | 3},
                {128, 2 << 8 | 7},
        };
        for (int[] c : cases) {
            ByteBuffer header = ByteBuffer.wrap(valiPacket(1, new byte[128]));
            // Overwrites only the two format shorts of an otherwise valid 48 kHz stereo 16-bit
            // packet, so each case differs just in what it tests.
            header.putShort(12, (short) c[0]).putShort(14, (short) c[1]);
            PcmProcess process = new PcmProcess();
            // setpcm is reached by reflection; it returns true for a header it refuses and then
            // leaves pTrack null, as the two-entry cases expect.
            boolean bad = ReflectionHelpers.callInstanceMethod(process, "setpcm",
                    ReflectionHelpers.ClassParameter.from(ByteBuffer.class, header));
            AudioTrack track = ReflectionHelpers.getField(process, "pTrack");
            String which = "rate code " + c[0] + ", channels and format 0x" + Integer.toHexString(c[1]);
            // A case with only two entries is a refused header; the others must build a track with
            // exactly their rate, channel mask and encoding.
            assertEquals(which, c.length == 2, bad);
            if (c.length == 2) {
                assertNull(which, track);
            } else {
                assertEquals(which, c[2], track.getSampleRate());
                assertEquals(which, c[3], track.getChannelConfiguration());
                assertEquals(which, c[4], track.getAudioFormat());
            }
        }
    }

    @Test
    public void pcmProcessPlaysTheStreamedSamplesInSequence() throws Exception {
        // With this minimum the output buffer holds 256 bytes, which is two of the 128-byte
        // payloads used below.
        ShadowAudioTrack.setMinBufferSize(256);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener =
                (track, audioData, format) -> played.write(audioData, 0, audioData.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        AudioControl.getInstance().init();
        PcmProcess process = new PcmProcess();
        process.start();
        // Packets arrive one at a time, as from the network: a backlog before the stream's format
        // is known is dropped down to its newest packet.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int sequence = 1; sequence <= 4; ++sequence) {
            byte[] pcm = new byte[128];
            // Each payload's bytes equal its sequence number, so a dropped, repeated or reordered
            // packet shows up in the byte comparison.
            java.util.Arrays.fill(pcm, (byte) sequence);
            process.add(valiPacket(sequence, pcm));
            expected.write(pcm);
            // The pause lets the process thread take each packet before the next one arrives, so
            // none waits in the backlog that is trimmed.
            Thread.sleep(100);
        }
        // A repeated sequence number is dropped.
        process.add(valiPacket(4, new byte[128]));

        long deadline = System.currentTimeMillis() + 5000;
        // Polls for the expected 512 bytes (four 128-byte payloads) for at most 5 seconds; on a
        // timeout the comparison reports what is missing.
        while (played.size() < expected.size() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The control is stopped before the process, and join limits the wait for the process
        // thread to 10 seconds.
        AudioControl.getInstance().deinit();
        process.deinit();
        process.join(10000);
        ShadowAudioTrack.removeAudioDataListener(listener);

        assertArrayEquals(expected.toByteArray(), played.toByteArray());
        // The ended stream's track is stopped and released.
        AudioTrack track = ReflectionHelpers.getField(process, "pTrack");
        // pTrack still refers to the ended stream's track; after release its state reads
        // STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void pcmProcessSkipsAPayloadLongerThanItsPacketOrTheOutputsRoom() throws Exception {
        ShadowAudioTrack.setMinBufferSize(256);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener =
                (track, audioData, format) -> played.write(audioData, 0, audioData.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        AudioControl.getInstance().init();
        PcmProcess process = new PcmProcess();
        process.start();
        byte[] first = new byte[128];
        java.util.Arrays.fill(first, (byte) 1);
        byte[] last = new byte[128];
        java.util.Arrays.fill(last, (byte) 4);
        // 64 bytes that say they are 100: past the packet's end after its header
        byte[] overrun = valiPacket(2, new byte[64]);
        ByteBuffer.wrap(overrun).putInt(32, 100);
        // then 200 bytes, while 128 are left of the output buffer's 256
        for (byte[] packet : new byte[][] {valiPacket(1, first), overrun, valiPacket(3, new byte[200]), valiPacket(4, last)}) {
            process.add(packet);
            Thread.sleep(100);
        }

        long deadline = System.currentTimeMillis() + 5000;
        // 256 is the first and last payloads together; the two middle packets must add nothing.
        while (played.size() < 256 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        AudioControl.getInstance().deinit();
        process.deinit();
        process.join(10000);
        ShadowAudioTrack.removeAudioDataListener(listener);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(first);
        expected.write(last);
        // Only packets 1 and 4 play: the overrun and the 200-byte payload are skipped without
        // ending the stream.
        assertArrayEquals(expected.toByteArray(), played.toByteArray());
    }

    @Test
    public void udpProcessSendsAndReceivesOnAPortAbove32767() throws Exception {
        int port = 0;
        // Draws ephemeral ports until one exceeds 32767, where a short holding it turns negative.
        // Because port starts at 0, the loop runs at least once, and closing the socket frees the
        // port for UdpProcess.
        while (port <= Short.MAX_VALUE) {
            try (DatagramSocket free = new DatagramSocket(0)) {
                port = free.getLocalPort();
            }
        }
        // The server is this machine: the start packet comes back to the receive port.
        AudioControl.getInstance().setTarget("127.0.0.1", String.valueOf(port));
        AudioControl.getInstance().init();
        List<byte[]> received = new CopyOnWriteArrayList<>();
        UdpProcess udp = new UdpProcess();
        // An anonymous PcmProcess whose add only records each raw datagram, so the test sees
        // packets exactly as UdpProcess hands them on. This process is never started.
        udp.setProcess(new PcmProcess() {
            @Override
            public void add(byte[] buffer) {
                received.add(buffer);
            }
        });
        udp.start();
        long deadline = System.currentTimeMillis() + 5000;
        while (received.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        AudioControl.getInstance().deinit();
        udp.join(10000);

        assertFalse("no start packet on port " + port, received.isEmpty());
        ByteBuffer start = ByteBuffer.wrap(received.get(0));
        assertEquals(0xC0DEC0DE, start.getInt(0));
        assertEquals(1, start.getInt(12));
        // The port field at offset 20 is a signed short, so the mask turns, for example, -30000
        // back into 35536.
        assertEquals(port, start.getShort(20) & 0xffff);
    }

    @Test
    public void udpProcessEndsAndFreesItsPortWhenTheServerNameIsUnknown() throws Exception {
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        // A name under .invalid does not resolve, so the process fails at its lookup.
        AudioControl.getInstance().setTarget("tv.invalid", String.valueOf(port));
        AudioControl.getInstance().init();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        UdpProcess udp = new UdpProcess();
        // Any exception that escapes the thread is stored here, so the assertion below sees it.
        udp.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        udp.start();
        // No deinit is called here: the thread has to end by itself within the 20-second wait.
        udp.join(20000);

        assertNull(crash.get());
        // Binding the same port throws if the ended process still holds it, and that fails the
        // test.
        new DatagramSocket(port).close(); // the receive port is free again
    }
}
