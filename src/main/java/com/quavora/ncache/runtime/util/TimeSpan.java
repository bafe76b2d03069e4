/*
 * Immutable interval stored as a count of 100 ns ticks. equals and hashCode use only the ticks, so
 * new TimeSpan(0) equals Zero and both work as the same map key.
 */
package com.quavora.ncache.runtime.util;

/** A time interval in ticks of 100 ns. */
public final class TimeSpan {

    public static final TimeSpan Zero = new TimeSpan(0);

    private final long ticks;

    public TimeSpan(long ticks) {
        this.ticks = ticks;
    }

    public long getTotalTicks() {
        return ticks;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TimeSpan && ((TimeSpan) obj).ticks == ticks;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(ticks);
    }
}
