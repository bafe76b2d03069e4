package com.quavora.ncache.runtime.events;

/** How much of an item an event carries. */
public enum EventDataFilter {
    None,
    Metadata,
    DataWithMetadata
}
