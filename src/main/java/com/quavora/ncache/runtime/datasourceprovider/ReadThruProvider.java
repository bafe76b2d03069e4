package com.quavora.ncache.runtime.datasourceprovider;

/** Loads items from a data source. */
public interface ReadThruProvider {

    /** Returns the item for the key, or null when the source has none. */
    ProviderCacheItem loadFromSource(String key) throws Exception;
}
