/*
 * Converts an Android MotionEvent into an array of TouchRecords and passes it, with the action and
 * pointer ids, to a PacketEncoder, whose returned bytes are the result. Each batched historical
 * sample, then the current sample, becomes one record holding one Location per pointer, oldest
 * first.
 */
package com.google.android.tv.remote;

import android.view.MotionEvent;

public class MotionEventUtils {
    private MotionEventUtils() {
    }

    public static byte[] encodeMotionEvent(MotionEvent event, PacketEncoder encoder,
            float density) {
        int numPointers = event.getPointerCount();
        int[] pointerIds = new int[numPointers];
        for (int pointerIndex = 0; pointerIndex < numPointers; ++pointerIndex) {
            pointerIds[pointerIndex] = event.getPointerId(pointerIndex);
        }

        int numHistory = event.getHistorySize();
        // One record per historical sample plus one for the current sample, so an event with 2
        // history entries yields 3 records and the current sample lands at index 2.
        TouchRecord[] touches = new TouchRecord[numHistory + 1];
        for (int index = 0; index < numHistory; ++index) {
            TouchRecord.Location[] locations = new TouchRecord.Location[numPointers];
            for (int pointerIndex = 0; pointerIndex < numPointers; ++pointerIndex) {
                locations[pointerIndex] = new TouchRecord.Location(
                        event.getHistoricalX(pointerIndex, index),
                        event.getHistoricalY(pointerIndex, index), density);
            }
            touches[index] = new TouchRecord(event.getHistoricalEventTime(index), locations);
        }
        TouchRecord.Location[] locations = new TouchRecord.Location[numPointers];
        for (int pointerIndex = 0; pointerIndex < numPointers; ++pointerIndex) {
            locations[pointerIndex] = new TouchRecord.Location(
                    event.getX(pointerIndex), event.getY(pointerIndex), density);
        }
        touches[numHistory] = new TouchRecord(event.getEventTime(), locations);

        return encoder.encodeMotionEvent(event.getAction(), pointerIds, touches);
    }
}
