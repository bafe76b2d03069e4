package com.quavora.ncache.runtime.dependencies;

import java.util.Date;
import java.util.List;

/** Makes an item depend on other cache keys. */
public class KeyDependency extends CacheDependency {

    private final List<String> cacheKeys;
    private final Date startAfter;
    private final KeyDependencyType keyDependencyType;

    public KeyDependency(List<String> cacheKeys, Date startAfter, KeyDependencyType keyDependencyType) {
        this.cacheKeys = cacheKeys;
        this.startAfter = startAfter;
        this.keyDependencyType = keyDependencyType;
    }

    public List<String> getCacheKeys() {
        return cacheKeys;
    }

    /** Milliseconds of the start date, 0 when there is none. */
    public long getStartAfterTicks() {
        return startAfter != null ? startAfter.getTime() : 0;
    }

    public KeyDependencyType getKeyDependencyType() {
        return keyDependencyType;
    }
}
