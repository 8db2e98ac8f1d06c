// Stand-in for Firebase's Timestamp: a point in time as seconds and nanoseconds since the epoch,
// the type Firestore stores and returns for dates.
package com.google.firebase;

import java.util.Date;

/**
 * Checks only the nanosecond range, unlike Firebase, which also rejects seconds outside years 1 to
 * 9999.
 */
public final class Timestamp {

    private final long seconds;
    private final int nanoseconds;

    public Timestamp(long seconds, int nanoseconds) {
        if (nanoseconds < 0 || nanoseconds >= 1000000000) {
            throw new IllegalArgumentException("Timestamp nanoseconds out of range: " + nanoseconds);
        }
        this.seconds = seconds;
        this.nanoseconds = nanoseconds;
    }

    public Timestamp(Date date) {
        long millis = date.getTime();
        this.seconds = Math.floorDiv(millis, 1000L);
        this.nanoseconds = (int) Math.floorMod(millis, 1000L) * 1000000;
    }

    public long getSeconds() {
        return seconds;
    }

    public Date toDate() {
        return new Date(seconds * 1000L + nanoseconds / 1000000);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Timestamp
                && ((Timestamp) other).seconds == seconds
                && ((Timestamp) other).nanoseconds == nanoseconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seconds) * 31 + nanoseconds;
    }
}
