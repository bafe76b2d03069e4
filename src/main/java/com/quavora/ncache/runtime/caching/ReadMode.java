package com.quavora.ncache.runtime.caching;

/** How a read goes to the data source. */
public enum ReadMode {
    None,
    ReadThru,
    ReadThruForced
}
