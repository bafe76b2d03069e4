/*
 * Keeps cache entries in memory in one map and serves every public Add, Insert, Remove and Get
 * from it, with write-behind operations run on a background thread. Single-key adds and plain gets
 * rely on the map's own locking, while insert and remove hold the map's monitor across their
 * read-then-write, so a version check and the change it guards happen as one step. Batch forms
 * loop over the single-key helpers and report per-key outcomes in a raw HashMap, so a batch is not
 * atomic: an exception part way leaves the earlier keys applied.
 */
package Quavora.NCache.Caching.Topologies.Local;

import Quavora.NCache.Caching.AutoExpiration.LockExpiration;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.DataGrouping.GroupInfo;
import Quavora.NCache.Caching.DatasourceProviders.DSWriteBehindOperation;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.Topologies.CacheAddResult;
import Quavora.NCache.Caching.Topologies.CacheInsResult;
import Quavora.NCache.Caching.Topologies.CacheInsResultWithEntry;
import Quavora.NCache.Common.Locking.LockAccessType;

import com.quavora.ncache.runtime.exceptions.CacheException;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import tangible.RefObject;

/**
 * The local store: one synchronized map of key to CacheEntry. The overloads with a taskId,
 * isUserOperation or notify all reach the same private operations, so a subclass that overrides
 * one of them is not called back from here.
 */
public class LocalCacheImpl {

    /**
     * Only stored and returned by the accessors; no store operation in this class reads it.
     */
    protected CacheRuntimeContext _context;
    /**
     * Starts true and changes only through setIsInProc; nothing else in this class reads it.
     */
    private boolean _isInProc = true;
    /**
     * Collections.synchronizedMap locks on the wrapper itself, which is why InsertEntry and
     * RemoveEntry can synchronize on _store to make a get followed by a put or remove one atomic
     * step against every other call on the map.
     */
    private final Map<Object, CacheEntry> _store = Collections.synchronizedMap(new HashMap<>());

    public LocalCacheImpl() {
    }

    public CacheRuntimeContext getContext() {
        return _context;
    }

    public void setContext(CacheRuntimeContext value) {
        _context = value;
    }

    public boolean getIsInProc() {
        return _isInProc;
    }

    public void setIsInProc(boolean value) {
        _isInProc = value;
    }

    /**
     * Writes the operation through its provider off the caller's thread.
     */
    public void EnqueueDSOperation(DSWriteBehindOperation operation) {
        // runAsync runs the operation on the common ForkJoinPool and the returned future is
        // dropped, so the caller neither waits for the write nor sees an exception it throws, and
        // two enqueued operations may finish in either order.
        CompletableFuture.runAsync(operation);
    }

    /**
     * notify and operationContext are ignored; an entry already under the key is left untouched
     * and KeyExists comes back.
     */
    public CacheAddResult Add(Object key, CacheEntry cacheEntry, boolean notify, OperationContext operationContext) throws CacheException {
        return AddEntry(key, cacheEntry);
    }

    public CacheAddResult Add(Object key, CacheEntry cacheEntry, boolean notify, boolean isUserOperation, OperationContext operationContext) throws CacheException {
        return AddEntry(key, cacheEntry);
    }

    public CacheAddResult Add(Object key, CacheEntry cacheEntry, boolean notify, String taskId, OperationContext operationContext) throws CacheException {
        return AddEntry(key, cacheEntry);
    }

    /**
     * Maps every key in keys to its CacheAddResult; see AddEntries for the length and duplicate
     * rules.
     */
    public HashMap Add(Object[] keys, CacheEntry[] cacheEntries, boolean notify, OperationContext operationContext) throws CacheException {
        return AddEntries(keys, cacheEntries);
    }

    public HashMap Add(Object[] keys, CacheEntry[] cacheEntries, boolean notify, String taskId, OperationContext operationContext) throws CacheException {
        return AddEntries(keys, cacheEntries);
    }

    /**
     * lockId, notify and operationContext are ignored; only version and accessType reach
     * InsertEntry, which writes the chosen version into cacheEntry itself.
     */
    public CacheInsResultWithEntry Insert(Object key, CacheEntry cacheEntry, boolean notify, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        return InsertEntry(key, cacheEntry, version, accessType);
    }

    public CacheInsResultWithEntry Insert(Object key, CacheEntry cacheEntry, boolean notify, boolean isUserOperation, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        return InsertEntry(key, cacheEntry, version, accessType);
    }

    public CacheInsResultWithEntry Insert(Object key, CacheEntry cacheEntry, boolean notify, String taskId, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        return InsertEntry(key, cacheEntry, version, accessType);
    }

    public HashMap Insert(Object[] keys, CacheEntry[] cacheEntries, boolean notify, OperationContext operationContext) throws CacheException {
        return InsertEntries(keys, cacheEntries);
    }

    public HashMap Insert(Object[] keys, CacheEntry[] cacheEntries, boolean notify, String taskId, OperationContext operationContext) throws CacheException {
        return InsertEntries(keys, cacheEntries);
    }

    /**
     * The removal reason, lockId, notify and operationContext are ignored and no group is tested;
     * null comes back when nothing was removed.
     */
    public CacheEntry Remove(Object key, ItemRemoveReason ir, boolean notify, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        return RemoveEntry(key, null, version, accessType);
    }

    public CacheEntry Remove(Object key, ItemRemoveReason removalReason, boolean notify, boolean isUserOperation, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        return RemoveEntry(key, null, version, accessType);
    }

    public CacheEntry Remove(Object key, ItemRemoveReason removalReason, boolean notify, String taskId, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        return RemoveEntry(key, null, version, accessType);
    }

    /**
     * Like the other single-key removes, but the entry goes only when its GroupInfo names group.
     */
    public CacheEntry Remove(Object key, String group, ItemRemoveReason removalReason, boolean notify, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        return RemoveEntry(key, group, version, accessType);
    }

    /**
     * No version is compared in batch removes, and the map holds only the keys actually removed.
     */
    public HashMap Remove(Object[] keys, ItemRemoveReason ir, boolean notify, OperationContext operationContext) throws CacheException {
        return RemoveEntries(keys, null);
    }

    public HashMap Remove(Object[] keys, ItemRemoveReason removalReason, boolean notify, boolean isUserOperation, OperationContext operationContext) throws CacheException {
        return RemoveEntries(keys, null);
    }

    public HashMap Remove(Object[] keys, ItemRemoveReason removalReason, boolean notify, String taskId, OperationContext operationContext) throws CacheException {
        return RemoveEntries(keys, null);
    }

    public HashMap Remove(Object[] keys, String group, ItemRemoveReason removalReason, boolean notify, OperationContext operationContext) throws CacheException {
        return RemoveEntries(keys, group);
    }

    /**
     * Plain lookup with no group, version or lock test; null for a missing key.
     */
    public CacheEntry Get(Object key, OperationContext operationContext) throws CacheException {
        return _store.get(key);
    }

    public CacheEntry Get(Object key, boolean isUserOperation, OperationContext operationContext) throws CacheException {
        return _store.get(key);
    }

    /**
     * The lock refs and lockExpiration are never touched; version is read only when accessType is
     * MATCH_VERSION, and then it must not be null.
     */
    public CacheEntry Get(Object key, RefObject<Long> version, RefObject<Object> lockId, RefObject<Date> lockDate, LockExpiration lockExpiration, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        return GetEntry(key, null, null, version, accessType);
    }

    public CacheEntry Get(Object key, boolean isUserOperation, RefObject<Long> version, RefObject<Object> lockId, RefObject<Date> lockDate, LockExpiration lockExpiration, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        return GetEntry(key, null, null, version, accessType);
    }

    /**
     * A null group skips the group test; otherwise the entry must be in group, and in subGroup too
     * when that is not null.
     */
    public CacheEntry GetGroup(Object key, String group, String subGroup, RefObject<Long> version, RefObject<Object> lockId, RefObject<Date> lockDate, LockExpiration lockExpiration, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        return GetEntry(key, group, subGroup, version, accessType);
    }

    /**
     * Maps each found key to its entry.
     */
    public HashMap Get(Object[] keys, OperationContext operationContext) throws CacheException {
        // Missing keys are left out rather than mapped to null, so an empty array or no hits gives
        // an empty map.
        HashMap found = new HashMap();
        for (Object key : keys) {
            CacheEntry entry = _store.get(key);
            if (entry != null) {
                found.put(key, entry);
            }
        }
        return found;
    }

    private CacheAddResult AddEntry(Object key, CacheEntry cacheEntry) {
        // putIfAbsent is one call on the synchronized map, so two concurrent adds of one key give
        // exactly one Success.
        return _store.putIfAbsent(key, cacheEntry) == null ? CacheAddResult.Success : CacheAddResult.KeyExists;
    }

    private HashMap AddEntries(Object[] keys, CacheEntry[] cacheEntries) {
        HashMap results = new HashMap();
        // keys and cacheEntries pair by index, so cacheEntries must be at least as long as keys or
        // the loop throws after earlier pairs were added. A repeated key is added once, and its
        // result ends as KeyExists from the second try.
        for (int i = 0; i < keys.length; i++) {
            results.put(keys[i], AddEntry(keys[i], cacheEntries[i]));
        }
        return results;
    }

    /**
     * Each entry keeps the version it carries.
     */
    private HashMap InsertEntries(Object[] keys, CacheEntry[] cacheEntries) {
        HashMap results = new HashMap();
        for (int i = 0; i < keys.length; i++) {
            // Passing the entry's own version with PRESERVE_VERSION means an entry carrying
            // version 3 is stored at 3, not at old + 1.
            results.put(keys[i], InsertEntry(keys[i], cacheEntries[i], cacheEntries[i].getVersion(), LockAccessType.PRESERVE_VERSION));
        }
        return results;
    }

    /**
     * PRESERVE_VERSION stores the entry with the given version; any other access type gives the
     * old version + 1, or 1 for a new key.
     */
    private CacheInsResultWithEntry InsertEntry(Object key, CacheEntry cacheEntry, long version, LockAccessType accessType) {
        CacheInsResultWithEntry result = new CacheInsResultWithEntry();
        // The lock spans reading old and the put, so two concurrent non-preserving inserts on a
        // key at version 4 end at 5 and 6 rather than both at 5.
        synchronized (_store) {
            CacheEntry old = _store.get(key);
            if (accessType == LockAccessType.PRESERVE_VERSION) {
                // Example: stored version 9 and PRESERVE_VERSION with version 2 stores the new
                // entry at 2; the stored version is not compared.
                cacheEntry.setVersion(version);
            } else {
                cacheEntry.setVersion(old == null ? 1 : old.getVersion() + 1);
            }
            _store.put(key, cacheEntry);
            // old is null for a new key, so the result carries an entry exactly when it is
            // SuccessOverwrite.
            result.setEntry(old);
            result.setResult(old == null ? CacheInsResult.Success : CacheInsResult.SuccessOverwrite);
        }
        return result;
    }

    /**
     * MATCH_VERSION removes the entry only when its version is the given one; a group removes it
     * only when the entry is in that group.
     */
    private CacheEntry RemoveEntry(Object key, String group, long version, LockAccessType accessType) {
        // Testing and removing under one lock keeps an insert from changing the version between
        // the check and the remove.
        synchronized (_store) {
            CacheEntry entry = _store.get(key);
            // Example: stored version 3, MATCH_VERSION with version 2 returns null and keeps the
            // entry, while version 3 removes it; other access types skip the version test.
            if (entry == null || (group != null && !InGroup(entry, group, null))
                    || (accessType == LockAccessType.MATCH_VERSION && entry.getVersion() != version)) {
                return null;
            }
            return _store.remove(key);
        }
    }

    private HashMap RemoveEntries(Object[] keys, String group) {
        HashMap removed = new HashMap();
        for (Object key : keys) {
            // With IGNORE_LOCK the 0 version is never read. A key repeated in keys is recorded
            // once, from its first removal, since the second finds nothing.
            CacheEntry entry = RemoveEntry(key, group, 0, LockAccessType.IGNORE_LOCK);
            if (entry != null) {
                removed.put(key, entry);
            }
        }
        return removed;
    }

    /**
     * MATCH_VERSION returns the entry only when its version is version.argvalue; the refs are
     * left as they are. A group returns it only when the entry is in that group (and sub group,
     * when one is given).
     */
    private CacheEntry GetEntry(Object key, String group, String subGroup, RefObject<Long> version, LockAccessType accessType) {
        // Not synchronized: one get on the synchronized map, after which the tests read only the
        // returned entry.
        CacheEntry entry = _store.get(key);
        // The version test boxes the stored long and uses equals, so stored 5 matches argvalue 5L,
        // while a null argvalue never matches and gives null.
        if (entry == null || (group != null && !InGroup(entry, group, subGroup))
                || (accessType == LockAccessType.MATCH_VERSION && !Long.valueOf(entry.getVersion()).equals(version.argvalue))) {
            return null;
        }
        return entry;
    }

    private static boolean InGroup(CacheEntry entry, String group, String subGroup) {
        GroupInfo info = entry.getGroupInfo();
        // An entry without GroupInfo is in no group, and a null subGroup matches any sub group;
        // group must be non-null, which both callers test first.
        return info != null && group.equals(info.getGroup()) && (subGroup == null || subGroup.equals(info.getSubGroup()));
    }
}
