package Quavora.NCache.Caching.CacheSynchronization;

import Quavora.NCache.Common.BitSet;

import com.quavora.ncache.runtime.CacheItemPriority;
import com.quavora.ncache.runtime.caching.datasource.ResyncOptions;
import com.quavora.ncache.runtime.dependencies.CacheDependency;
import com.quavora.ncache.runtime.events.ListenerType;
import com.quavora.ncache.runtime.util.TimeSpan;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import tangible.RefObject;

/**
 * A remote cache that local items can depend on.
 */
public interface ISyncCache {

    String getCacheId();

    void Initialize(String userId, String password);

    void Dispose();

    /**
     * Keeps the given keys alive in the remote cache (resets their sliding expiration).
     */
    void PerformTouch(ArrayList<String> keys);

    void RegisterSyncKeyNotifications(String key, ISyncCacheEventsListener eventListener, ListenerType listenerType);

    void UnRegisterSyncKeyNotifications(String key, ISyncCacheEventsListener eventListener);

    /**
     * The value under key, or null when missing; fills every ref (no absolute expiration is
     * NCDateTime.MaxValue, no sliding expiration is TimeSpan.Zero).
     */
    Object Get(String key, RefObject<Long> version, RefObject<BitSet> flag, RefObject<Date> absoluteExpiration,
            RefObject<TimeSpan> slidingExpiration, RefObject<String> group, RefObject<HashMap> queryInfo,
            RefObject<CacheDependency> dependency, RefObject<ResyncOptions> resyncOptions, RefObject<CacheItemPriority> priority);
}
