/*
 * Connects the cache with data source providers in two directions. Writes go out through
 * WriteThru, which turns a CacheEntry into an InternalWriteOperation carrying an
 * InternalProviderCacheItem, calls the provider and wraps its answer. Reads come in through
 * ResyncCacheItem, which loads a ProviderCacheItem, builds a CacheEntry and inserts it into the
 * context's store. Each lookup lower-cases the provider name, so a provider is found only if the
 * registry holds it under that lower-cased key. The context must have its store set before any
 * resync.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.CompressedValueEntry;
import Quavora.NCache.Caching.DataGrouping.GroupInfo;
import Quavora.NCache.Caching.OpCode;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.Locking.LockAccessType;

import com.quavora.ncache.runtime.caching.expiration.Expiration;
import com.quavora.ncache.runtime.caching.expiration.ExpirationType;
import com.quavora.ncache.runtime.datasourceprovider.OperationResult;
import com.quavora.ncache.runtime.datasourceprovider.ProviderCacheItem;
import com.quavora.ncache.runtime.datasourceprovider.ReadThruProvider;
import com.quavora.ncache.runtime.datasourceprovider.WriteOperationType;
import com.quavora.ncache.runtime.datasourceprovider.WriteThruProvider;
import com.quavora.ncache.runtime.events.EventDataFilter;
import com.quavora.ncache.runtime.exceptions.CacheException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;

import java.util.Date;
import java.util.HashMap;

import tangible.RefObject;

/**
 * Runs cache operations through the read-thru and write-thru providers of a DataProviders
 * registry, looked up by their lower-cased names.
 */
public class DatasourceMgr {

    private final DataProviders _providers;
    private final CacheRuntimeContext _context;

    public DatasourceMgr(DataProviders providers, CacheRuntimeContext context) {
        _providers = providers;
        _context = context;
    }

    /**
     * True whenever any read-thru provider is registered, whatever its name.
     */
    public boolean getIsReadThruEnabled() {
        return !_providers.readerThruProviders.isEmpty();
    }

    public boolean getIsWriteThruEnabled() {
        return !_providers.writerThruProviders.isEmpty();
    }

    /**
     * Write-behind runs through the write-thru providers.
     */
    public boolean getIsWriteBehindEnabled() {
        return getIsWriteThruEnabled();
    }

    /**
     * The name is lower-cased as in every lookup here, so a null name throws NullPointerException.
     */
    public ReadThruProviderMgr getReadThruProviderMgr(String providerName) {
        return new ReadThruProviderMgr(_providers.readerThruProviders.get(providerName.toLowerCase()));
    }

    /**
     * Writes one entry through the named provider. Returns null when no provider has that name;
     * a provider exception becomes a Failure result carrying it, and a result's error is kept.
     */
    public OperationResult WriteThru(String key, CacheEntry entry, OpCode opCode, String providerName, OperationContext operationContext) {
        WriteThruProvider provider = _providers.writerThruProviders.get(providerName.toLowerCase());
        if (provider == null) {
            return null;
        }
        InternalWriteOperation operation = CreateOperation(key, entry, opCode, providerName, operationContext);
        InternalOperationResult result;
        try {
            OperationResult providerResult = provider.writeToDataSource(operation);
            // With no exception but an error text, the result carries the error; otherwise it
            // carries the exception, which may be null. For example, a provider returning Failure
            // with error "x" and no exception gives Failure with "x". A null providerResult throws
            // NullPointerException inside the try, and that becomes a Failure result.
            result = providerResult.getException() == null && providerResult.getError() != null
                    ? new InternalOperationResult(operation, providerResult.getOperationStatus(), providerResult.getError())
                    : new InternalOperationResult(operation, providerResult.getOperationStatus(), providerResult.getException());
        } catch (Exception e) {
            result = new InternalOperationResult(operation, OperationResult.Status.Failure, e);
        }
        // Copies the item version the operation holds after the provider call, on success and on
        // failure alike.
        result.setItemVersion(operation.getL2CacheItemVersion());
        return result;
    }

    /**
     * Writes each key with its entry, results in key order; a null entry sends the key with no
     * item.
     */
    public OperationResult[] WriteThru(String[] keys, Object[] values, CacheEntry[] entries, HashMap table, OpCode opCode, String providerName, OperationContext operationContext) {
        // A missing provider gives null for the whole batch, not an array of nulls; each single
        // WriteThru then looks the provider up again.
        if (!_providers.writerThruProviders.containsKey(providerName.toLowerCase())) {
            return null;
        }
        // entries must be at least as long as keys, or the loop throws
        // ArrayIndexOutOfBoundsException.
        OperationResult[] results = new OperationResult[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // results[i] belongs to keys[i]; the single form turns provider exceptions into
            // Failure results, so one failing key does not stop the rest.
            results[i] = WriteThru(keys[i], entries[i], opCode, providerName, operationContext);
        }
        return results;
    }

    /**
     * Loads the key through the named read-thru provider and inserts it into the local cache as a
     * client-cache-only operation. Returns the value, or null when nothing was loaded.
     */
    public Object ResyncCacheItem(String key, RefObject<CacheEntry> entry, RefObject<BitSet> flag, String group, String subGroup, String providerName, OperationContext operationContext) throws CacheException {
        ReadThruProvider provider = _providers.readerThruProviders.get(providerName.toLowerCase());
        if (provider == null) {
            return null;
        }
        ProviderCacheItem item;
        try {
            // A provider exception is rethrown wrapped in OperationFailedException, with no insert
            // done.
            item = provider.loadFromSource(key);
        } catch (Exception e) {
            throw new OperationFailedException(e);
        }
        if (item == null) {
            return null;
        }
        // The value is read as Object, the provider's expiration becomes an ExpirationHint, and no
        // eviction hint is set.
        CacheEntry cacheEntry = new CacheEntry(item.getValue(Object.class), ToExpirationHint(item.getExpiration()), null);
        // Only an InternalProviderCacheItem brings a version and flags; from a plain
        // ProviderCacheItem the entry keeps version 0 and an empty flag.
        if (item instanceof InternalProviderCacheItem) {
            InternalProviderCacheItem internalItem = (InternalProviderCacheItem) item;
            cacheEntry.setVersion(internalItem.getVersion());
            if (internalItem.getFlags() != null) {
                cacheEntry.setFlag(internalItem.getFlags());
            }
        }
        if (group != null) {
            cacheEntry.setGroupInfo(new GroupInfo(group, subGroup));
        }
        // The insert uses its own context, flagged IsClientCacheOnlyOperation, rather than the
        // caller's.
        OperationContext insertContext = new OperationContext(OperationContextFieldName.IsClientCacheOnlyOperation, true);
        // Passes the loaded entry's version together with PRESERVE_VERSION and no lock id.
        _context.getCacheImpl().Insert(key, cacheEntry, false, null, cacheEntry.getVersion(), LockAccessType.PRESERVE_VERSION, insertContext);
        // The out-parameters are filled only after the insert; on the early null returns they keep
        // whatever the caller put in them.
        entry.argvalue = cacheEntry;
        flag.argvalue = cacheEntry.getFlag();
        return cacheEntry.getValue();
    }

    /**
     * Loads each key as the single form does; each loaded key goes into table as a
     * CompressedValueEntry and into entries[i] and flags[i].
     */
    public void ResyncCacheItem(HashMap table, String[] keys, CacheEntry[] entries, BitSet[] flags, String providerName, OperationContext operationContext) throws CacheException {
        // keys, entries and flags are walked by one index. For a key that loads nothing, table,
        // entries[i] and flags[i] stay as they were: with keys {a, b} where only a loads, table
        // gets a alone and entries[1] is untouched.
        for (int i = 0; i < keys.length; i++) {
            RefObject<CacheEntry> entryRef = new RefObject<>(null);
            // Seeded with the caller's flag, which the single form overwrites only when it loads a
            // value.
            RefObject<BitSet> flagRef = new RefObject<>(flags[i]);
            Object value = ResyncCacheItem(keys[i], entryRef, flagRef, null, null, providerName, operationContext);
            if (value != null) {
                CompressedValueEntry loaded = new CompressedValueEntry();
                loaded.setValue(value);
                loaded.setFlag(flagRef.argvalue);
                loaded.setType(entryRef.argvalue.getType());
                table.put(keys[i], loaded);
                entries[i] = entryRef.argvalue;
                flags[i] = flagRef.argvalue;
            }
        }
    }

    private InternalWriteOperation CreateOperation(String key, CacheEntry entry, OpCode opCode, String providerName, OperationContext operationContext) {
        // Add maps to Add and Update to Update; every other code, Remove included, becomes Delete.
        WriteOperationType type = opCode == OpCode.Add ? WriteOperationType.Add : opCode == OpCode.Update ? WriteOperationType.Update : WriteOperationType.Delete;
        // A null entry gives an operation with no item.
        InternalProviderCacheItem item = entry == null ? null : ToProviderItem(entry);
        // For a remove, the lock id and access type come from the operation context and replace
        // the ones copied from the entry; the access type must be a LockAccessType or the cast
        // throws.
        if (item != null && opCode == OpCode.Remove) {
            item.setLockId(operationContext.GetValueByField(OperationContextFieldName.ClientDeleteLockId));
            item.setAccessType((LockAccessType) operationContext.GetValueByField(OperationContextFieldName.ClientDeleteLockAccessType));
        }
        InternalWriteOperation operation = new InternalWriteOperation(key, item, type, 0);
        operation.setOperationWriteOption(InternalWriteOperation.WriteOption.WriteThru);
        operation.setProviderName(providerName);
        // The client id must be a String in the context, or the cast throws.
        operation.setClientID((String) operationContext.GetValueByField(OperationContextFieldName.ClientId));
        // Callback ids and filters are copied only when the context holds their id field; each id
        // must be a Short.
        if (operationContext.Contains(OperationContextFieldName.ClientUpdateCallbackID)) {
            operation.setClientUpdateCallbackId((Short) operationContext.GetValueByField(OperationContextFieldName.ClientUpdateCallbackID));
            operation.setClientUpdateCallbackFilter((EventDataFilter) operationContext.GetValueByField(OperationContextFieldName.ClientUpdateCallbackFilter));
        }
        if (operationContext.Contains(OperationContextFieldName.ClientRemoveCallbackID)) {
            operation.setClientRemoveCallbackId((Short) operationContext.GetValueByField(OperationContextFieldName.ClientRemoveCallbackID));
            operation.setClientRemoveCallbackFilter((EventDataFilter) operationContext.GetValueByField(OperationContextFieldName.ClientRemoveCallbackFilter));
        }
        if (operationContext.Contains(OperationContextFieldName.ClientDataSourceCallbackID)) {
            operation.setClientDsCallbackId((Short) operationContext.GetValueByField(OperationContextFieldName.ClientDataSourceCallbackID));
        }
        return operation;
    }

    private static InternalProviderCacheItem ToProviderItem(CacheEntry entry) {
        // A CallbackEntry is unwrapped, so the provider gets the inner value and not the callback
        // wrapper.
        Object value = entry.getValue() instanceof CallbackEntry ? ((CallbackEntry) entry.getValue()).getValue() : entry.getValue();
        InternalProviderCacheItem item = new InternalProviderCacheItem(value);
        item.setVersion(entry.getVersion());
        item.setFlags(entry.getFlag());
        if (entry.getGroupInfo() != null) {
            item.setGroup(entry.getGroupInfo().getGroup());
        }
        item.setLockId(entry.getLockId());
        item.setAccessType(entry.getLockAccessType());
        // Null timestamps are skipped, leaving the item's own defaults in place.
        if (entry.getLastModifiedTime() != null) {
            item.setLastModifiedTime(entry.getLastModifiedTime());
        }
        if (entry.getCreationTime() != null) {
            item.setCreationTime(entry.getCreationTime());
        }
        item.setQueryInfo(entry.getQueryInfo());
        item.setSyncDependency(entry.getSyncDependency());
        item.setEntryType(entry.getType());
        return item;
    }

    /**
     * An absolute expiration counts from now; TimeSpan ticks are 100 ns.
     */
    private static ExpirationHint ToExpirationHint(Expiration expiration) {
        if (expiration.getExpirationType() == ExpirationType.Absolute) {
            // Ticks divided by 10,000 gives milliseconds. For example, 5 minutes is 3,000,000,000
            // ticks, which is 300,000 ms, so the item expires at now plus 300,000 ms.
            return new ExpirationHint(new Date(System.currentTimeMillis() + expiration.getExpireAfter().getTotalTicks() / 10000), null, null);
        }
        // A sliding expiration keeps its span unchanged, with no absolute time.
        if (expiration.getExpirationType() == ExpirationType.Sliding) {
            return new ExpirationHint(null, expiration.getExpireAfter(), null);
        }
        // Any other expiration type gives no hint, so the entry gets no expiration.
        return null;
    }
}
