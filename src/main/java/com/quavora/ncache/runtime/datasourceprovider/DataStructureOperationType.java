package com.quavora.ncache.runtime.datasourceprovider;

/** Operation on a data structure that a provider writes. */
public enum DataStructureOperationType {
    Add,
    Update,
    Remove
}
