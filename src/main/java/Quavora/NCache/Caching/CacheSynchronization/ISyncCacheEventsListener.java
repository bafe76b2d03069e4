package Quavora.NCache.Caching.CacheSynchronization;

/**
 * Receives the events of a remote (sync) cache.
 */
public interface ISyncCacheEventsListener {

    void SyncItemUpdated(String key);

    void SyncItemRemoved(String key);

    void SyncItemUpdated(String[] keys);

    void SyncItemRemoved(String[] keys);

    void PollEventNotified();

    void CacheStopped(String cacheId);

    void CacheCleared();
}
