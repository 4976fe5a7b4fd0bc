/*
 * Turns a byte stream into listener callbacks, one packet for each call to read. read consumes the
 * fixed header and then the whole payload, and checks the version, the type and the minimum
 * length. It then hands a buffer over the payload to handle, which decodes the fields for that
 * type and calls the matching OnClientCommandListener method. getString reads the length-prefixed
 * UTF-8 strings; a payload that runs out early or a string over MAX_STRING_LENGTH makes read
 * return BAD_PACKET.
 */
package com.google.android.tv.remote;

import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads the TV-to-phone packets that PacketEncoder lays out and hands each to the
 * OnClientCommandListener. MT_STRING messages go to onString.
 */
public class PacketParser {
    /**
     * Receives every decoded message and every rejection; it is set once, in the constructor.
     */
    private final OnClientCommandListener listener;

    public PacketParser(OnClientCommandListener listener) {
        this.listener = listener;
    }

    /** Receives the text of each MT_STRING message; nothing by default. */
    protected void onString(String text) {
    }

    /**
     * Reads one whole packet from the stream and handles it. Returns its message type, or
     * BAD_PACKET, PACKET_TOO_SHORT or UNKNOWN_MESSAGE_TYPE after telling the listener.
     */
    public int read(DataInputStream in) throws IOException {
        byte[] header = new byte[PacketConstants.HEADER_SIZE];
        in.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header);
        // The mask reads the size as unsigned, so a stored short of -1 gives 65535 and the payload
        // is always 0 to 65535 bytes.
        int payloadSize = buffer.getShort(PacketConstants.PAYLOAD_SIZE_OFFSET) & 0xffff;
        byte[] payload = new byte[payloadSize];
        // The payload is read in full before any check, so a rejected packet is still consumed and
        // the next read starts at the next header.
        in.readFully(payload);

        byte version = header[0];
        byte type = header[1];
        if (version != PacketConstants.PACKET_VERSION) {
            listener.badPacketVersion(version);
            return PacketConstants.BAD_PACKET;
        }
        // The type is a signed byte, so 0x80 arrives as -128; these bounds keep it a valid index
        // for MIN_MESSAGE_LENGTH below.
        if (type < 0 || type > PacketConstants.MAX_MESSAGE_TYPE) {
            listener.badPacket("unknown message type " + type);
            return PacketConstants.UNKNOWN_MESSAGE_TYPE;
        }
        if (payloadSize < PacketConstants.MIN_MESSAGE_LENGTH[type]) {
            listener.badPacket("message type " + type + " too short: " + payloadSize);
            return PacketConstants.PACKET_TOO_SHORT;
        }
        // handle reads fields straight from the payload, so a packet that meets the minimum can
        // still fall short, for example a completion count of 3 followed by only two strings, and
        // that underflow becomes BAD_PACKET here.
        try {
            return handle(type, ByteBuffer.wrap(payload));
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            listener.badPacket("message type " + type + " malformed: " + e);
            return PacketConstants.BAD_PACKET;
        }
    }

    private int handle(byte type, ByteBuffer payload) {
        switch (type) {
            case PacketConstants.MT_CONFIGURE_SUCCESS:
                // The payload may be empty; then the input mode is the virtual remote.
                int inputMode = payload.hasRemaining() ? payload.getInt()
                        : PacketConstants.INPUT_MODE_VIRTUAL_REMOTE;
                // The readme is null when the payload ends right after the input mode.
                listener.configureSuccess(inputMode, payload.hasRemaining() ? getString(payload) : null);
                break;
            case PacketConstants.MT_CONFIGURE_FAILURE:
                listener.configureFailure(payload.getInt());
                break;
            case PacketConstants.MT_SHOWIME:
                // The payload may be empty; then a plain editor is shown.
                EditorInfo editorInfo = new EditorInfo();
                boolean fullScreen = false;
                // Once any byte is present, all four fields must be; a partial payload underflows
                // and read returns BAD_PACKET.
                if (payload.hasRemaining()) {
                    editorInfo.inputType = payload.getInt();
                    editorInfo.imeOptions = payload.getInt();
                    fullScreen = payload.get() != 0;
                    editorInfo.hintText = getString(payload);
                }
                listener.showIme(editorInfo, fullScreen);
                break;
            case PacketConstants.MT_HIDEIME:
                listener.hideIme();
                break;
            case PacketConstants.MT_COMPLETION_INFO:
                // The count is read as unsigned; each completion gets its index as both id and
                // position, in payload order.
                CompletionInfo[] completions = new CompletionInfo[payload.getShort() & 0xffff];
                for (int i = 0; i < completions.length; ++i) {
                    completions[i] = new CompletionInfo(i, i, getString(payload));
                }
                listener.onCompletionInfo(completions);
                break;
            case PacketConstants.MT_PING:
                listener.onPing();
                break;
            case PacketConstants.MT_START_VOICE:
                listener.startVoice();
                break;
            case PacketConstants.MT_STOP_VOICE:
                listener.stopVoice();
                break;
            // Both version replies carry a single byte, the version of the other end.
            case PacketConstants.MT_PACKET_VERSION_TOO_HIGH:
                listener.packetVersionTooHigh(payload.get());
                break;
            case PacketConstants.MT_PACKET_VERSION_TOO_LOW:
                listener.packetVersionTooLow(payload.get());
                break;
            case PacketConstants.MT_STRING:
                onString(getString(payload));
                break;
            // Any type in range that this switch does not list ends up here and is reported rather
            // than ignored.
            default:
                // A phone-to-TV message, or one this end does not take.
                listener.badPacket("unexpected message type " + type);
                return PacketConstants.UNKNOWN_MESSAGE_TYPE;
        }
        // The caller of read gets the handled type back, the same number as the message type in
        // the header.
        return type;
    }

    private static String getString(ByteBuffer payload) {
        // The length is unsigned, so it runs 0 to 65535, and anything over MAX_STRING_LENGTH
        // throws before any bytes are copied.
        int length = payload.getShort() & 0xffff;
        if (length > PacketConstants.MAX_STRING_LENGTH) {
            throw new IllegalArgumentException("string of " + length + " bytes");
        }
        byte[] bytes = new byte[length];
        // This throws BufferUnderflowException when fewer than length bytes remain.
        payload.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
