package Quavora.NCache.Common.DataSource;

import com.quavora.ncache.runtime.util.TimeSpan;

import java.util.Date;

import tangible.RefObject;

/** Locking on the second-level cache a client cache reads through. */
public interface IClientCacheReadThru {

    /** True when the lock is granted; fills lockId and lockDate with the lock held on the key. */
    boolean Lock(Object key, RefObject<Object> lockId, RefObject<Date> lockDate, TimeSpan ttl);

    /** True when the key is locked; fills lockId and lockDate with that lock. */
    boolean IsLocked(Object key, RefObject<Object> lockId, RefObject<Date> lockDate);
}
