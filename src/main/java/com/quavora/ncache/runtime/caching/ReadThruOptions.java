/*
 * Immutable holder of the read mode a read uses toward the data source.
 */
package com.quavora.ncache.runtime.caching;

/** Read-through options of a read. */
public class ReadThruOptions {

    private final ReadMode readMode;

    public ReadThruOptions(ReadMode readMode) {
        this.readMode = readMode;
    }

    public ReadMode getReadMode() {
        return readMode;
    }
}
