package com.google.android.tv.remote;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds the packets: a header of PACKET_VERSION, the message type and the payload size (an
 * unsigned short at PAYLOAD_SIZE_OFFSET), then the payload, big-endian. Strings are an unsigned
 * short byte count and that many bytes of UTF-8, cut to MAX_STRING_LENGTH bytes. The phone sends
 * configure, key, motion, IME, voice, pong and string messages; the TV's messages (configure
 * answers, show/hide IME, completions) are built here too, for the TV end.
 */
public class PacketEncoder {
    private static final int TOUCH_TIME_SIZE = 8;
    private static final int LOCATION_SIZE = 8;

    private static ByteBuffer packet(byte messageType, int payloadSize) {
        ByteBuffer buffer = ByteBuffer.allocate(PacketConstants.HEADER_SIZE + payloadSize);
        buffer.put(PacketConstants.PACKET_VERSION);
        buffer.put(messageType);
        buffer.putShort(PacketConstants.PAYLOAD_SIZE_OFFSET, (short) payloadSize);
        buffer.position(PacketConstants.HEADER_SIZE);
        return buffer;
    }

    /**
     * Payload: the action (int), the pointer count (byte), each pointer id (byte), then for each
     * touch its event time (long) and each pointer's x and y (floats). At most MAX_SUPPORTED_POINTERS
     * pointers and the latest MAX_SUPPORTED_TOUCHES touches are sent.
     */
    public byte[] encodeMotionEvent(int action, int[] pointerIds, TouchRecord[] touches) {
        int numPointers = Math.min(pointerIds.length, PacketConstants.MAX_SUPPORTED_POINTERS);
        int numTouches = Math.min(touches.length, PacketConstants.MAX_SUPPORTED_TOUCHES);
        int firstTouch = touches.length - numTouches;
        int payloadSize = 4 + 1 + numPointers
                + numTouches * (TOUCH_TIME_SIZE + numPointers * LOCATION_SIZE);
        ByteBuffer buffer = packet(PacketConstants.MT_MOTIONEVENT, payloadSize);
        buffer.putInt(action);
        buffer.put((byte) numPointers);
        for (int i = 0; i < numPointers; ++i) {
            buffer.put((byte) pointerIds[i]);
        }
        for (int t = firstTouch; t < touches.length; ++t) {
            buffer.putLong(touches[t].eventTime);
            for (int i = 0; i < numPointers; ++i) {
                buffer.putFloat(touches[t].locations[i].x);
                buffer.putFloat(touches[t].locations[i].y);
            }
        }
        return buffer.array();
    }

    /** Payload: width and height (ints) and density (float). */
    public byte[] encodeConfigure(int width, int height, float density) {
        ByteBuffer buffer = packet(PacketConstants.MT_CONFIGURE, 12);
        buffer.putInt(width);
        buffer.putInt(height);
        buffer.putFloat(density);
        return buffer.array();
    }

    /** Payload: event time (long), action (int), key code (int). */
    public byte[] encodeKeyEvent(long eventTime, int action, int keyCode) {
        ByteBuffer buffer = packet(PacketConstants.MT_KEYEVENT, 16);
        buffer.putLong(eventTime);
        buffer.putInt(action);
        buffer.putInt(keyCode);
        return buffer.array();
    }

    /** MT_IME_MESSAGE payloads start with the IME sub-type (byte). Here the action follows (int). */
    public byte[] encodePerformEditorAction(int editorAction) {
        ByteBuffer buffer = packet(PacketConstants.MT_IME_MESSAGE, 1 + 4);
        buffer.put(PacketConstants.MT_IME_PERFORM_EDITOR_ACTION);
        buffer.putInt(editorAction);
        return buffer.array();
    }

    /** Sub-type, new cursor position (int), text (string). */
    public byte[] encodeSetComposingText(CharSequence text, int newCursorPosition) {
        return imeText(PacketConstants.MT_IME_SET_COMPOSING_TEXT, text, newCursorPosition);
    }

    /** Sub-type, new cursor position (int), text (string). */
    public byte[] encodeCommitText(CharSequence text, int newCursorPosition) {
        return imeText(PacketConstants.MT_IME_COMMIT_TEXT, text, newCursorPosition);
    }

    /** Sub-type, the lengths before and after the cursor (ints). */
    public byte[] encodeDeleteSurroundingText(int beforeLength, int afterLength) {
        ByteBuffer buffer = packet(PacketConstants.MT_IME_MESSAGE, 1 + 8);
        buffer.put(PacketConstants.MT_IME_DELETE_SURROUNDING_TEXT);
        buffer.putInt(beforeLength);
        buffer.putInt(afterLength);
        return buffer.array();
    }

    /** No payload; the phone sends it when it starts recording, the TV to ask for voice. */
    public byte[] encodeStartVoice() {
        return packet(PacketConstants.MT_START_VOICE, 0).array();
    }

    public byte[] encodeStopVoice() {
        return packet(PacketConstants.MT_STOP_VOICE, 0).array();
    }

    /** Payload: sample rate, channel configuration and audio format (ints) of the voice packets. */
    public byte[] encodeVoiceConfig(int sampleRate, int channelConfig, int audioFormat) {
        ByteBuffer buffer = packet(PacketConstants.MT_VOICE_CONFIG, 12);
        buffer.putInt(sampleRate);
        buffer.putInt(channelConfig);
        buffer.putInt(audioFormat);
        return buffer.array();
    }

    /** Payload: the recorded bytes. */
    public byte[] encodeVoicePacket(byte[] data, int length) {
        ByteBuffer buffer = packet(PacketConstants.MT_VOICE_PACKET, length);
        buffer.put(data, 0, length);
        return buffer.array();
    }

    public byte[] encodePong() {
        return packet(PacketConstants.MT_PONG, 0).array();
    }

    /** Payload: one string. */
    public byte[] encodeString(String text) {
        byte[] bytes = utf8(text);
        ByteBuffer buffer = packet(PacketConstants.MT_STRING, 2 + bytes.length);
        putString(buffer, bytes);
        return buffer.array();
    }

    /** Payload: input mode (int), readme (string). */
    public byte[] encodeConfigureSuccess(int inputMode, String readme) {
        byte[] bytes = utf8(readme);
        ByteBuffer buffer = packet(PacketConstants.MT_CONFIGURE_SUCCESS, 4 + 2 + bytes.length);
        buffer.putInt(inputMode);
        putString(buffer, bytes);
        return buffer.array();
    }

    /** Payload: one of the CONFIG_FAILURE codes (int). */
    public byte[] encodeConfigureFailure(int code) {
        ByteBuffer buffer = packet(PacketConstants.MT_CONFIGURE_FAILURE, 4);
        buffer.putInt(code);
        return buffer.array();
    }

    /** Payload: the editor's input type and IME options (ints), full screen (byte), hint (string). */
    public byte[] encodeShowIme(int inputType, int imeOptions, boolean fullScreen, String hintText) {
        byte[] bytes = utf8(hintText);
        ByteBuffer buffer = packet(PacketConstants.MT_SHOWIME, 4 + 4 + 1 + 2 + bytes.length);
        buffer.putInt(inputType);
        buffer.putInt(imeOptions);
        buffer.put((byte) (fullScreen ? 1 : 0));
        putString(buffer, bytes);
        return buffer.array();
    }

    public byte[] encodeHideIme() {
        return packet(PacketConstants.MT_HIDEIME, 0).array();
    }

    /** Payload: the count (unsigned short), then each completion's text (string). */
    public byte[] encodeCompletionInfo(String[] texts) {
        byte[][] bytes = new byte[texts.length][];
        int payloadSize = 2;
        for (int i = 0; i < texts.length; ++i) {
            bytes[i] = utf8(texts[i]);
            payloadSize += 2 + bytes[i].length;
        }
        ByteBuffer buffer = packet(PacketConstants.MT_COMPLETION_INFO, payloadSize);
        buffer.putShort((short) texts.length);
        for (byte[] text : bytes) {
            putString(buffer, text);
        }
        return buffer.array();
    }

    private static byte[] imeText(byte imeType, CharSequence text, int newCursorPosition) {
        byte[] bytes = utf8(text);
        ByteBuffer buffer = packet(PacketConstants.MT_IME_MESSAGE, 1 + 4 + 2 + bytes.length);
        buffer.put(imeType);
        buffer.putInt(newCursorPosition);
        putString(buffer, bytes);
        return buffer.array();
    }

    private static byte[] utf8(CharSequence text) {
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        return bytes.length > PacketConstants.MAX_STRING_LENGTH
                ? Arrays.copyOf(bytes, PacketConstants.MAX_STRING_LENGTH) : bytes;
    }

    private static void putString(ByteBuffer buffer, byte[] bytes) {
        buffer.putShort((short) bytes.length);
        buffer.put(bytes);
    }
}
