package Quavora.NCache.Caching.EvictionPolicies;

/**
 * Base of the hints an eviction policy reads from an entry.
 */
public class EvictionHint {
}
