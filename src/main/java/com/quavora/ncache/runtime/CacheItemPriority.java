/*
 * Item priorities with fixed integer codes 0 to 2, Low to High.
 */
package com.quavora.ncache.runtime;

/** Relative priority of a cache item. */
public enum CacheItemPriority {
    Low(0),
    Normal(1),
    High(2);

    private final int code;

    CacheItemPriority(int code) {
        this.code = code;
    }

    public int value() {
        return code;
    }

    /**
     * Returns null for a code outside 0 to 2, e.g. 5.
     */
    public static CacheItemPriority forValue(int value) {
        for (CacheItemPriority priority : values()) {
            if (priority.code == value) {
                return priority;
            }
        }
        return null;
    }
}
