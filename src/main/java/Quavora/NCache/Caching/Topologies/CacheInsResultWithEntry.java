package Quavora.NCache.Caching.Topologies;

import Quavora.NCache.Caching.CacheEntry;

/**
 * Outcome of an Insert with the entry it concerns (the replaced one on an overwrite).
 */
public class CacheInsResultWithEntry {

    private CacheInsResult _result;
    private CacheEntry _entry;

    public CacheInsResultWithEntry() {
    }

    public final CacheInsResult getResult() {
        return _result;
    }

    public final void setResult(CacheInsResult value) {
        _result = value;
    }

    public final CacheEntry getEntry() {
        return _entry;
    }

    public final void setEntry(CacheEntry value) {
        _entry = value;
    }
}
