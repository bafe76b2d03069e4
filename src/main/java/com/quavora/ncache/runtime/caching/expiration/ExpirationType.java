/*
 * Expiration kinds with codes None 0, Absolute 1 and Sliding 2, converted both ways.
 */
package com.quavora.ncache.runtime.caching.expiration;

/** Kind of expiration of a cache item. */
public enum ExpirationType {
    None(0),
    Absolute(1),
    Sliding(2);

    private final int code;

    ExpirationType(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    /**
     * Unknown codes such as -1 give null, not None.
     */
    public static ExpirationType forValue(int value) {
        for (ExpirationType type : values()) {
            if (type.code == value) {
                return type;
            }
        }
        return null;
    }
}
