package com.google.android.tv.remote;

/** One sample of a motion event: its time and the location of every pointer. */
public class TouchRecord {
    final long eventTime;
    final Location[] locations;

    public TouchRecord(long eventTime, Location[] locations) {
        this.eventTime = eventTime;
        this.locations = locations;
    }

    /** A pointer's position in density-independent pixels. */
    public static class Location {
        final float x;
        final float y;

        public Location(float x, float y, float density) {
            this.x = x / density;
            this.y = y / density;
        }
    }
}
