/*
 * Stand-in for the remote cache (another cluster) that cache sync dependencies point at, which
 * this machine does not have. Items live in memory; its own put, remove, clear and stop notify the
 * registered listeners as the remote cluster would.
 */
package Quavora.NCache.Stubs;

import Quavora.NCache.Caching.CacheSynchronization.ISyncCache;
import Quavora.NCache.Caching.CacheSynchronization.ISyncCacheEventsListener;
import Quavora.NCache.Common.BitSet;

import com.quavora.ncache.runtime.CacheItemPriority;
import com.quavora.ncache.runtime.caching.datasource.ResyncOptions;
import com.quavora.ncache.runtime.dependencies.CacheDependency;
import com.quavora.ncache.runtime.events.ListenerType;
import com.quavora.ncache.runtime.util.NCDateTime;
import com.quavora.ncache.runtime.util.TimeSpan;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tangible.RefObject;

/**
 * Holds items in a map under its own lock and gives each put the key's previous version plus one,
 * starting at 1. Put and remove call only that key's listeners, while clear and stop call every
 * registered listener once. These calls run outside the lock, on copied lists. Initialize,
 * PerformTouch and Dispose only record what they receive, and the public getters expose it for
 * inspection; Get fills the refs from the stored item.
 */
public class RemoteCache implements ISyncCache {

    /**
     * What the remote cache holds under one key.
     */
    public static class Item {
        public Object value;
        public long version;
        public Date absoluteExpiration = NCDateTime.MaxValue;
        public TimeSpan slidingExpiration = TimeSpan.Zero;
        public String group;
        public HashMap queryInfo;
        public CacheItemPriority priority = CacheItemPriority.Normal;
    }

    private final String _cacheId;
    private final Map<String, Item> _items = new HashMap<>();
    private final Map<String, List<ISyncCacheEventsListener>> _listeners = new HashMap<>();
    private final List<String> _touched = new ArrayList<>();
    private String _userId;
    private String _password;
    private boolean _disposed;

    public RemoteCache(String cacheId) {
        _cacheId = cacheId;
    }

    /**
     * Stores the item with the next version and tells the key's listeners it changed.
     */
    public void put(String key, Item item) {
        synchronized (this) {
            Item old = _items.get(key);
            item.version = old == null ? 1 : old.version + 1;
            _items.put(key, item);
        }
        for (ISyncCacheEventsListener listener : listenersOf(key)) {
            listener.SyncItemUpdated(key);
        }
    }

    public void remove(String key) {
        synchronized (this) {
            _items.remove(key);
        }
        for (ISyncCacheEventsListener listener : listenersOf(key)) {
            listener.SyncItemRemoved(key);
        }
    }

    public void clear() {
        synchronized (this) {
            _items.clear();
        }
        for (ISyncCacheEventsListener listener : allListeners()) {
            listener.CacheCleared();
        }
    }

    public void stop() {
        for (ISyncCacheEventsListener listener : allListeners()) {
            listener.CacheStopped(_cacheId);
        }
    }

    public synchronized String getUserId() {
        return _userId;
    }

    public synchronized String getPassword() {
        return _password;
    }

    public synchronized List<String> getTouched() {
        return new ArrayList<>(_touched);
    }

    public synchronized boolean isRegistered(String key) {
        return _listeners.containsKey(key);
    }

    public synchronized boolean isDisposed() {
        return _disposed;
    }

    @Override
    public String getCacheId() {
        return _cacheId;
    }

    @Override
    public synchronized void Initialize(String userId, String password) {
        _userId = userId;
        _password = password;
    }

    @Override
    public synchronized void Dispose() {
        _disposed = true;
        _listeners.clear();
    }

    @Override
    public synchronized void PerformTouch(ArrayList<String> keys) {
        _touched.addAll(keys);
    }

    @Override
    public synchronized void RegisterSyncKeyNotifications(String key, ISyncCacheEventsListener eventListener, ListenerType listenerType) {
        _listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(eventListener);
    }

    @Override
    public synchronized void UnRegisterSyncKeyNotifications(String key, ISyncCacheEventsListener eventListener) {
        List<ISyncCacheEventsListener> listeners = _listeners.get(key);
        if (listeners != null && listeners.remove(eventListener) && listeners.isEmpty()) {
            _listeners.remove(key);
        }
    }

    @Override
    public synchronized Object Get(String key, RefObject<Long> version, RefObject<BitSet> flag, RefObject<Date> absoluteExpiration,
            RefObject<TimeSpan> slidingExpiration, RefObject<String> group, RefObject<HashMap> queryInfo,
            RefObject<CacheDependency> dependency, RefObject<ResyncOptions> resyncOptions, RefObject<CacheItemPriority> priority) {
        Item item = _items.get(key);
        if (item == null) {
            return null;
        }
        version.argvalue = item.version;
        flag.argvalue = new BitSet();
        absoluteExpiration.argvalue = item.absoluteExpiration;
        slidingExpiration.argvalue = item.slidingExpiration;
        group.argvalue = item.group;
        queryInfo.argvalue = item.queryInfo;
        dependency.argvalue = null;
        resyncOptions.argvalue = null;
        priority.argvalue = item.priority;
        return item.value;
    }

    private synchronized List<ISyncCacheEventsListener> listenersOf(String key) {
        return new ArrayList<>(_listeners.getOrDefault(key, new ArrayList<>()));
    }

    private synchronized List<ISyncCacheEventsListener> allListeners() {
        List<ISyncCacheEventsListener> all = new ArrayList<>();
        for (List<ISyncCacheEventsListener> listeners : _listeners.values()) {
            for (ISyncCacheEventsListener listener : listeners) {
                if (!all.contains(listener)) {
                    all.add(listener);
                }
            }
        }
        return all;
    }
}
