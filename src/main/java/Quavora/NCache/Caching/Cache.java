/*
 * Forwards each operation to the LocalCacheImpl held by the shared CacheRuntimeContext, read at
 * call time, so the context's cache implementation must be set before any call. Insert first packs
 * its arguments into a new CacheEntry, while Remove passes fixed defaults.
 */
package Quavora.NCache.Caching;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.CacheSynchronization.CacheSyncDependency;
import Quavora.NCache.Caching.DataGrouping.GroupInfo;
import Quavora.NCache.Caching.EvictionPolicies.EvictionHint;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.Locking.LockAccessType;
import Quavora.NCache.Common.Logger.ILogger;

import com.quavora.ncache.runtime.exceptions.CacheException;

import java.util.HashMap;

/**
 * The cache facade: operations go to the context's store.
 */
public class Cache {

    private final CacheRuntimeContext _context;

    public Cache(CacheRuntimeContext context) {
        _context = context;
    }

    public final boolean getIsInProc() {
        return _context.getCacheImpl().getIsInProc();
    }

    public final ILogger getNCacheLog() {
        return _context.getNCacheLog();
    }

    /**
     * Builds an entry of the given value and metadata and inserts it into the store. providerName
     * (the write-thru provider) is not kept on the entry.
     */
    public final void Insert(Object key, Object value, ExpirationHint expiryHint, CacheSyncDependency syncDependency, EvictionHint evictionHint,
            String group, String subGroup, HashMap queryInfo, BitSet flag, Object lockId, long version, LockAccessType accessType,
            String providerName, String resyncProviderName, OperationContext operationContext) throws CacheException {
        // The entry gets the value and both hints; lockId, version and accessType go on the entry
        // and are also passed to the store's Insert.
        CacheEntry entry = new CacheEntry(value, expiryHint, evictionHint);
        // Without a group no GroupInfo is made, so a subGroup given alone is dropped.
        if (group != null) {
            entry.setGroupInfo(new GroupInfo(group, subGroup));
        }
        entry.setQueryInfo(queryInfo);
        // setFlag turns a null flag into an empty BitSet.
        entry.setFlag(flag);
        entry.setSyncDependency(syncDependency);
        entry.setVersion(version);
        entry.setLockId(lockId);
        entry.setLockAccessType(accessType);
        entry.setResyncProviderName(resyncProviderName);
        _context.getCacheImpl().Insert(key, entry, false, lockId, version, accessType, operationContext);
    }

    public final void Remove(Object key, OperationContext operationContext) throws CacheException {
        // Always removes with reason Removed, no lock id, version 0 and IGNORE_LOCK, whatever the
        // caller's context holds.
        _context.getCacheImpl().Remove(key, ItemRemoveReason.Removed, false, null, 0, LockAccessType.IGNORE_LOCK, operationContext);
    }
}
