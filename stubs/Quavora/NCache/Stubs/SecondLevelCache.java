/*
 * Stand-in for the second-level cache (the clustered cache the client cache fronts), which this
 * machine does not have. It is registered as both client-cache providers and keeps its items, their
 * versions and its locks in memory.
 */
package Quavora.NCache.Stubs;

import Quavora.NCache.Caching.DatasourceProviders.InternalProviderCacheItem;
import Quavora.NCache.Caching.DatasourceProviders.InternalWriteOperation;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.DataSource.IClientCacheReadThru;

import com.quavora.ncache.runtime.datasourceprovider.OperationResult;
import com.quavora.ncache.runtime.datasourceprovider.ProviderCacheItem;
import com.quavora.ncache.runtime.datasourceprovider.ReadThruProvider;
import com.quavora.ncache.runtime.datasourceprovider.WriteOperation;
import com.quavora.ncache.runtime.datasourceprovider.WriteOperationType;
import com.quavora.ncache.runtime.datasourceprovider.WriteThruProvider;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.runtime.util.TimeSpan;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import tangible.RefObject;

public class SecondLevelCache implements WriteThruProvider, ReadThruProvider, IClientCacheReadThru {

    private static class Item {
        Object value;
        long version;
        BitSet flags;
        String group;
    }

    private static class Lock {
        Object id;
        Date date;
        TimeSpan ttl;

        boolean isExpired() {
            return ttl.getTotalTicks() > 0 && date.getTime() + ttl.getTotalTicks() / 10000 < System.currentTimeMillis();
        }
    }

    private final Map<String, Item> _items = new HashMap<>();
    private final Map<Object, Lock> _locks = new HashMap<>();
    private long _lastVersion;

    /**
     * Stores the value as another client of the cluster would.
     */
    public synchronized void put(String key, Object value) {
        store(key, value, null, null);
    }

    /**
     * The value held under the key, or null.
     */
    public synchronized Object get(String key) {
        Item item = _items.get(key);
        return item == null ? null : item.value;
    }

    public synchronized long getVersion(String key) {
        Item item = _items.get(key);
        return item == null ? 0 : item.version;
    }

    /**
     * Add fails for a key it holds; Update stores; Delete removes. Each stored item gets the next
     * version, which goes back on the operation.
     */
    @Override
    public synchronized OperationResult writeToDataSource(WriteOperation operation) {
        String key = operation.getKey();
        if (operation.getOperationType() == WriteOperationType.Delete) {
            _items.remove(key);
            _locks.remove(key);
            return new OperationResult(operation, OperationResult.Status.Success);
        }
        if (operation.getOperationType() == WriteOperationType.Add && _items.containsKey(key)) {
            return new OperationResult(operation, OperationResult.Status.Failure, new OperationFailedException("The specified key already exists: " + key));
        }
        ProviderCacheItem providerItem = operation.getProviderCacheItem();
        BitSet flags = providerItem instanceof InternalProviderCacheItem ? ((InternalProviderCacheItem) providerItem).getFlags() : null;
        long version = store(key, providerItem.getValue(Object.class), flags, providerItem.getGroup());
        if (operation instanceof InternalWriteOperation) {
            ((InternalWriteOperation) operation).setL2CacheItemVersion(version);
        }
        return new OperationResult(operation, OperationResult.Status.Success);
    }

    @Override
    public synchronized ProviderCacheItem loadFromSource(String key) {
        Item item = _items.get(key);
        if (item == null) {
            return null;
        }
        InternalProviderCacheItem providerItem = new InternalProviderCacheItem(item.value);
        providerItem.setVersion(item.version);
        providerItem.setFlags(item.flags);
        providerItem.setGroup(item.group);
        return providerItem;
    }

    /**
     * Grants a new lock when the key is not locked or its lock has expired; otherwise fills the
     * refs with the lock that holds it.
     */
    @Override
    public synchronized boolean Lock(Object key, RefObject<Object> lockId, RefObject<Date> lockDate, TimeSpan ttl) {
        Lock lock = _locks.get(key);
        boolean granted = lock == null || lock.isExpired();
        if (granted) {
            lock = new Lock();
            lock.id = UUID.randomUUID().toString();
            lock.date = new Date();
            lock.ttl = ttl;
            _locks.put(key, lock);
        }
        lockId.argvalue = lock.id;
        lockDate.argvalue = lock.date;
        return granted;
    }

    @Override
    public synchronized boolean IsLocked(Object key, RefObject<Object> lockId, RefObject<Date> lockDate) {
        Lock lock = _locks.get(key);
        if (lock == null || lock.isExpired()) {
            return false;
        }
        lockId.argvalue = lock.id;
        lockDate.argvalue = lock.date;
        return true;
    }

    private long store(String key, Object value, BitSet flags, String group) {
        Item item = new Item();
        item.value = value;
        item.version = ++_lastVersion;
        item.flags = flags;
        item.group = group;
        _items.put(key, item);
        return item.version;
    }
}
