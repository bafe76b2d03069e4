package com.quavora.ncache.common.caching;

/** Kind of a cache entry: a plain item or a data structure. */
public enum EntryType {
    CacheItem,
    List,
    Queue,
    Set,
    Map,
    Counter
}
