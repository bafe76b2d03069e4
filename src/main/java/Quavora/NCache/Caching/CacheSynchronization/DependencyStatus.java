package Quavora.NCache.Caching.CacheSynchronization;

/**
 * State of the remote item a sync dependency points at.
 */
public enum DependencyStatus {
    Unchanged,
    HasChanged,
    Expired
}
