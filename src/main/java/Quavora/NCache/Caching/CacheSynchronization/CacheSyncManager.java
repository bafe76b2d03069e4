/*
 * Keeps local cache entries in step with keys held in other caches. Each local key that depends on
 * a remote key is recorded, and notifications for that remote key are registered once per remote
 * key. Change or removal events then become a reload or a removal of every dependent local key.
 * Shared state sits in maps keyed by SyncItem (cache id plus remote key): the dependent local keys
 * and a DependencyStatus per remote key, plus one sync cache and one listener per cache id, mostly
 * guarded by the _dependenciesStatus monitor. Nodes that are not the database sync coordinator
 * only park dependencies until ActivateDependencies replays them, and a daemon thread sends keys
 * queued by addToTouch to every sync cache.
 */
package Quavora.NCache.Caching.CacheSynchronization;

import Quavora.NCache.Caching.AutoExpiration.DependencyHelper;
import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.EvictionPolicies.EvictionHint;
import Quavora.NCache.Caching.EvictionPolicies.PriorityEvictionHint;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Caching.Topologies.CacheAddResult;
import Quavora.NCache.Caching.Topologies.CacheInsResult;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.EncryptionUtil;
import Quavora.NCache.Common.IDisposable;
import Quavora.NCache.Common.Locking.LockAccessType;
import Quavora.NCache.Common.Logger.ILogger;

import com.quavora.ncache.runtime.CacheItemPriority;
import com.quavora.ncache.runtime.caching.datasource.ResyncOptions;
import com.quavora.ncache.runtime.dependencies.CacheDependency;
import com.quavora.ncache.runtime.events.ListenerType;
import com.quavora.ncache.runtime.util.NCDateTime;
import com.quavora.ncache.runtime.util.TimeSpan;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tangible.RefObject;

/** 

 The main class that manages all dependents for the current node.
*/
public class CacheSyncManager implements IDisposable, Runnable {

    /**
     * Identifies one remote key in one sync cache, optionally paired with the local key that
     * depends on it. Equality and hashing use only the cache id and the remote key, so every
     * SyncItem built for the same remote key finds the same map entry whatever its local key is;
     * that is what lets _dependenciesKeyMap collect many local keys under one entry.
     */
    public static class SyncItem {

        /**
         * Key of the watched item in the sync cache.
         */
        private Object _key;
        /**
         * Local key in this cache that depends on _key; null when built with the two-argument
         * constructor, as the listener events do.
         */
        private Object _thisKey;
        private String _cacheId;

        public SyncItem(Object key, String cacheid) {
            _key = key;
            _cacheId = cacheid;
        }

        /**
         * Used when registering, so the item also carries the local key that is later added to the
         * dependent list or replayed from the inactive map.
         */
        public SyncItem(Object thisKey, Object key, String cacheid) {
            _key = key;
            _cacheId = cacheid;
            _thisKey = thisKey;
        }

        public final Object getKey() {
            return _key;
        }

        public final void setKey(Object value) {
            _key = value;
        }

        public final Object getThisKey() {
            return _thisKey;
        }

        public final void setThisKey(Object value) {
            _thisKey = value;
        }

        public final String getCacheId() {
            return _cacheId;
        }

        /**
         * Lower-cases a non-null id; the constructors store the id as given.
         */
        public final void setCacheId(String value) {

            if (value != null) {
                _cacheId = value.toLowerCase();
            } else {
                _cacheId = value;
            }
        }

        @Override
        public boolean equals(Object obj) {
            // Matches on cache id and remote key string only; _thisKey plays no part.
            if (obj instanceof SyncItem) {
                SyncItem other = (SyncItem) obj;
                if (other._cacheId.equals(_cacheId)) {

                    String key = other._key instanceof String ? (String) other._key : null;
                    String key2 = _key instanceof String ? (String) _key : null;
                    return key.equals(key2);
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (_cacheId != null && _key != null) {
                // Hashes the concatenated id and key, so id "c1" with key "k" hashes as "c1k";
                // falls back to the identity hash when either is null.
                return (_cacheId + _key).hashCode();
            }
            return super.hashCode();
        }
    }

    /**
     * Helper class for listeners
     */
    private static class SyncEventListener implements ISyncCacheEventsListener {

        /**
         * Cache id this listener reports for; every event becomes a SyncItem with this id.
         */
        private String _cacheid;
        private CacheSyncManager _synchronizer;

        public SyncEventListener(String cacheId, CacheSyncManager synchronizer) {
            _cacheid = cacheId;
            _synchronizer = synchronizer;
        }

        @Override
        public boolean equals(Object obj) {
            // Two listeners are equal when they serve the same cache id.
            if (obj instanceof SyncEventListener) {
                if (_cacheid.equals(((SyncEventListener) obj)._cacheid)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final void SyncItemUpdated(String key) {
            if (_synchronizer != null) {
                // A pushed change marks the remote key HasChanged, which makes Synchronize reload
                // it into every dependent local key.
                _synchronizer.Synchronize(new SyncItem(key, _cacheid), DependencyStatus.HasChanged);
            }
        }

        @Override
        public final void SyncItemRemoved(String key) {
            if (_synchronizer != null) {
                // A remote removal marks the key Expired, so its dependent local keys are removed
                // and its notifications unregistered.
                _synchronizer.Synchronize(new SyncItem(key, _cacheid), DependencyStatus.Expired);
            }
        }

        @Override
        public void SyncItemUpdated(String[] keys) {
            // Batched events are not handled; only the single-key events drive synchronization.
            throw new UnsupportedOperationException();
        }

        @Override
        public void SyncItemRemoved(String[] keys) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void PollEventNotified() {
            // Raises the shared version counter under the poll lock and wakes every thread waiting
            // on that lock.
            synchronized (_synchronizer._pollLockObj) {
                _synchronizer._version++;
                _synchronizer._pollLockObj.notifyAll();
            }
        }

        @Override
        public final void CacheStopped(String cacheId) {
            if (_synchronizer != null) {
                // The remote cache stopped: false disposes and drops its sync cache, and true
                // removes the dependent local keys without unregistering notifications; this
                // listener's own id is used, not the argument.
                _synchronizer.RemoveDependentItems(_cacheid, false, true);
            }
        }

        @Override
        public final void CacheCleared() {
            if (_synchronizer != null) {
                // The remote cache was cleared: its sync cache is kept, while each watched key is
                // unregistered and its dependent local keys removed.
                _synchronizer.RemoveDependentItems(_cacheid, true, true);
            }
        }
    }

    /**
     * Monitor for the version counter raised by poll events.
     */
    private final Object _pollLockObj = new Object();
    /**
     * Sync cache per cache id; one instance is kept for each id and shared by all dependencies on
     * that id.
     */
    private HashMap _synCaches = new HashMap();
    /**
     * DependencyStatus per SyncItem; an item counts as tracked only while it has an entry here,
     * since SetItemStatus ignores unknown items.
     */
    private HashMap _dependenciesStatus = new HashMap();
    /**
     * Local keys depending on each SyncItem; AddDependency and RemoveDependency guard it with the
     * _dependenciesStatus monitor, not its own.
     */
    private HashMap _dependenciesKeyMap = new HashMap();
    /**
     * One SyncEventListener per cache id, reused for every key registered on that cache.
     */
    private HashMap _listeners = new HashMap();
    private Cache _cache;
    /**
     * Decrypted credentials handed to a sync cache when it is first initialized.
     */
    private String _userId, _password;
    /**
     * Counter raised on each poll event.
     */
    private long _version;
    private CacheRuntimeContext _context;

    /**
     * Initializes a new instance of the
     * CacheSyncManager class.
     *
     * @param cache Cache instance.
     * @param context CacheRuntime contex
     */
    public CacheSyncManager(Cache cache, CacheRuntimeContext context) {
        _cache = cache;
        _context = context;

        // The touch interval is read only for in-process caches; otherwise the field default of
        // 5000 ms stays.
        if (cache.getIsInProc()) {
            try {
                // The property is in seconds and is converted to milliseconds, so "3" gives 3000
                // ms; an unparsable value falls back to 5000 ms.
                String touchIntervalStr = System.getProperty("NCacheServer.TouchInterval");
                if (touchIntervalStr != null) {
                    _touchInterval = Integer.parseInt(touchIntervalStr);
                    _touchInterval *= 1000;
                }
            } catch (NumberFormatException e) {
                _touchInterval = 5000;
            }

            // A zero or negative result also falls back to 5000 ms, so the touch thread never
            // sleeps with a non-positive interval.
            if (_touchInterval < 1) {
                _touchInterval = 5000;
            }

        }

        // Field initializers run before this constructor body, so _touchInterval and
        // _keysToBeTouched already exist here. The thread is a daemon and loops until dispose
        // interrupts it.
        _touchThread = new Thread(this::touchThread);
        _touchThread.setDaemon(true);
        _touchThread.setName("ItemTouchThread");
        _touchThread.start();

    }

    /**
     * Dependencies recorded while this node is not the database sync coordinator, keyed by
     * SyncItem, waiting for ActivateDependencies.
     */
    private HashMap _inactiveDependencies = new HashMap();
    /**
     * Guards _keysToBeTouched between addToTouch callers and the touch thread.
     */
    private Object _touchLock = new Object();
    /**
     * Used as a set: only the keys matter, so a key queued many times within one interval is sent
     * once.
     */
    private HashMap<String, String> _keysToBeTouched = new HashMap<String, String>();
    private int _touchInterval = 5000;
    private Thread _touchThread;

    /**
     * Body of the touch thread: sleep one interval, then flush the queued keys.
     */
    private void touchThread() {

        try {
            while (true) {
                try {

                    Thread.sleep(_touchInterval);
                    touch();

                } catch (InterruptedException ex) {
                    // Interruption, as sent by dispose, ends the loop; any other exception is
                    // logged and the next round still runs.
                    break;
                } catch (Exception ex) {
                    _context.getNCacheLog().Error("CacheSyncManager.TouchThread", "Exception at Touch task: " + ex);
                }
            }
        } catch (ThreadDeath tde) { }
    }

    /**
     * The pending keys are drained under _touchLock, then the batch is sent to every sync cache.
     */
    private void touch() {

        // With no sync caches the queue is left as it is, so keys keep accumulating until a sync
        // cache is registered.
        if (_synCaches != null && !_synCaches.isEmpty()) {
            // The copy and the clear happen together under the lock, so keys added later wait for
            // the next round.
            List<String> touchableKeys = null;
            synchronized (_touchLock) {
                touchableKeys = new ArrayList<String>(_keysToBeTouched.keySet());
                _keysToBeTouched.clear();
            }
            // An empty queue means no call to any sync cache this round.
            if (touchableKeys.isEmpty()) {
                return;
            }
            // The sync caches are copied under the lock that guards their registration.
            Object[] caches;
            synchronized (_dependenciesStatus) {
                caches = _synCaches.values().toArray();
            }

            // A failure on one sync cache is logged and does not stop the batch going to the rest;
            // the keys are not queued again.
            for (Object obj : caches) {
                ISyncCache cache = (ISyncCache) obj;

                if (cache != null) {
                    try {
                        cache.PerformTouch((ArrayList) touchableKeys);
                    } catch (Exception ex) {
                        _context.getNCacheLog().Error("CacheSyncManager.Touch", "Exception: " + ex);
                    }
                }
            }
        }
    }

    /**
     * Add a keys to touch
     *
     * @param key Key to touch.
     */
    public void addToTouch(String key) {
        synchronized (_touchLock) {
            // Duplicate keys collapse into one map entry.
            _keysToBeTouched.put(key, null);
        }
    }

    @Override
    public void run() {
        // Runnable entry point, so parked dependencies can be activated on a thread of their own.
        ActivateDependencies();
    }

    /**
     * returns NCacheLog instance
     *
     * @return
     */
    private ILogger getNCacheLog() {
        return _cache.getNCacheLog();
    }

    public final HashMap getInactiveDependencies() {
        // Returns the live map, not a copy.
        return _inactiveDependencies;
    }

    /**
     * Set security credentials for cache syncrhonization dependency.
     *
     * @param userId New UserId.
     * @param password New Password.
     */
    public void SetSecurityCredentials(byte[] userId, byte[] password) {
        // Stored decrypted and used only when a cache id gets its first sync cache, so sync caches
        // already registered keep the credentials they started with.
        _userId = EncryptionUtil.Decrypt(userId);
        _password = EncryptionUtil.Decrypt(password);
    }

    /**
     * Register dependencies on cache-provider.
     *
     * @param keys The standard array of cache keys.
     * @param entries The cache entries.
     */
    public final void AddDependency(Object[] keys, CacheEntry[] entries) {
        // Entries pair with keys by index, so both arrays must be the same length; entries without
        // a sync dependency are skipped.
        for (int i = 0; i < keys.length; i++) {
            if (entries[i].getSyncDependency() != null) {
                AddDependency(keys[i], entries[i].getSyncDependency());
            }
        }
    }

    /**
     * Call during clear
     */
    public final void Clear() {

        try {

            // Each sync cache is disposed through RemoveDependentItems with both flags false,
            // which neither unregisters keys nor removes local entries.
            if (_synCaches != null) {
                Object[] caches = _synCaches.values().toArray();
                for (Object syncCacheObject : caches) {
                    ISyncCache syncCache = (ISyncCache)syncCacheObject;
                    // Disposes the sync cache, which ends its registrations.
                    RemoveDependentItems(syncCache.getCacheId(), false, false);

                }
            }

            // Every map is then emptied, each under its own monitor.
            synchronized (_synCaches) {
                _synCaches.clear();
            }
            synchronized (_dependenciesStatus) {
                _dependenciesStatus.clear();
            }
            synchronized (_listeners) {
                _listeners.clear();
            }
            synchronized (_dependenciesKeyMap) {
                _dependenciesKeyMap.clear();
            }
        } catch (Exception e) {
            // A failure is logged; if it comes while disposing, the maps are not cleared.
            _cache.getNCacheLog().Error("CacheSyncManager.Clear():", e.toString());
        }
    }

    /**
     * Unregister dependencies from cache-provider in case of an exception.
     *
     * @param keys The standard array of cache keys.
     * @param entries The cache entries.
     * @param failedKeys Keys that could not be processed.
     */
    public final void RemoveDependency(Object[] keys, CacheEntry[] entries, Map failedKeys) {
        // Only failed keys are undone: a key needs a sync dependency and a non-success result in
        // failedKeys. For example a CacheInsResult of SuccessOverwrite counts as success and keeps
        // the registration, while any other insert result removes it.
        for (int i = 0; i < keys.length; i++) {
            if (entries[i].getSyncDependency() != null && failedKeys.containsKey(keys[i])) {
                if (failedKeys.get(keys[i]) instanceof CacheAddResult) {
                    if (((CacheAddResult) failedKeys.get(keys[i]) != CacheAddResult.Success)) {
                        RemoveDependency(keys[i], entries[i].getSyncDependency());
                    }
                } else if (failedKeys.get(keys[i]) instanceof CacheInsResult) {
                    if (((CacheInsResult) failedKeys.get(keys[i]) != CacheInsResult.Success
                            && (CacheInsResult) failedKeys.get(keys[i]) != CacheInsResult.SuccessOverwrite)) {
                        RemoveDependency(keys[i], entries[i].getSyncDependency());
                    }
                }
            }
        }
    }

    /**
     * Register dependency on cache-provider.
     *
     * @param key Key whose dependency is being registered.
     * @param dependency Cache dependency being registered.
     */
    public final void AddDependency(Object key, CacheSyncDependency dependency) {
        // Only the database sync coordinator registers with sync caches; other nodes park the
        // dependency in _inactiveDependencies.
        if (_context.getIsDbSyncCoordinator()) {
            ISyncCache syncCache = dependency.getSyncCache();
            SyncEventListener listener = null;
            // A dependency without a cache id registers nothing.
            if (dependency != null && dependency.getCacheId() != null && !dependency.getCacheId().isEmpty()) {
                synchronized (_dependenciesStatus) {
                    // The key map, status map, sync cache map and listener map all change under
                    // this one monitor.
                    SyncItem syncItem = new SyncItem(key, dependency.getKey(), dependency.getCacheId());
                    ArrayList dependentKeys = null;

                    // Adds this local key to the list for the remote key without duplicates; local
                    // keys a and b on remote key x end as [a, b] under one entry.
                    if (!_dependenciesKeyMap.containsKey(syncItem)) {
                        dependentKeys = new ArrayList();
                        dependentKeys.add(syncItem.getThisKey());
                        _dependenciesKeyMap.put(syncItem, dependentKeys);
                    } else {
                        dependentKeys = (ArrayList) _dependenciesKeyMap.get(syncItem);
                        if (!dependentKeys.contains(syncItem.getThisKey())) {
                            dependentKeys.add(syncItem.getThisKey());
                        }
                    }

                    // A new remote key starts Unchanged; an existing status is kept.
                    if (!_dependenciesStatus.containsKey(syncItem)) {
                        _dependenciesStatus.put(syncItem, DependencyStatus.Unchanged);
                    }

                    // One sync cache and one listener are shared per cache id. On first use the
                    // cache is initialized with the stored credentials. If initialization throws,
                    // the cache is not kept and this key's registration is undone.
                    if (_synCaches.containsKey(dependency.getCacheId())) {
                        listener = (SyncEventListener) _listeners.get(dependency.getCacheId());
                        syncCache = (ISyncCache) _synCaches.get(dependency.getCacheId());
                    } else {
                        try {
                            syncCache.Initialize(_userId, _password);
                        } catch (Exception ie) {
                            getNCacheLog().Error("CacheSyncManager.AddDependency():", ie.toString());
                            // Undoes the entries just added for this key; the sync cache is not
                            // stored, so the next dependency on this id tries initialization
                            // again.
                            RemoveDependency(key, dependency);
                            return;
                        }
                        _synCaches.put(dependency.getCacheId(), syncCache);

                        if (_listeners.containsKey(dependency.getCacheId())) {
                            listener = (SyncEventListener) _listeners.get(dependency.getCacheId());
                        } else {
                            listener = new SyncEventListener(dependency.getCacheId(), this);
                            _listeners.put(dependency.getCacheId(), listener);
                        }
                    }

                    // register for notifications only once per dependency key
                    if (dependentKeys != null && dependentKeys.size() < 2) {
                        // With keys a then b on remote key x, a sees a one-entry list and
                        // registers; b sees two entries and relies on the existing registration. A
                        // failed registration removes this key's entries again.
                        try {
                            syncCache.RegisterSyncKeyNotifications((String) syncItem.getKey(), listener, ListenerType.PushBasedNotification);
                        } catch (Exception e) {
                            getNCacheLog().Error("CacheSyncManager.AddDependency():", e.toString());
                            RemoveDependency(key, dependency);
                        }
                    }

                }
            }
        } else {
            // Because SyncItem equality ignores the local key, a second local key on the same
            // remote key and cache id finds the entry already present and is not stored.
            SyncItem syncItem = new SyncItem(key, dependency.getKey(), dependency.getCacheId());
            if (!_inactiveDependencies.containsKey(syncItem)) {
                _inactiveDependencies.put(syncItem, dependency);
            }
        }
    }

    /**
     * Returns the shared instance registered for the dependency's cache id, or the dependency's
     * own sync cache when none is registered yet.
     */
    public ISyncCache GetSyncCacheInstance(CacheSyncDependency dependency) {
        if (_synCaches.containsKey(dependency.getCacheId())) {
            return (ISyncCache) _synCaches.get(dependency.getCacheId());
        }
        return dependency.getSyncCache();
    }

    /**
     * Unregister dependency from cache-provider.
     *
     * @param key Key whose dependency is being unregistered.
     * @param dependency Cache dependency being unregistered.
     */
    public final void RemoveDependency(Object key, CacheSyncDependency dependency) {
        if (_context.getIsDbSyncCoordinator()) {
            // A null dependency is ignored on the coordinator.
            if (dependency == null) {
                return;
            }

            try {
                SyncItem item = new SyncItem(key, dependency.getKey(), dependency.getCacheId());

                synchronized (_dependenciesStatus) {
                    if (_dependenciesKeyMap.containsKey(item)) {
                        ArrayList dependentKeys = (ArrayList) _dependenciesKeyMap.get(item);

                        if (dependentKeys != null) {
                            // Removes only this local key; while other local keys still depend on
                            // the remote key the registration stays, so removing a from [a, b]
                            // leaves [b] and returns.
                            dependentKeys.remove(key);
                            if (dependentKeys.size() > 0) {
                                return;
                            }
                        }

                        _dependenciesKeyMap.remove(item);
                    }

                    // An untracked remote key stops here, so notifications are unregistered only
                    // when the last dependent goes away.
                    if (!_dependenciesStatus.containsKey(item)) {
                        return;
                    }

                    _dependenciesStatus.remove(item);
                }

                // Unregistering runs outside the lock; the sync cache and listener stay mapped to
                // the cache id even with no keys left.
                ISyncCache syncCache = (ISyncCache) _synCaches.get(item.getCacheId());
                ISyncCacheEventsListener listener = (ISyncCacheEventsListener) _listeners.get(item.getCacheId());
                if (syncCache != null && listener != null) {
                    syncCache.UnRegisterSyncKeyNotifications((String) item.getKey(), listener);
                }
            } catch (Exception e) {
                getNCacheLog().Error("CacheSyncManager.RemoveDependency():", e.toString());
            }
        } else {
            // Non-coordinator nodes only drop the parked entry.
            _inactiveDependencies.remove(new SyncItem(key, dependency.getKey(), dependency.getCacheId()));
        }
    }

    /**
     * Retrieve item from corresponding cache dependency provider.
     *
     * @param syncItem Key and name of the cache dependency.
     * @return Item value, if successfully retrieved.
     */
    private Object GetItemFromSyncCache(SyncItem syncItem, RefObject<Long> version, RefObject<BitSet> flag, RefObject<Date> absoluteExpiration,
            RefObject<TimeSpan> slidingExpiration, RefObject<String> group, RefObject<HashMap> queryInfo, RefObject<CacheDependency> cacheDependency,
            RefObject<ResyncOptions> resyncOptions, RefObject<CacheItemPriority> priority) {
        // Returns null when the item is null, its cache id has no sync cache, or the fetch throws
        // (logged); the other values come back through the RefObject holders.
        if (syncItem != null) {
            ISyncCache cache = (ISyncCache) _synCaches.get(syncItem.getCacheId());
            if (cache != null) {
                try {
                    return cache.Get((String) syncItem.getKey(), version, flag, absoluteExpiration, slidingExpiration, group, queryInfo, cacheDependency, resyncOptions, priority);
                } catch (Exception e) {
                    getNCacheLog().Error("CacheSyncManager.GetItemFromSyncCache():", e.toString());
                }
            }
        }
        return null;
    }

    public final DependencyStatus GetDependencyStatus(SyncItem syncItem) {
        // An item with no status entry counts as Expired.
        DependencyStatus status = DependencyStatus.Expired;
        if (_dependenciesStatus.containsKey(syncItem)) {
            status = (DependencyStatus) _dependenciesStatus.get(syncItem);
        }
        return status;
    }

    public final void Synchronize(SyncItem syncItem, DependencyStatus status) {
        // Events for untracked items are dropped, since SetItemStatus returns false for them.
        if (SetItemStatus(syncItem, status)) {
            switch (status) {
                case Expired: {
                    RemoveSyncItem(syncItem, true); // UnRegisterCallbacks = true
                    break;
                }

                case HasChanged: {
                    //refresh from the sync cache
                    if (_cache != null) {
                        long version = 0;
                        BitSet flag = new BitSet();
                        boolean needsResync = false;
                        String resyncProviderName = null;
                        String group = null;
                        HashMap queryInfo = null;

                        CacheDependency cacheDependency = null;
                        ResyncOptions resyncOptions = null;
                        CacheItemPriority priority = CacheItemPriority.Normal;
                        ISyncCache syncCache = (ISyncCache) _synCaches.get(syncItem.getCacheId());
                        Date absoluteExpiration = null;
                        TimeSpan slidingExpiration = null;

                        // Each out value from the sync cache comes back through a RefObject holder
                        // and is copied out only when an item is returned.
                        RefObject<Long> versionRef = new RefObject<Long>(version);
                        RefObject<BitSet> flagRef = new RefObject<BitSet>(flag);
                        RefObject<ResyncOptions> resyncOptionsRef = new RefObject<ResyncOptions>(resyncOptions);
                        RefObject<String> groupRef = new RefObject<String>(group);
                        RefObject<HashMap> queryInfoRef = new RefObject<HashMap>(queryInfo);
                        RefObject<CacheDependency> cacheDependencyRef = new RefObject<CacheDependency>(cacheDependency);
                        RefObject<CacheItemPriority> priorityRef = new RefObject<CacheItemPriority>(priority);
                        RefObject<Date> absoluteExpirationRef = new RefObject<Date>(absoluteExpiration);
                        RefObject<TimeSpan> slidingExpirationRef = new RefObject<TimeSpan>(slidingExpiration);

                        Object updateItem = GetItemFromSyncCache(syncItem, versionRef, flagRef, absoluteExpirationRef, slidingExpirationRef, groupRef, queryInfoRef, cacheDependencyRef, resyncOptionsRef, priorityRef);

                        // A null item leaves the status at HasChanged and the local entries as
                        // they were.
                        if (updateItem != null) {
                            version = versionRef.argvalue;
                            flag = flagRef.argvalue;
                            resyncOptions = resyncOptionsRef.argvalue;
                            group = groupRef.argvalue;
                            queryInfo = queryInfoRef.argvalue;
                            cacheDependency = cacheDependencyRef.argvalue;
                            priority = priorityRef.argvalue;
                            // The maximum date means no absolute expiration and a zero span means
                            // no sliding expiration, so those values stay null when the hint is
                            // built.
                            if (!absoluteExpirationRef.argvalue.equals(NCDateTime.MaxValue)) {
                                absoluteExpiration = absoluteExpirationRef.argvalue;
                            }
                            if (!slidingExpirationRef.argvalue.equals(TimeSpan.Zero)) {
                                slidingExpiration = slidingExpirationRef.argvalue;
                            }

                            if (resyncOptions != null) {
                                needsResync = resyncOptions.getResyncOnExpiration();
                                resyncProviderName = resyncOptions.getProviderName();
                            }

                            // The fetched priority becomes the eviction hint for every reinserted
                            // key.
                            EvictionHint evictionHint = new PriorityEvictionHint(priority);

                            // Combines the fetched dependency and both expirations into one hint,
                            // checked for null below.
                            ExpirationHint expirationHint = DependencyHelper.GetExpirationHint(cacheDependency, absoluteExpiration, slidingExpiration);

                            if (expirationHint != null) {
                                if (needsResync) {
                                    // mark the hint for resync on expiration
                                    expirationHint.SetBit(2);
                                }
                            }

                            // A new sync dependency on the same remote key goes with each
                            // reinserted entry, so the local entries stay linked to the remote key
                            // after the update.
                            CacheSyncDependency syncDependency = new CacheSyncDependency(syncItem.getCacheId(), (String) syncItem.getKey(), syncCache, null, null);
                            ArrayList dependentKeys = (ArrayList) _dependenciesKeyMap.get(syncItem);
                            try {
                                if (dependentKeys != null) {
                                    for (Object key : dependentKeys) {
                                        // Each insert carries a context flagged
                                        // IsClientCacheOnlyOperation and uses PRESERVE_VERSION
                                        // with the fetched version.
                                        OperationContext operationContext = new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation);
                                        operationContext.Add(OperationContextFieldName.IsClientCacheOnlyOperation, true);

                                        _cache.Insert(key, updateItem, expirationHint, syncDependency, evictionHint, group, null, queryInfo, flag, null, version, LockAccessType.PRESERVE_VERSION, null, resyncProviderName, operationContext);
                                    }
                                }
                                // Once every dependent is updated the item returns to Unchanged; a
                                // failing insert instead removes the remote key, its registration
                                // and every dependent local key.
                                SetItemStatus(syncItem, DependencyStatus.Unchanged);
                            } catch (Exception exception) {
                                RemoveSyncItem(syncItem, true);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Invoke on Cache Stopped or cleared methods.
     *
     * @param cacheId Id of the cache
     * @param unregisterCallbacks whether to unregister callbacks or not.
     * @param removeFromCache if remove the keys from current cache.
     */
    public final void RemoveDependentItems(String cacheId, boolean unregisterCallbacks, boolean removeFromCache) {
        // Callers use three flag pairs: cache stopped (false, true) disposes the sync cache and
        // removes local entries; cache cleared (true, true) keeps it but unregisters and removes;
        // Clear and dispose (false, false) only dispose.
        Object[] keys = null;
        synchronized (_dependenciesStatus) {
            if (!unregisterCallbacks) {
                // The sync cache is looked up and removed with the id lower-cased.
                ISyncCache syncCache = (ISyncCache) _synCaches.get(cacheId.toLowerCase());
                if (syncCache != null) {
                    syncCache.Dispose();
                    _synCaches.remove(cacheId.toLowerCase());
                }
            }
            if (removeFromCache && _dependenciesStatus.size() > 0) {
                // Items are copied under the lock and removed after it is released, so the cache
                // removals run outside it.
                keys = _dependenciesStatus.keySet().toArray();
            }
        }

        if (keys != null) {
            for (Object item : keys) {
                SyncItem syncItem = (SyncItem) item;
                // Only items of this cache id are removed; the argument is lower-cased and
                // compared with the item's id as stored.
                if (cacheId.toLowerCase().equals(syncItem.getCacheId())) {
                    RemoveSyncItem(syncItem, unregisterCallbacks);
                }
            }
        }
    }

    /**
     * Removes the sync item and its dependent keys from the cache.
     *
     * @param item SyncItem instance.
     * @param unregisterCallbacks whether to unregister callbacks or not.
     */
    private void RemoveSyncItem(SyncItem item, boolean unregisterCallbacks) {
        // Does nothing without a local cache.
        if (_cache != null) {
            try {
                ArrayList dependentKeys = null;
                synchronized (_dependenciesStatus) {
                    // Status and key list are taken out together under the lock, so a concurrent
                    // event for the same item finds no status and is dropped.
                    _dependenciesStatus.remove(item);
                    if (_dependenciesKeyMap.containsKey(item)) {
                        dependentKeys = (ArrayList) _dependenciesKeyMap.get(item);
                    }
                    _dependenciesKeyMap.remove(item);
                }

                ISyncCache syncCache = (ISyncCache) _synCaches.get(item.getCacheId());
                ISyncCacheEventsListener listener = (ISyncCacheEventsListener) _listeners.get(item.getCacheId());
                // Unregistering is skipped when the caller asks, as after the remote cache
                // stopped.
                if (syncCache != null && listener != null && unregisterCallbacks) {
                    syncCache.UnRegisterSyncKeyNotifications((String) item.getKey(), listener);
                }

                if (dependentKeys != null) {
                    for (Object key : dependentKeys) {
                        OperationContext context = new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation);
                        context.Add(OperationContextFieldName.IsClientCacheOnlyOperation, true);
                        // Each dependent local key is removed with a client-cache-only context; a
                        // failure is logged and stops removal of the remaining keys.
                        _cache.Remove(key, context);
                    }
                }
            } catch (Exception e) {
                getNCacheLog().Error("CacheSyncManager.RemoveSyncItem():", e.toString());
            }
        }
    }

    /**
     * Updates the status in the local status admim for a cache item.
     *
     * @param syncItem SyncItem instance.
     * @param status Dependency status of cache item.
     * @return true if cache item was found in the status admim.
     */
    private boolean SetItemStatus(SyncItem syncItem, DependencyStatus status) {
        boolean statusSet = false;
        synchronized (_dependenciesStatus) {
            // Only tracked items get a new status; the return value also tells callers whether the
            // item is tracked.
            if (_dependenciesStatus.containsKey(syncItem)) {
                _dependenciesStatus.put(syncItem, status);
                statusSet = true;
            }
        }
        return statusSet;
    }

    @Override
    public final void dispose() {
        // Ends the touch thread's loop.
        _touchThread.interrupt();

        if (_synCaches != null) {
            Object[] caches = _synCaches.values().toArray();
            for (Object syncCacheObj : caches) {
                ISyncCache syncCache = (ISyncCache) syncCacheObj;
                // Sync caches without an id are not disposed here; the maps are cleared in either
                // case.
                if (syncCache.getCacheId() != null) {
                    RemoveDependentItems(syncCache.getCacheId(), false, false);
                }
            }

            _synCaches.clear();
            _dependenciesKeyMap.clear();
            _dependenciesStatus.clear();
        }
    }

    /**
     * Registers all inactive dependencies on cache-provider.
     */
    public final void ActivateDependencies() {
        try {
            // Each parked dependency is replayed through AddDependency with its local key; on the
            // coordinator this registers it with its sync cache. The map is cleared only after
            // every replay finishes, so an exception is logged and leaves it filled.
            synchronized (_inactiveDependencies) {
                Iterator iterator = _inactiveDependencies.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry pair = (Map.Entry) iterator.next();
                    SyncItem item = (SyncItem) pair.getKey();
                    CacheSyncDependency dependency = (CacheSyncDependency) pair.getValue();
                    AddDependency(item.getThisKey(), dependency);
                }
                _inactiveDependencies.clear();
            }
        } catch (Exception e) {
            getNCacheLog().Error("CacheSyncManager.ActivateDependencies()", e.toString());
        }
    }
}
