package Quavora.NCache.Caching.Topologies;

/**
 * Outcome of an Add.
 */
public enum CacheAddResult {
    Success,
    KeyExists,
    Failure
}
