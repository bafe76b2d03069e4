/*
 * Carries one CacheItemPriority for an entry, fixed at construction and read back unchanged
 * through getPriority; nothing here changes it.
 */
package Quavora.NCache.Caching.EvictionPolicies;

import com.quavora.ncache.runtime.CacheItemPriority;

/**
 * Eviction by item priority.
 */
public class PriorityEvictionHint extends EvictionHint {

    private final CacheItemPriority _priority;

    public PriorityEvictionHint(CacheItemPriority priority) {
        _priority = priority;
    }

    public final CacheItemPriority getPriority() {
        return _priority;
    }
}
