package Quavora.NCache.Caching;

/**
 * Why an item left the cache.
 */
public enum ItemRemoveReason {
    Removed,
    Expired,
    DependencyChanged
}
