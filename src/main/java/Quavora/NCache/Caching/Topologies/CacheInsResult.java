package Quavora.NCache.Caching.Topologies;

/**
 * Outcome of an Insert: a new item, or one that replaced another.
 */
public enum CacheInsResult {
    Success,
    SuccessOverwrite,
    Failure
}
