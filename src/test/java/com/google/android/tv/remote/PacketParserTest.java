/*
 * Feeds PacketParser whole streams of packets, built by PacketEncoder or by hand, and logs each
 * listener call as a line in calls. It then compares that log and the value each read returns.
 * Messages from the TV must reach the matching callback. Malformed packets must be reported
 * without throwing and must leave the stream aligned for the next packet. Messages PacketEncoder
 * builds for the TV must match the byte layout read back with ByteBuffer.
 */
package com.google.android.tv.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PacketParserTest {
    private final PacketEncoder encoder = new PacketEncoder();
    /**
     * Callbacks append in the order the parser makes them, so the expected lists also check
     * ordering.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Every callback and the onString hook only record their arguments as text. badPacket drops
     * its message, so the test does not depend on its wording.
     */
    private final PacketParser parser = new PacketParser(new OnClientCommandListener() {
        public void startVoice() { calls.add("startVoice"); }
        public void stopVoice() { calls.add("stopVoice"); }
        public void configureSuccess(int inputMode, String readme) { calls.add("configureSuccess " + inputMode + " " + readme); }
        public void configureFailure(int code) { calls.add("configureFailure " + code); }
        public void onCompletionInfo(CompletionInfo[] completions) {
            StringBuilder text = new StringBuilder("completions");
            for (CompletionInfo completion : completions) {
                text.append(' ').append(completion.getPosition()).append('=').append(completion.getText());
            }
            calls.add(text.toString());
        }
        public void showIme(EditorInfo editorInfo, boolean fullScreen) {
            calls.add("showIme " + editorInfo.inputType + " " + editorInfo.imeOptions + " " + fullScreen + " " + editorInfo.hintText);
        }
        public void hideIme() { calls.add("hideIme"); }
        public void onPing() { calls.add("ping"); }
        public void badPacketVersion(byte packetVersion) { calls.add("badPacketVersion " + packetVersion); }
        public void packetVersionTooLow(byte packetVersionServer) { calls.add("tooLow " + packetVersionServer); }
        public void packetVersionTooHigh(byte packetVersionServer) { calls.add("tooHigh " + packetVersionServer); }
        public void badPacket(String message) { calls.add("badPacket"); }
    }) {
        @Override
        protected void onString(String text) {
            calls.add("string " + text);
        }
    };

    /** Reads the packets in order, as one stream, and returns each read's result. */
    private int[] readAll(byte[]... packets) throws IOException {
        // All packets go into one stream, so a read that leaves bytes unread, or reads too many,
        // shifts every later read. The final available check requires the reads to have consumed
        // exactly the bytes written.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            stream.write(packet);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream.toByteArray()));
        int[] results = new int[packets.length];
        for (int i = 0; i < packets.length; ++i) {
            results[i] = parser.read(in);
        }
        assertEquals(0, in.available());
        return results;
    }

    /**
     * Builds a header from the given version and type, plus a 2-byte length equal to the payload
     * count, so raw(1, t) gives a 4-byte packet with an empty payload.
     */
    private static byte[] raw(int version, int type, int... payload) {
        ByteBuffer buffer = ByteBuffer.allocate(4 + payload.length);
        buffer.put((byte) version).put((byte) type).putShort((short) payload.length);
        for (int b : payload) {
            buffer.put((byte) b);
        }
        return buffer.array();
    }

    @Test
    public void tvMessagesRoundTripToTheListener() throws IOException {
        // The raw packets carry empty or one-byte payloads to test defaults. An empty
        // configure-success still reports input mode 3 with a null readme. An empty show-ime gives
        // an EditorInfo with zero type and options, no full screen and no hint.
        int[] types = readAll(
                encoder.encodeConfigureSuccess(PacketConstants.INPUT_MODE_VIRTUAL_REMOTE, "Living Room"),
                raw(1, PacketConstants.MT_CONFIGURE_SUCCESS),
                encoder.encodeConfigureFailure(PacketConstants.CONFIG_FAILURE_INVALID_SIZE),
                encoder.encodeShowIme(1, 6, true, "Search ü"),
                raw(1, PacketConstants.MT_SHOWIME),
                encoder.encodeHideIme(),
                encoder.encodeCompletionInfo(new String[] {"one", "two"}),
                raw(1, PacketConstants.MT_PING),
                encoder.encodeStartVoice(),
                encoder.encodeStopVoice(),
                raw(1, PacketConstants.MT_PACKET_VERSION_TOO_HIGH, 0),
                raw(1, PacketConstants.MT_PACKET_VERSION_TOO_LOW, 2),
                encoder.encodeString("paired"));

        assertEquals(Arrays.asList(
                "configureSuccess 3 Living Room",
                "configureSuccess 3 null",
                "configureFailure 1",
                "showIme 1 6 true Search ü",
                "showIme 0 0 false null",
                "hideIme",
                "completions 0=one 1=two",
                "ping",
                "startVoice",
                "stopVoice",
                "tooHigh 0",
                "tooLow 2",
                "string paired"), calls);
        // Each read returns the type of the message it handled, in the order sent.
        assertArrayEquals(new int[] {7, 7, 8, 5, 5, 6, 17, 20, 11, 12, 9, 10, 15}, types);
    }

    @Test
    public void badPacketsAreReportedAndTheStreamStaysInStep() throws IOException {
        byte[] longString = raw(1, PacketConstants.MT_STRING, 0x04, 0x01);
        // Version 2 is refused with badPacketVersion only. The unknown type, and the key event the
        // parser does not take in this direction, give UNKNOWN_MESSAGE_TYPE. The 2-byte configure
        // failure gives PACKET_TOO_SHORT, and the string and the 3-byte show-ime give BAD_PACKET.
        // Each of those five also calls badPacket, and the final ping still parses, so the stream
        // stayed in step.
        int[] results = readAll(
                raw(2, PacketConstants.MT_PING),
                raw(1, 30, 1, 2, 3),
                encoder.encodeKeyEvent(0, 0, 19),
                raw(1, PacketConstants.MT_CONFIGURE_FAILURE, 0, 1),
                longString,
                raw(1, PacketConstants.MT_SHOWIME, 0, 0, 0),
                raw(1, PacketConstants.MT_PING));

        assertArrayEquals(new int[] {PacketConstants.BAD_PACKET, PacketConstants.UNKNOWN_MESSAGE_TYPE,
                PacketConstants.UNKNOWN_MESSAGE_TYPE, PacketConstants.PACKET_TOO_SHORT,
                PacketConstants.BAD_PACKET, PacketConstants.BAD_PACKET, PacketConstants.MT_PING}, results);
        assertEquals(Arrays.asList("badPacketVersion 2", "badPacket", "badPacket", "badPacket",
                "badPacket", "badPacket", "ping"), calls);
    }

    /** Checks the header and returns the payload. */
    private static ByteBuffer payload(byte[] packet, byte type) {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        assertEquals(PacketConstants.PACKET_VERSION, buffer.get());
        assertEquals(type, buffer.get());
        // The length field is read as unsigned by masking with 0xffff and must equal the bytes
        // after the header. The payload must also reach the minimum length listed for that type.
        assertEquals(packet.length - PacketConstants.HEADER_SIZE, buffer.getShort() & 0xffff);
        assertTrue(packet.length - PacketConstants.HEADER_SIZE >= PacketConstants.MIN_MESSAGE_LENGTH[type]);
        return buffer;
    }

    private static String string(ByteBuffer buffer) {
        // Strings are a 2-byte unsigned length followed by that many UTF-8 bytes.
        byte[] bytes = new byte[buffer.getShort() & 0xffff];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void phoneMessagesFollowThePacketLayout() {
        ByteBuffer p = payload(encoder.encodeConfigure(1080, 1920, 2.5f), PacketConstants.MT_CONFIGURE);
        assertEquals(1080, p.getInt());
        assertEquals(1920, p.getInt());
        assertEquals(2.5f, p.getFloat(), 0f);

        p = payload(encoder.encodeKeyEvent(1234L, 1, 19), PacketConstants.MT_KEYEVENT);
        assertEquals(1234L, p.getLong());
        assertEquals(1, p.getInt());
        assertEquals(19, p.getInt());

        // All IME messages share MT_IME_MESSAGE and carry their own sub-type as the first payload
        // byte.
        p = payload(encoder.encodePerformEditorAction(6), PacketConstants.MT_IME_MESSAGE);
        assertEquals(PacketConstants.MT_IME_PERFORM_EDITOR_ACTION, p.get());
        assertEquals(6, p.getInt());

        p = payload(encoder.encodeSetComposingText("wor", 3), PacketConstants.MT_IME_MESSAGE);
        assertEquals(PacketConstants.MT_IME_SET_COMPOSING_TEXT, p.get());
        assertEquals(3, p.getInt());
        assertEquals("wor", string(p));

        // Text MAX_STRING_LENGTH + 10 chars long comes back as exactly MAX_STRING_LENGTH chars, so
        // the encoder truncates rather than failing.
        char[] tooLong = new char[PacketConstants.MAX_STRING_LENGTH + 10];
        Arrays.fill(tooLong, 'a');
        p = payload(encoder.encodeCommitText(new String(tooLong), 1), PacketConstants.MT_IME_MESSAGE);
        assertEquals(PacketConstants.MT_IME_COMMIT_TEXT, p.get());
        assertEquals(1, p.getInt());
        assertEquals(PacketConstants.MAX_STRING_LENGTH, string(p).length());

        p = payload(encoder.encodeDeleteSurroundingText(2, 0), PacketConstants.MT_IME_MESSAGE);
        assertEquals(PacketConstants.MT_IME_DELETE_SURROUNDING_TEXT, p.get());
        assertEquals(2, p.getInt());
        assertEquals(0, p.getInt());

        p = payload(encoder.encodeVoiceConfig(16000, 16, 2), PacketConstants.MT_VOICE_CONFIG);
        assertEquals(16000, p.getInt());
        assertEquals(16, p.getInt());
        assertEquals(2, p.getInt());

        // Only the leading audio bytes are checked here; the header check already requires the
        // length field to match the packet.
        p = payload(encoder.encodeVoicePacket(new byte[] {5, 6, 7}, 2), PacketConstants.MT_VOICE_PACKET);
        assertEquals(5, p.get());
        assertEquals(6, p.get());

        // A pong is only a header.
        assertEquals(0, payload(encoder.encodePong(), PacketConstants.MT_PONG).remaining());
    }
}
