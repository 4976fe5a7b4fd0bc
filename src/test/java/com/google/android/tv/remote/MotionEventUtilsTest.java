/*
 * Checks the motion-event packet layout in two ways. MotionEventUtils must turn a two-pointer
 * MotionEvent with one batched sample into a header, then the action and pointer ids, then a time
 * and density-scaled coordinates for each sample. PacketEncoder, given more touch records than
 * MAX_SUPPORTED_TOUCHES, must keep only the latest ones and size the payload to match.
 */
package com.google.android.tv.remote;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MotionEventUtilsTest {

    private static MotionEvent.PointerCoords at(float x, float y) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        return coords;
    }

    @Test
    public void encodesBothPointersWithHistoryInPacketLayout() {
        MotionEvent.PointerProperties first = new MotionEvent.PointerProperties();
        first.id = 3;
        MotionEvent.PointerProperties second = new MotionEvent.PointerProperties();
        second.id = 7;
        // Down time is 100 and event time is 200. The ones are the x and y precision, and the
        // other zeros leave meta, button, device, edge, source and flags unset. Adding a batch at
        // 250 moves the sample at 200 into history.
        MotionEvent event = MotionEvent.obtain(100, 200, MotionEvent.ACTION_MOVE, 2,
                new MotionEvent.PointerProperties[] {first, second},
                new MotionEvent.PointerCoords[] {at(10, 20), at(30, 40)}, 0, 0, 1, 1, 0, 0, 0, 0);
        event.addBatch(250, new MotionEvent.PointerCoords[] {at(50, 60), at(70, 80)}, 0);

        byte[] packet = MotionEventUtils.encodeMotionEvent(event, new PacketEncoder(), 2f);

        ByteBuffer buffer = ByteBuffer.wrap(packet);
        // The payload is a 4-byte action, a 1-byte pointer count and one byte per id. Then each of
        // the 2 samples has an 8-byte time and two floats per pointer, so 4 + 1 + 2 + 2 * 24 = 55.
        int payloadSize = 4 + 1 + 2 + 2 * (8 + 2 * 8);
        assertEquals(PacketConstants.HEADER_SIZE + payloadSize, packet.length);
        assertEquals(PacketConstants.PACKET_VERSION, buffer.get());
        assertEquals(PacketConstants.MT_MOTIONEVENT, buffer.get());
        assertEquals(payloadSize, buffer.getShort(PacketConstants.PAYLOAD_SIZE_OFFSET));
        buffer.position(PacketConstants.HEADER_SIZE);
        assertEquals(MotionEvent.ACTION_MOVE, buffer.getInt());
        assertEquals(2, buffer.get());
        assertEquals(3, buffer.get());
        assertEquals(7, buffer.get());
        // The historical sample first, then the current one; positions divided by the density.
        float[][] expected = {{200, 5, 10, 15, 20}, {250, 25, 30, 35, 40}};
        // Each row is a sample time, then x and y of pointer 3, then x and y of pointer 7.
        for (float[] touch : expected) {
            assertEquals((long) touch[0], buffer.getLong());
            for (int i = 1; i < touch.length; ++i) {
                assertEquals(touch[i], buffer.getFloat(), 0f);
            }
        }
        assertEquals(0, buffer.remaining());
    }

    @Test
    public void keepsOnlyTheLatestSupportedTouches() {
        int count = PacketConstants.MAX_SUPPORTED_TOUCHES + 5;
        TouchRecord[] touches = new TouchRecord[count];
        for (int i = 0; i < count; ++i) {
            touches[i] = new TouchRecord(i, new TouchRecord.Location[] {new TouchRecord.Location(i, i, 1f)});
        }

        byte[] packet = new PacketEncoder().encodeMotionEvent(MotionEvent.ACTION_MOVE, new int[] {0}, touches);

        ByteBuffer buffer = ByteBuffer.wrap(packet);
        int payloadSize = 4 + 1 + 1 + PacketConstants.MAX_SUPPORTED_TOUCHES * (8 + 8);
        assertEquals(payloadSize, buffer.getShort(PacketConstants.PAYLOAD_SIZE_OFFSET));
        // Offset 6 skips the action, the count and the single id, so the first kept record is
        // number 5: records 0 to 4 were dropped.
        assertEquals(5L, buffer.getLong(PacketConstants.HEADER_SIZE + 6));
        assertEquals(PacketConstants.HEADER_SIZE + payloadSize, packet.length);
    }
}
