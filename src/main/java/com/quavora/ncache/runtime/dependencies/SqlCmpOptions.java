/*
 * Maps string comparison options to fixed integer codes 0 to 4 and back. getSqlCmpOptions scans
 * values() in order and returns null for any code outside 0 to 4, for example 7.
 */
package com.quavora.ncache.runtime.dependencies;

/** String comparison options of a SQL parameter. */
public enum SqlCmpOptions {
    None(0),
    IgnoreCase(1),
    IgnoreNonSpace(2),
    IgnoreWidth(3),
    BinarySort(4);

    private final int code;

    SqlCmpOptions(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    /**
     * Linear scan over the five constants; an unknown code yields null, not an exception.
     */
    public static SqlCmpOptions getSqlCmpOptions(int value) {
        for (SqlCmpOptions item : values()) {
            if (item.code == value) {
                return item;
            }
        }
        return null;
    }
}
