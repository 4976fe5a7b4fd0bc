package com.google.android.tv.remote;

import java.nio.ByteBuffer;

/**
 * Builds the phone-to-TV packets: a header of PACKET_VERSION, the message type and the payload
 * size (an unsigned short at PAYLOAD_SIZE_OFFSET), then the payload, big-endian.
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
}
