/*
 * Holds a lock's time to live; the no-argument form leaves it at TimeSpan.Zero.
 */
package Quavora.NCache.Caching.AutoExpiration;

import com.quavora.ncache.runtime.util.TimeSpan;

/**
 * How long a lock is held.
 */
public class LockExpiration {

    private TimeSpan _ttl = TimeSpan.Zero;

    public LockExpiration() {
    }

    public LockExpiration(TimeSpan ttl) {
        _ttl = ttl;
    }

    public final TimeSpan getTTL() {
        return _ttl;
    }
}
