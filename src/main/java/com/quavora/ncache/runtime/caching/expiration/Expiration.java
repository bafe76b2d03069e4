package com.quavora.ncache.runtime.caching.expiration;

import com.quavora.ncache.runtime.util.TimeSpan;

/** Expiration of a cache item: its type and the time after which it expires. */
public class Expiration {

    private final ExpirationType expirationType;
    private final TimeSpan expireAfter;

    public Expiration(ExpirationType expirationType, TimeSpan expireAfter) {
        this.expirationType = expirationType;
        this.expireAfter = expireAfter;
    }

    public ExpirationType getExpirationType() {
        return expirationType;
    }

    public TimeSpan getExpireAfter() {
        return expireAfter;
    }
}
