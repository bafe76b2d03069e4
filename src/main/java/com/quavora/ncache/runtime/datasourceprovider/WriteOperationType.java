package com.quavora.ncache.runtime.datasourceprovider;

/** Operation on a cache item that a provider writes. */
public enum WriteOperationType {
    Add,
    Update,
    Delete
}
