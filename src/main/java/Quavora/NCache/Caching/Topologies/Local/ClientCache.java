/*
 * Keeps a local cache in front of a data source manager. Each Add and Insert first strips any
 * CallbackEntry wrapper from the value. Unless the operation context carries
 * IsClientCacheOnlyOperation, it then writes a clone through to the data source and stamps the
 * returned item version on the entry before storing it through the parent local cache. Remove runs
 * the local removal first and then writes the removed entries through. The Get overloads read
 * locally and fall back to ResyncCacheItem on a miss, or go straight to it under ReadThruForced;
 * the lock-aware ones then ask an IClientCacheReadThru provider about locks. A nested data format
 * service passes client data unchanged and turns stored binary objects into plain bytes.
 */
package Quavora.NCache.Caching.Topologies.Local;

import Quavora.NCache.Caching.AsyncCallbackInfo;
import Quavora.NCache.Caching.AutoExpiration.LockExpiration;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.CallbackInfo;
import Quavora.NCache.Caching.CompressedValueEntry;
import Quavora.NCache.Caching.DataGrouping.GroupInfo;
import Quavora.NCache.Caching.DatasourceProviders.DSWriteBehindOperation;
import Quavora.NCache.Caching.DatasourceProviders.InternalOperationResult;
import Quavora.NCache.Caching.DatasourceProviders.InternalWriteOperation;
import Quavora.NCache.Caching.DatasourceProviders.ReadThruProviderMgr;
import Quavora.NCache.Caching.DatasourceProviders.WriteBehindAsyncProcessor;
import Quavora.NCache.Caching.Exceptions.StateTransferException;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.OpCode;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.Topologies.CacheAddResult;
import Quavora.NCache.Caching.Topologies.CacheInsResult;
import Quavora.NCache.Caching.Topologies.CacheInsResultWithEntry;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.Caching.UserBinaryObject;
import Quavora.NCache.Common.CompressionUtil;
import Quavora.NCache.Common.ConvHelper;
import Quavora.NCache.Common.DataSource.IClientCacheReadThru;
import Quavora.NCache.Common.Enum.UserObjectType;
import Quavora.NCache.Common.Exceptions.SuspectedException;
import Quavora.NCache.Common.Exceptions.TimeoutException;
import Quavora.NCache.Common.Locking.LockAccessType;
import Quavora.NCache.Util.DataFormat.IDataFormatService;
import Quavora.NCache.Util.EncryptionUtil;

import com.quavora.ncache.runtime.caching.ReadMode;
import com.quavora.ncache.runtime.caching.ReadThruOptions;
import com.quavora.ncache.runtime.datasourceprovider.OperationResult;
import com.quavora.ncache.runtime.datasourceprovider.WriteOperation;
import com.quavora.ncache.runtime.events.EventDataFilter;
import com.quavora.ncache.runtime.exceptions.CacheException;
import com.quavora.ncache.runtime.exceptions.GeneralFailureException;
import com.quavora.ncache.runtime.exceptions.LockingException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.runtime.util.TimeSpan;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import tangible.RefObject;

/**
 * Overrides the parent local cache's operations and wraps data source steps around them. The
 * overrides call the matching super method for local storage. The exceptions are the forced
 * read-thru paths of the Get overloads, which go only to the data source manager. The context's
 * data source manager is fetched again on each call, so write-thru and read-thru can be on or off
 * per call.
 */
public class ClientCache extends LocalCacheImpl {

    /**
     * Read only by PerformWriteThru. While false, a non-Success write-thru result that carries an
     * exception, or has Failure status, is thrown to the caller. While true, a FailureRetry result
     * is re-queued as a write-behind task and a Failure result is only logged.
     */
    private boolean _allowDisconnection = false;

    /**
     * Provider name passed with every WriteThru call in this class and with each write-behind
     * operation that PerformWriteThru re-queues.
     */
    private static final String ClientCacheWriteThru = "ClientCacheWriteThru";
    /**
     * Provider name passed with every ResyncCacheItem call. Its lowercased form is the key that
     * getClientCacheReadThruProvider uses to look up the read-thru provider manager.
     */
    private static final String ClientCacheReadThru = "ClientCacheReadThru";

    public ClientCache(boolean allowDisconnection, String strategy) {
        this._allowDisconnection = allowDisconnection;
        this._allowDisconnection = false;
    }

    /**
     * The clone is taken before the unwrap, so the clone sent to write-thru still holds the
     * CallbackEntry whose callback IDs AddCallbackToContext copies into the context, while
     * cacheEntry keeps only the plain value for local storage. Locally the entry goes in through
     * the parent's Insert with PRESERVE_VERSION, not through Add. So the method returns Success
     * whenever nothing is thrown, whether or not the key already existed.
     */
    @Override
    public CacheAddResult Add(Object key, CacheEntry cacheEntry, boolean notify, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException, SuspectedException {
        CacheEntry entryClone = null;
        try {
            entryClone = (CacheEntry) cacheEntry.clone();
            // checking if callback entry is present or not. If it is       
            // present then extract orignal value.

            if (cacheEntry.getValue() instanceof CallbackEntry) {
                cacheEntry.setValue(((CallbackEntry) cacheEntry.getValue()).getValue());
            }
            // Stays 0 for client-cache-only operations, when write-thru is off, and when
            // write-thru fails without throwing. In those cases 0 is the version handed to the
            // local Insert.
            long insertedItemVersion = 0;
            if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
                insertedItemVersion = PerformWriteThru(key, operationContext, entryClone, OpCode.Add);
                SetVersion(cacheEntry, insertedItemVersion);
            }
            // Cache level Add operation
            super.Insert(key, ConvertExpiration(cacheEntry), notify, null, insertedItemVersion, LockAccessType.PRESERVE_VERSION, operationContext);

            return CacheAddResult.Success;
        } catch (LockingException e) {
            throw new LockingException(e);
        } catch (GeneralFailureException e) {
            throw new GeneralFailureException(e);
        } catch (OperationFailedException e) {
            throw new OperationFailedException(e);
        } catch (CacheException e) {
            throw new CacheException (e);
        } catch (Exception e) {
            throw new OperationFailedException(e);
        }
    }

    /**
     * Same steps as the Add above, but without the wrapping try. isUserOperation is forwarded to
     * the parent's Insert, and a RuntimeException from PerformWriteThru reaches the caller as it
     * was thrown.
     */
    @Override
    public CacheAddResult Add(Object key, CacheEntry cacheEntry, boolean notify, boolean isUserOperation, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException {
        CacheEntry entryClone = (CacheEntry) cacheEntry.clone();
        // checking if callback entry is present or not. If it is       
        // present then extract orignal value.

        if (cacheEntry.getValue() instanceof CallbackEntry) {
            cacheEntry.setValue(((CallbackEntry) cacheEntry.getValue()).getValue());
        }
        long insertedItemVersion = 0;
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            insertedItemVersion = PerformWriteThru(key, operationContext, entryClone, OpCode.Add);
            SetVersion(cacheEntry, insertedItemVersion);
        }
        // Cache level Add operation        
        super.Insert(key, ConvertExpiration(cacheEntry), notify, isUserOperation, null, insertedItemVersion, LockAccessType.PRESERVE_VERSION, operationContext);

        return CacheAddResult.Success;
    }

    /**
     * Same steps as the first Add, with the parent receiving the same Insert call. A
     * RuntimeException from PerformWriteThru propagates unwrapped here.
     */
    @Override
    public CacheAddResult Add(Object key, CacheEntry cacheEntry, boolean notify, String taskId, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException, TimeoutException, SuspectedException {
        CacheEntry entryClone = (CacheEntry) cacheEntry.clone();
        // checking if callback entry is present or not. If it is       
        // present then extract orignal value.

        if (cacheEntry.getValue() instanceof CallbackEntry) {
            cacheEntry.setValue(((CallbackEntry) cacheEntry.getValue()).getValue());
        }
        long insertedItemVersion = 0;
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            insertedItemVersion = PerformWriteThru(key, operationContext, entryClone, OpCode.Add);
            SetVersion(cacheEntry, insertedItemVersion);
        }
        // Cache level Add operation        
        super.Insert(key, ConvertExpiration(cacheEntry), notify, null, insertedItemVersion, LockAccessType.PRESERVE_VERSION, operationContext);

        return CacheAddResult.Success;
    }

    /**
     * Clones of every entry are made before any unwrap. Then each clone's callbacks are added in
     * turn to the one shared operationContext before the single bulk WriteThru call. The keys are
     * cast to String[] for that call, so keys must be a String array at runtime or the cast throws
     * ClassCastException.
     */
    @Override
    public HashMap Add(Object[] keys, CacheEntry[] cacheEntries, boolean notify, OperationContext operationContext) throws CacheException {
        CacheEntry[] clonedEntries = new CacheEntry[cacheEntries.length];
        for (int i = 0; i < cacheEntries.length; i++) {
            clonedEntries[i] = (CacheEntry) cacheEntries[i].clone();
            // checking if callback entry is present or not. If it is       
            // present then extract orignal value.

            if (cacheEntries[i].getValue() instanceof CallbackEntry) {
                cacheEntries[i].setValue(((CallbackEntry) cacheEntries[i].getValue()).getValue());
            }
        }
        // Collects only write-thru failures: a key whose write did not succeed maps to its
        // exception, and successful keys are absent. The same map is also handed to WriteThru as a
        // parameter.
        HashMap results = new HashMap();
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            if (getContext() != null && getContext().getDsMgr() != null && getContext().getDsMgr().getIsWriteThruEnabled()) {
                for (CacheEntry entryClone : clonedEntries) {
                    AddCallbackToContext(operationContext, entryClone);
                }

                // One WriteThru call covers the whole batch with OpCode.Add. It receives the
                // clones, which still hold any CallbackEntry, and no separate values array.
                OperationResult[] operationResults = getContext().getDsMgr().WriteThru((String[]) keys, null, clonedEntries, results, OpCode.Add, ClientCacheWriteThru, operationContext);
                if (operationResults != null) {
                    // Results are matched to keys by index, so operationResults[i] must belong to
                    // keys[i]. Example: keys a, b, c with b failing puts b mapped to its exception
                    // in results, turns keys into [a, null, c], and the local Add receives only a
                    // and c. A result that is not an InternalOperationResult is skipped, and its
                    // entry is added locally with its version unchanged.
                    for (int i = 0; i < operationResults.length; i++) {
                        InternalOperationResult res = operationResults[i] instanceof InternalOperationResult ? (InternalOperationResult) operationResults[i] : null;
                        if (res != null) {
                            if (res.getOperationStatus() != OperationResult.Status.Success) {
                                results.put(res.getOperation().getKey(), res.getException());
                                keys[i] = null;
                                cacheEntries[i] = null; // failed entries are dropped so they are not added locally
                            } else {
                                // The data source's item version replaces the version on the entry
                                // that is stored locally, so local and data source versions agree.
                                cacheEntries[i].setVersion(res.getItemVersion());
                            }
                        }
                    }
                }
            }
        }

        // Cache level Add operation
        super.Add(removeNullValues(keys), ConvertExpiration(removeNullValues(cacheEntries)), notify, operationContext);

        // Holds only write-thru failures. The value returned by the parent Add is not merged into
        // it.
        return results;
    }
    
    /**
     * Compacts the entries after failed slots were nulled, keeping the order of the rest. Keys and
     * entries go through the same filter, so they stay paired as long as the caller nulls both at
     * the same index, as the bulk Add loops do.
     */
    private CacheEntry[] removeNullValues(CacheEntry[] array) {
        return Arrays.stream(array).filter(value -> value != null).toArray(CacheEntry[]::new);
    }

    /**
     * Static counterpart for keys. It returns a plain Object[], which the parent Add receives as
     * its keys.
     */
    private static Object[] removeNullValues(Object[] array) {
        return Arrays.stream(array).filter(value -> value != null).toArray(Object[]::new);
    }

    /**
     * Same steps as the bulk Add above, with taskId forwarded to the parent Add.
     */
    @Override
    public HashMap Add(Object[] keys, CacheEntry[] cacheEntries, boolean notify, String taskId, OperationContext operationContext) throws CacheException {
        CacheEntry[] clonedEntries = new CacheEntry[cacheEntries.length];
        for (int i = 0; i < cacheEntries.length; i++) {
            clonedEntries[i] = (CacheEntry) cacheEntries[i].clone();

            // checking if callback entry is present or not. If it is       
            // present then extract orignal value.
            if (cacheEntries[i].getValue() instanceof CallbackEntry) {
                cacheEntries[i].setValue(((CallbackEntry) cacheEntries[i].getValue()).getValue());
            }
        }

        HashMap results = new HashMap();
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            if (getContext() != null && getContext().getDsMgr() != null && getContext().getDsMgr().getIsWriteThruEnabled()) {
                for (CacheEntry entryClone : clonedEntries) {
                    AddCallbackToContext(operationContext, entryClone);
                }
                OperationResult[] operationResults = getContext().getDsMgr().WriteThru((String[]) keys, null, clonedEntries, results, OpCode.Add, ClientCacheWriteThru, operationContext);
                if (operationResults != null) {
                    for (int i = 0; i < operationResults.length; i++) {
                        InternalOperationResult res = operationResults[i] instanceof InternalOperationResult ? (InternalOperationResult) operationResults[i] : null;
                        if (res != null) {
                            if (res.getOperationStatus() != OperationResult.Status.Success) {
                                results.put(res.getOperation().getKey(), res.getException());
                                keys[i] = null;
                                cacheEntries[i] = null; // failed entries are dropped so they are not added locally
                            } else {
                                cacheEntries[i].setVersion(res.getItemVersion());
                            }
                        }
                    }
                }
            }
        }
        // Cache level Add operation
        super.Add(removeNullValues(keys), ConvertExpiration(removeNullValues(cacheEntries)), notify, taskId, operationContext);
        return results;
    }

    /**
     * This writes one operation through the data source manager under the client-cache write-thru
     * provider name. It returns the L2 item version on Success. It returns 0 when write-through is
     * off, the result is null, or the status is not Success. A non-Success result that carries an
     * exception is rethrown, wrapped in RuntimeException; a Failure without one throws
     * OperationFailedException with its error.
     */
    private long PerformWriteThru(Object key, OperationContext operationContext, CacheEntry entryClone, OpCode opCode) throws OperationFailedException {
        long version = 0;
        if (getContext() != null && getContext().getDsMgr() != null && getContext().getDsMgr().getIsWriteThruEnabled()) {
            // The generated taskId is used only when a FailureRetry result is re-queued as a
            // write-behind operation.
            String taskId = UUID.randomUUID().toString();
            // Callback IDs go into the context only for Add and Update. For Remove, the callers
            // put the lock id, access type and client-cache marker into the context themselves
            // before calling.
            if (opCode == OpCode.Add || opCode == OpCode.Update) {
                AddCallbackToContext(operationContext, entryClone);
            }
            OperationResult result = getContext().getDsMgr().WriteThru((String) key, entryClone, opCode, ClientCacheWriteThru, operationContext);
            // Example: a Success result whose operation holds L2 version 42 makes this call return
            // 42, which the Add and Insert callers then set on the local entry.
            if (result != null && result.getOperationStatus() == OperationResult.Status.Success) {
                // The operation is cast to InternalWriteOperation. A successful result whose
                // operation is of another type throws ClassCastException here.
                version = ((InternalWriteOperation) result.getOperation()).getL2CacheItemVersion();
            }
            // With _allowDisconnection false, every non-Success result enters this branch, so the
            // FailureRetry branch below is never reached. A FailureRetry with no exception then
            // returns 0 without throwing.
            if (result != null && result.getOperationStatus() != OperationResult.Status.Success && !_allowDisconnection) {
                if (result.getException() != null) {
                    // The stored exception is wrapped as an unchecked RuntimeException, since this
                    // method declares just OperationFailedException. Callers see RuntimeException,
                    // not the original type.
                    throw new RuntimeException(result.getException());
                } else if (result.getOperationStatus() == OperationResult.Status.Failure) {
                    throw new OperationFailedException(result.getError());
                }
            } else if (result != null && result.getOperationStatus() == OperationResult.Status.FailureRetry) {
                WriteOperation operation = result.getOperation();
                // A FailureRetry result whose operation is null is neither logged nor re-queued.
                if (operation != null) {
                    _context.getNCacheLog().Info("Retrying Write Operation :" + operation.getOperationType() + " operation for key :" + operation.getKey());

                    try {
                        DSWriteBehindOperation dsOperation = new DSWriteBehindOperation(_context.getSerializationContext(), operation.getKey(), entryClone.getValue(), entryClone, opCode, ClientCacheWriteThru, 0, taskId, null, WriteBehindAsyncProcessor.TaskState.Execute, _context);
                        dsOperation.setClientCacheImplementations(true);
                        _context.getCacheImpl().EnqueueDSOperation(dsOperation);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // This is reached only when nothing was thrown above, that is when disconnection is
            // allowed.
            if (result != null && result.getOperationStatus() == OperationResult.Status.Failure) {
                _context.getNCacheLog().CriticalInfo("Operation returened failureeeeee = " + result.getException());
            }
        }
        return version;
    }

    /**
     * Copies the callback identifiers of a CallbackEntry value into operationContext. Only the
     * first listener of the update list and of the remove list is used, and its callback object
     * must be a Short or the cast throws. clientId comes from the last source present, checked in
     * the order update, remove, write-behind completion, and it is added even when it stays null.
     * Nothing is added when the entry is null or its value is not a CallbackEntry.
     */
    private void AddCallbackToContext(OperationContext operationContext, CacheEntry entry) {
        if (entry != null && entry.getValue() instanceof CallbackEntry) {
            // These defaults stay local. A context field is written only when its listener exists,
            // so the -1 and None values never reach the context.
            Object updateCallback = -1;
            EventDataFilter updateFilter = EventDataFilter.None;
            Object removeCallback = -1;
            EventDataFilter removeFilter = EventDataFilter.None;
            String clientId = null;
            short dataSourceCallback = -1;

            CallbackEntry cbEntry = (CallbackEntry) entry.getValue();
            if (cbEntry.getItemUpdateCallbackListener() != null && cbEntry.getItemUpdateCallbackListener().size() > 0) {
                CallbackInfo cbInfo = cbEntry.getItemUpdateCallbackListener().get(0);
                updateCallback = ((Short) cbInfo.getCallback()).shortValue();
                updateFilter = cbInfo.getDataFilter();
                clientId = cbInfo.getClient();

                operationContext.Add(OperationContextFieldName.ClientUpdateCallbackID, updateCallback);
                operationContext.Add(OperationContextFieldName.ClientUpdateCallbackFilter, updateFilter);
            }

            if (cbEntry.getItemRemoveCallbackListener() != null && cbEntry.getItemRemoveCallbackListener().size() > 0) {
                CallbackInfo cbInfoRemove = cbEntry.getItemRemoveCallbackListener().get(0);
                removeCallback = ((Short) cbInfoRemove.getCallback()).shortValue();
                removeFilter = cbInfoRemove.getDataFilter();
                clientId = cbInfoRemove.getClient();

                operationContext.Add(OperationContextFieldName.ClientRemoveCallbackID, removeCallback);
                operationContext.Add(OperationContextFieldName.ClientRemoveCallbackFilter, removeFilter);
            }

            if (cbEntry.getWriteBehindOperationCompletedCallback() != null) {
                AsyncCallbackInfo asyncCallbackInfo = cbEntry.getWriteBehindOperationCompletedCallback();
                // Casts and unboxes to short, so a callback object that is null or not a Short
                // throws here.
                dataSourceCallback = (Short) asyncCallbackInfo.getCallback();
                clientId = asyncCallbackInfo.getClient();

                operationContext.Add(OperationContextFieldName.ClientDataSourceCallbackID, dataSourceCallback);
            }

            operationContext.Add(OperationContextFieldName.ClientId, clientId);
        }
    }

    /**
     * Unlike Add, the clone also carries the caller's lockId and accessType into the write-thru.
     * For normal operations the incoming version argument is replaced by the write-thru version.
     * It is kept as passed only for client-cache-only operations. The local Insert always uses
     * PRESERVE_VERSION, whatever accessType the caller gave.
     */
    @Override
    public CacheInsResultWithEntry Insert(Object key, CacheEntry cacheEntry, boolean notify, boolean isUserOperation, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        CacheEntry entryClone = (CacheEntry) cacheEntry.clone();

        // checking if callback entry is present or not. If it is       
        // present then extract orignal value.

        if (cacheEntry.getValue() instanceof CallbackEntry) {
            cacheEntry.setValue(((CallbackEntry) cacheEntry.getValue()).getValue());
        }

        long insertedItemVersion = 0;
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            entryClone.setLockId(lockId);
            entryClone.setLockAccessType(accessType);
            insertedItemVersion = PerformWriteThru(key, operationContext, entryClone, OpCode.Update);
            // Example: a caller passing version 5 while write-thru returns 12 stores 12 locally.
            // With write-thru off, the version becomes 0.
            version = insertedItemVersion;
            SetVersion(cacheEntry, insertedItemVersion);
        }

        // Cache level Insert operation
        return super.Insert(key, ConvertExpiration(cacheEntry), notify, isUserOperation, lockId, version, LockAccessType.PRESERVE_VERSION, operationContext);
    }

    /**
     * Sets the version and the PRESERVE_VERSION access type together, matching the
     * PRESERVE_VERSION that the Add and Insert overrides pass to the parent.
     */
    private static void SetVersion(CacheEntry cacheEntry, long insertedItemVersion) {
        cacheEntry.setVersion(insertedItemVersion);
        cacheEntry.setLockAccessType(LockAccessType.PRESERVE_VERSION);
    }

    /**
     * Same steps as the Insert above, without isUserOperation.
     */
    @Override
    public CacheInsResultWithEntry Insert(Object key, CacheEntry cacheEntry, boolean notify, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        CacheEntry entryClone = (CacheEntry) cacheEntry.clone();

        // checking if callback entry is present or not. If it is       
        // present then extract orignal value.

        if (cacheEntry.getValue() instanceof CallbackEntry) {
            cacheEntry.setValue(((CallbackEntry) cacheEntry.getValue()).getValue());
        }

        long insertedItemVersion = 0;
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            entryClone.setLockId(lockId);
            entryClone.setLockAccessType(accessType);
            insertedItemVersion = PerformWriteThru(key, operationContext, entryClone, OpCode.Update);
            version = insertedItemVersion;
            SetVersion(cacheEntry, insertedItemVersion);
        }

        // Cache level Insert operation
        return super.Insert(key, ConvertExpiration(cacheEntry), notify, lockId, version, LockAccessType.PRESERVE_VERSION, operationContext);
    }

    /**
     * Same steps as the first Insert, with taskId forwarded to the parent Insert.
     */
    @Override
    public CacheInsResultWithEntry Insert(Object key, CacheEntry cacheEntry, boolean notify, String taskId, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        CacheEntry entryClone = (CacheEntry) cacheEntry.clone();

        // checking if callback entry is present or not. If it is       
        // present then extract orignal value.

        if (cacheEntry.getValue() instanceof CallbackEntry) {
            cacheEntry.setValue(((CallbackEntry) cacheEntry.getValue()).getValue());
        }

        long insertedItemVersion = 0;
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            entryClone.setLockId(lockId);
            entryClone.setLockAccessType(accessType);
            insertedItemVersion = PerformWriteThru(key, operationContext, entryClone, OpCode.Update);
            version = insertedItemVersion;
            SetVersion(cacheEntry, insertedItemVersion);
        }

        // Cache level Insert operation
        return super.Insert(key, ConvertExpiration(cacheEntry), notify, taskId, lockId, version, LockAccessType.PRESERVE_VERSION, operationContext);
    }

    /**
     * Replaces the expiration hint in place with ConvHelper's converted hint and returns the same
     * entry, so the call can be nested in the parent call.
     */
    private CacheEntry ConvertExpiration(CacheEntry entry) {
        entry.setExpirationHint(ConvHelper.convertExpirationHint(entry.getExpirationHint()));
        return entry;
    }

    /**
     * Converts each element in place. The array passed in is returned, not a copy.
     */
    private CacheEntry[] ConvertExpiration(CacheEntry[] entries) {
        for (int i = 0; i < entries.length; i++) {
            entries[i] = ConvertExpiration(entries[i]);
        }
        return entries;
    }

    /**
     * Unlike the bulk Add, keys and entries are not nulled when a write fails, so every entry is
     * still inserted locally. The returned map gives each key either a CacheInsResultWithEntry
     * with Success, holding the clone that may still carry a CallbackEntry, or the write-thru
     * exception. Keys without an InternalOperationResult are absent from the map, and so are all
     * keys when write-thru is off. The parent Insert's result is not merged.
     */
    @Override
    public HashMap Insert(Object[] keys, CacheEntry[] cacheEntries, boolean notify, OperationContext operationContext) throws CacheException {
        CacheEntry[] clonedEntries = new CacheEntry[cacheEntries.length];
        for (int i = 0; i < cacheEntries.length; i++) {
            clonedEntries[i] = (CacheEntry) cacheEntries[i].clone();

            // checking if callback entry is present or not. If it is present then extract orignal value.

            if (cacheEntries[i].getValue() instanceof CallbackEntry) {
                cacheEntries[i].setValue(((CallbackEntry) cacheEntries[i].getValue()).getValue());
            }
        }

        HashMap results = new HashMap();
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation) && getContext() != null && getContext().getDsMgr() != null && getContext().getDsMgr().getIsWriteThruEnabled()) {
            for (CacheEntry entryClone : clonedEntries) {
                AddCallbackToContext(operationContext, entryClone);
            }

            OperationResult[] operationResults = getContext().getDsMgr().WriteThru((String[]) keys, null, clonedEntries, results, OpCode.Update, ClientCacheWriteThru, operationContext);
            if (operationResults != null) {
                for (int i = 0; i < operationResults.length; i++) {
                    InternalOperationResult res = operationResults[i] instanceof InternalOperationResult ? (InternalOperationResult) operationResults[i] : null;
                    if (res != null) {
                        if (res.getOperationStatus() == OperationResult.Status.Success) {
                            CacheInsResultWithEntry cacheInsResultWithEntry = new CacheInsResultWithEntry();
                            cacheInsResultWithEntry.setEntry(clonedEntries[i]);
                            cacheInsResultWithEntry.setResult(CacheInsResult.Success);
                            results.put(res.getOperation().getKey(), cacheInsResultWithEntry);
                            // Only the stored entry receives the data source version. The clone
                            // placed in the result keeps the version it had when cloned.
                            cacheEntries[i].setVersion(res.getItemVersion());
                        } else {
                            results.put(res.getOperation().getKey(), res.getException());
                        }
                    }
                }
            }
        }

        // Cache level Insert operation
        super.Insert(keys, ConvertExpiration(cacheEntries), notify, operationContext);

        return results;
    }

    /**
     * Same steps as the bulk Insert above, with taskId forwarded to the parent Insert.
     */
    @Override
    public HashMap Insert(Object[] keys, CacheEntry[] cacheEntries, boolean notify, String taskId, OperationContext operationContext) throws CacheException {
        CacheEntry[] clonedEntries = new CacheEntry[cacheEntries.length];
        for (int i = 0; i < cacheEntries.length; i++) {
            clonedEntries[i] = (CacheEntry) cacheEntries[i].clone();

            // checking if callback entry is present or not. If it is present then extract orignal value.
            if (cacheEntries[i].getValue() instanceof CallbackEntry) {
                cacheEntries[i].setValue(((CallbackEntry) cacheEntries[i].getValue()).getValue());
            }
        }

        HashMap results = new HashMap();
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)
                && getContext() != null && getContext().getDsMgr() != null && getContext().getDsMgr().getIsWriteThruEnabled()) {
            for (CacheEntry entryClone : clonedEntries) {
                AddCallbackToContext(operationContext, entryClone);
            }
            OperationResult[] operationResults = getContext().getDsMgr().WriteThru((String[]) keys, null, clonedEntries, results, OpCode.Update, ClientCacheWriteThru, operationContext);
            if (operationResults != null) {
                for (int i = 0; i < operationResults.length; i++) {
                    InternalOperationResult res = operationResults[i] instanceof InternalOperationResult ? (InternalOperationResult) operationResults[i] : null;
                    if (res != null) {
                        if (res.getOperationStatus() == OperationResult.Status.Success) {
                            CacheInsResultWithEntry cacheInsResultWithEntry = new CacheInsResultWithEntry();
                            cacheInsResultWithEntry.setEntry(clonedEntries[i]);
                            cacheInsResultWithEntry.setResult(CacheInsResult.Success);
                            results.put(res.getOperation().getKey(), cacheInsResultWithEntry);
                            cacheEntries[i].setVersion(res.getItemVersion());
                        } else {
                            results.put(res.getOperation().getKey(), res.getException());
                        }
                    }
                }
            }
        }

        // Cache level Insert operation
        super.Insert(keys, ConvertExpiration(cacheEntries), notify, taskId, operationContext);

        return results;
    }

    /**
     * Bulk remove. The local removal runs first so that the removed entries can be handed to the
     * data source. Keys not removed locally keep a null entry at their index, so keys and entries
     * stay aligned by position. The returned map comes from the local removal, and a key the data
     * source failed to remove maps to its exception, as in the bulk Add and Insert.
     */
    @Override
    public HashMap Remove(Object[] keys, ItemRemoveReason ir, boolean notify, OperationContext operationContext) throws CacheException {
        HashMap removed = super.Remove(keys, ir, notify, operationContext);
        CacheEntry[] filteredEntries = null;
        // For client-cache-only operations the local result is returned with no data source call.
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            // Every key is cast to String, so a non-String key throws ClassCastException after the
            // local removal has already happened.
            String[] filteredKeys = Arrays.stream(keys).map(item -> (String) item).toArray(String[]::new);
            // One slot per key. A slot stays null for a key the local removal did not return as a
            // CacheEntry, which keeps the entries aligned with filteredKeys by position.
            filteredEntries = new CacheEntry[keys.length];
            if (removed != null && !removed.isEmpty()) {
                for (int i = 0; i < keys.length; i++) {
                    if (removed.containsKey(keys[i])) {
                        if (removed.get(keys[i]) instanceof CacheEntry) {
                            filteredEntries[i] = (CacheEntry) removed.get(keys[i]);
                            // The removal time is stamped on the removed entry before cloning, so
                            // both the entry returned to the caller and the clone handed to
                            // write-thru carry it.
                            filteredEntries[i].setLastModifiedTime(new Date());
                            filteredEntries[i] = (CacheEntry) filteredEntries[i].clone();
                        }
                    }
                }
            }
            if (getContext() != null && getContext().getDsMgr() != null && getContext().getDsMgr().getIsWriteThruEnabled()) {
                // The results map given to WriteThru is a fresh one and is not read afterwards.
                // Failures reach the caller through AddWriteThruFailures instead.
                HashMap newTable = new HashMap();
                OperationResult[] operationResult = getContext().getDsMgr().WriteThru(filteredKeys, null, filteredEntries, newTable, OpCode.Remove, ClientCacheWriteThru, operationContext);
                AddWriteThruFailures(removed, operationResult);
            }
        }
        return removed;
    }

    @Override
    public HashMap Remove(Object[] keys, ItemRemoveReason removalReason, boolean notify, boolean isUserOperation, OperationContext operationContext) throws CacheException {
        HashMap removed = super.Remove(keys, removalReason, notify, isUserOperation, operationContext);
        CacheEntry[] filteredEntries = null;
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            String[] filteredKeys = Arrays.stream(keys).map(item -> (String) item).toArray(String[]::new);
            filteredEntries = new CacheEntry[keys.length];
            if (removed != null && !removed.isEmpty()) {
                for (int i = 0; i < keys.length; i++) {
                    if (removed.containsKey(keys[i])) {
                        if (removed.get(keys[i]) instanceof CacheEntry) {
                            filteredEntries[i] = (CacheEntry) removed.get(keys[i]);
                            filteredEntries[i].setLastModifiedTime(new Date());
                        }
                    }
                }
            }
            if (getContext() != null && getContext().getDsMgr() != null && getContext().getDsMgr().getIsWriteThruEnabled()) {
                HashMap newTable = new HashMap();
                OperationResult[] operationResult = getContext().getDsMgr().WriteThru(filteredKeys, null, filteredEntries, newTable, OpCode.Remove, ClientCacheWriteThru, operationContext);
                AddWriteThruFailures(removed, operationResult);
            }
        }
        return removed;
    }

    @Override
    public HashMap Remove(Object[] keys, ItemRemoveReason removalReason, boolean notify, String taskId, OperationContext operationContext) throws CacheException {
        CacheEntry[] filteredEntries = null;
        HashMap removed = super.Remove(keys, removalReason, notify, taskId, operationContext);
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            // invoke datasource            
            String[] filteredKeys = Arrays.stream(keys).map(item -> (String) item).toArray(String[]::new);
            filteredEntries = new CacheEntry[keys.length];
            if (removed != null && !removed.isEmpty()) {
                for (int i = 0; i < keys.length; i++) {
                    if (removed.containsKey(keys[i])) {
                        if (removed.get(keys[i]) instanceof CacheEntry) {
                            filteredEntries[i] = (CacheEntry) removed.get(keys[i]);
                            filteredEntries[i].setLastModifiedTime(new Date());
                        }
                    }
                }
            }
            if (getContext() != null && getContext().getDsMgr() != null && getContext().getDsMgr().getIsWriteThruEnabled()) {
                HashMap newTable = new HashMap();
                OperationResult[] operationResult = getContext().getDsMgr().WriteThru(filteredKeys, null, filteredEntries, newTable, OpCode.Remove, ClientCacheWriteThru, operationContext);
                AddWriteThruFailures(removed, operationResult);
            }
        }
        return removed;
    }

    @Override
    public HashMap Remove(Object[] keys, String group, ItemRemoveReason removalReason, boolean notify, OperationContext operationContext) throws CacheException {
        CacheEntry[] filteredEntries = null;
        HashMap removed = super.Remove(keys, group, removalReason, notify, operationContext);
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            String[] filteredKeys = Arrays.stream(keys).map(item -> (String) item).toArray(String[]::new);
            filteredEntries = new CacheEntry[keys.length];
            if (removed != null && !removed.isEmpty()) {
                for (int i = 0; i < keys.length; i++) {
                    if (removed.containsKey(keys[i])) {
                        if (removed.get(keys[i]) instanceof CacheEntry) {
                            filteredEntries[i] = (CacheEntry) removed.get(keys[i]);
                            filteredEntries[i].setLastModifiedTime(new Date());
                        }
                    }
                }
            }
            if (getContext() != null && getContext().getDsMgr() != null && getContext().getDsMgr().getIsWriteThruEnabled()) {
                HashMap newTable = new HashMap();
                OperationResult[] operationResult = getContext().getDsMgr().WriteThru(filteredKeys, null, filteredEntries, newTable, OpCode.Remove, ClientCacheWriteThru, operationContext);
                AddWriteThruFailures(removed, operationResult);
            }
        }
        return removed;
    }

    /**
     * Puts the exception of each key the data source failed to remove in the returned map.
     */
    private static void AddWriteThruFailures(HashMap removed, OperationResult[] operationResults) {
        if (operationResults != null) {
            for (OperationResult res : operationResults) {
                // Only a result with a non-Success status and a non-null value counts. The key
                // comes from the result's operation, so a key removed locally that then failed at
                // the data source is overwritten. Example: removed holds k mapped to its entry,
                // the data source fails k, and k ends up mapped to the exception instead.
                if (res != null && res.getOperationStatus() != OperationResult.Status.Success) {
                    removed.put(res.getOperation().getKey(), res.getException());
                }
            }
        }
    }

    /**
     * The local removal runs first. Then lock id, access type and an IsClientCacheOperation marker
     * go into the context before the write-thru, since PerformWriteThru adds no callback fields
     * for Remove. When nothing was removed locally, an empty CacheEntry is written through, so the
     * Remove is still sent to the data source. The version argument reaches only the local
     * removal, and the version PerformWriteThru returns is not used.
     */
    @Override
    public CacheEntry Remove(Object key, ItemRemoveReason removalReason, boolean notify, boolean isUserOperation, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        CacheEntry removed = super.Remove(key, removalReason, notify, isUserOperation, lockId, version, accessType, operationContext);
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            if (removed != null) {
                removed.setLastModifiedTime(new Date());
            }
            operationContext.Add(OperationContextFieldName.ClientDeleteLockId, lockId);
            operationContext.Add(OperationContextFieldName.ClientDeleteLockAccessType, accessType);
            operationContext.Add(OperationContextFieldName.IsClientCacheOperation, true);
            CacheEntry cacheEntry = new CacheEntry();
            PerformWriteThru(key, operationContext, removed == null ? cacheEntry : removed, OpCode.Remove);
        }
        return removed;
    }

    @Override
    public CacheEntry Remove(Object key, ItemRemoveReason ir, boolean notify, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        CacheEntry removed = super.Remove(key, ir, notify, lockId, version, accessType, operationContext);
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            if (removed != null) {
                removed.setLastModifiedTime(new Date());
            }
            operationContext.Add(OperationContextFieldName.ClientDeleteLockId, lockId);
            operationContext.Add(OperationContextFieldName.ClientDeleteLockAccessType, accessType);
            operationContext.Add(OperationContextFieldName.IsClientCacheOperation, true);
            // This overload hands write-thru a clone of the removed entry, while the other
            // single-key overloads hand over the removed entry itself.
            CacheEntry cacheEntry = removed == null ? new CacheEntry() : (CacheEntry) removed.clone();
            PerformWriteThru(key, operationContext, cacheEntry, OpCode.Remove);
        }
        return removed;
    }

    @Override
    public CacheEntry Remove(Object key, ItemRemoveReason removalReason, boolean notify, String taskId, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        CacheEntry removed = super.Remove(key, removalReason, notify, taskId, lockId, version, accessType, operationContext);
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            if (removed != null) {
                removed.setLastModifiedTime(new Date());
            }
            operationContext.Add(OperationContextFieldName.ClientDeleteLockId, lockId);
            operationContext.Add(OperationContextFieldName.ClientDeleteLockAccessType, accessType);
            operationContext.Add(OperationContextFieldName.IsClientCacheOperation, true);
            CacheEntry cacheEntry = new CacheEntry();
            PerformWriteThru(key, operationContext, removed == null ? cacheEntry : removed, OpCode.Remove);
        }
        return removed;
    }

    @Override
    public CacheEntry Remove(Object key, String group, ItemRemoveReason removalReason, boolean notify, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        CacheEntry removed = super.Remove(key, group, removalReason, notify, lockId, version, accessType, operationContext);
        if (!operationContext.Contains(OperationContextFieldName.IsClientCacheOnlyOperation)) {
            if (removed != null) {
                removed.setLastModifiedTime(new Date());
            }
            operationContext.Add(OperationContextFieldName.ClientDeleteLockId, lockId);
            operationContext.Add(OperationContextFieldName.ClientDeleteLockAccessType, accessType);
            operationContext.Add(OperationContextFieldName.IsClientCacheOperation, true);
            CacheEntry cacheEntry = new CacheEntry();
            PerformWriteThru(key, operationContext, removed == null ? cacheEntry : removed, OpCode.Remove);
        }
        return removed;
    }

    /**
     * Reads the local entry and calls ResyncCacheItem only on a miss. ReadThruForced skips the
     * local read entirely. Both read-thru paths need a data source manager with read-thru enabled,
     * otherwise a miss returns null. The flag filled in by the resync is kept only in a local
     * variable.
     */
    @Override
    public CacheEntry Get(Object key, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException {
        CacheEntry entry = null;
        BitSet flag = null;
        try {
            flag = new BitSet();
            ReadThruOptions readOptions;
            if (operationContext.Contains(OperationContextFieldName.ReadThruOptions)) {
                Object optionValue = operationContext.GetValueByField(OperationContextFieldName.ReadThruOptions);
                readOptions = optionValue instanceof ReadThruOptions ? (ReadThruOptions) optionValue : null;
            } else {
                // Without a ReadThruOptions field the mode defaults to None, so a plain read tries
                // the local cache first.
                readOptions = new ReadThruOptions(ReadMode.None);
            }

            // ReadThruForced applies only when read-thru is enabled. Otherwise the call falls to
            // the local read, just as under ReadMode.None.
            if (readOptions.getReadMode() == ReadMode.ReadThruForced && getContext().getDsMgr() != null && getContext().getDsMgr().getIsReadThruEnabled()) {
                RefObject<CacheEntry> entryOutRef = new RefObject(null);
                RefObject<BitSet> flagRef = new RefObject(flag);
                // A non-String key is passed as null. The result is taken from entryOutRef after
                // the call.
                getContext().getDsMgr().ResyncCacheItem(key instanceof String ? (String) key : null, entryOutRef, flagRef, null, null, ClientCacheReadThru, operationContext);
                flag = flagRef.argvalue;
                entry = entryOutRef.argvalue;
            } else {
                entry = super.Get(key, operationContext);

                // Only a local miss triggers the resync. A local hit never contacts the data
                // source.
                if (entry == null && getContext().getDsMgr() != null && getContext().getDsMgr().getIsReadThruEnabled()) {
                    RefObject<CacheEntry> entryOutRef = new RefObject(null);
                    RefObject<BitSet> flagRef = new RefObject(flag);
                    getContext().getDsMgr().ResyncCacheItem(key instanceof String ? (String) key : null, entryOutRef, flagRef, null, null, ClientCacheReadThru, operationContext);
                    flag = flagRef.argvalue;
                    entry = entryOutRef.argvalue;
                }
            } 
            return entry;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same read-through pattern as Get, with group and subGroup passed both to the parent read and
     * to ResyncCacheItem. The version, lockId and lockDate refs go only to the parent read, so the
     * forced path leaves them untouched.
     */
    @Override
    public CacheEntry GetGroup(Object key, String group, String subGroup, RefObject<Long> version, RefObject<Object> lockId, RefObject<Date> lockDate, LockExpiration lockExpiration, LockAccessType accessType, OperationContext operationContext) throws CacheException {
        BitSet flag = null;
        try {
            flag = new BitSet();
            ReadThruOptions readOptions;
            if (operationContext.Contains(OperationContextFieldName.ReadThruOptions)) {
                Object optionValue = operationContext.GetValueByField(OperationContextFieldName.ReadThruOptions);
                readOptions = optionValue instanceof ReadThruOptions ? (ReadThruOptions) optionValue : null;
            } else {
                readOptions = new ReadThruOptions(ReadMode.None);
            }
            CacheEntry entry;
            if (readOptions.getReadMode() == ReadMode.ReadThruForced && getContext().getDsMgr() != null && getContext().getDsMgr().getIsReadThruEnabled()) {
                // GroupInfo is added to the context before each resync, so the group travels both
                // in the context and as arguments.
                operationContext.Add(OperationContextFieldName.GroupInfo, new GroupInfo(group, subGroup));
                RefObject<CacheEntry> entryOutRef = new RefObject(null);
                RefObject<BitSet> flagRef = new RefObject(flag);
                getContext().getDsMgr().ResyncCacheItem(key instanceof String ? (String) key : null, entryOutRef, flagRef, group, subGroup, ClientCacheReadThru, operationContext);
                flag = flagRef.argvalue;
                entry = entryOutRef.argvalue;
            } else {
                entry = super.GetGroup(key, group, subGroup, version, lockId, lockDate, lockExpiration, accessType, operationContext);
                if (entry == null && getContext().getDsMgr() != null && getContext().getDsMgr().getIsReadThruEnabled()) {
                    operationContext.Add(OperationContextFieldName.GroupInfo, new GroupInfo(group, subGroup));
                    RefObject<CacheEntry> entryOutRef = new RefObject(null);
                    RefObject<BitSet> flagRef = new RefObject(flag);
                    getContext().getDsMgr().ResyncCacheItem(key instanceof String ? (String) key : null, entryOutRef, flagRef, group, subGroup, ClientCacheReadThru, operationContext);
                    flag = flagRef.argvalue;
                    entry = entryOutRef.argvalue;
                }
            }
            return entry;
        } catch (LockingException e) {
            throw new LockingException (e);
        } catch (GeneralFailureException e) {
            throw new GeneralFailureException(e);
        } catch (StateTransferException e) {
            // StateTransferException is rebuilt from its message only, so the original exception
            // is not attached as a cause.
            throw new StateTransferException(e.getMessage());
        } catch (OperationFailedException e) {
            throw new OperationFailedException(e);
        } catch (Exception e) {
            // Any exception not listed above becomes CacheException.
            throw new CacheException(e);
        }
    }

    /**
     * Same flow as Get(key, operationContext), with isUserOperation forwarded to the parent read.
     */
    @Override
    public CacheEntry Get(Object key, boolean isUserOperation, OperationContext operationContext) throws CacheException {
        BitSet flag = null;
        try {
            flag = new BitSet();
            ReadThruOptions readOptions;
            if (operationContext.Contains(OperationContextFieldName.ReadThruOptions)) {
                Object optionValue = operationContext.GetValueByField(OperationContextFieldName.ReadThruOptions);
                readOptions = optionValue instanceof ReadThruOptions ? (ReadThruOptions) optionValue : null;
            } else {
                readOptions = new ReadThruOptions(ReadMode.None);
            }

            CacheEntry entry;
            if (readOptions.getReadMode() == ReadMode.ReadThruForced && getContext().getDsMgr() != null && getContext().getDsMgr().getIsReadThruEnabled()) {

                RefObject<CacheEntry> entryOutRef = new RefObject(null);
                RefObject<BitSet> flagRef = new RefObject(flag);
                try {
                    getContext().getDsMgr().ResyncCacheItem(key instanceof String ? (String) key : null, entryOutRef, flagRef, null, null, ClientCacheReadThru, operationContext);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                flag = flagRef.argvalue;
                entry = entryOutRef.argvalue;
            } else {
                entry = super.Get(key, isUserOperation, operationContext);

                if (entry == null && getContext().getDsMgr() != null && getContext().getDsMgr().getIsReadThruEnabled()) {
                    RefObject<CacheEntry> entryOutRef = new RefObject(null);
                    RefObject<BitSet> flagRef = new RefObject(flag);
                    getContext().getDsMgr().ResyncCacheItem(key instanceof String ? (String) key : null, entryOutRef, flagRef, null, null, ClientCacheReadThru, operationContext);
                    flag = flagRef.argvalue;
                    entry = entryOutRef.argvalue;
                }
            }
            return entry;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads locally without taking a local lock. The parent gets MATCH_VERSION when that is asked
     * and DONT_ACQUIRE for every other access type, with l1 lock refs that are separate from the
     * caller's. After any read-thru, a MATCH_VERSION request whose version differs from the
     * entry's returns null, and version is set to the entry's version either way. Locks are then
     * decided by the IClientCacheReadThru provider: ACQUIRE drops the entry if the lock is
     * refused, and DONT_ACQUIRE drops it if the key is locked there.
     */
    @Override
    public CacheEntry Get(Object key, boolean isUserOperation, RefObject<Long> version, RefObject<Object> lockId, RefObject<Date> lockDate, LockExpiration lockExpiration, LockAccessType accessType, OperationContext operationContext) {
        Object l1LockId = null;
        Date l1LockDate = new Date();
        LockExpiration l1LockExpiration = new LockExpiration();
        CacheEntry entry = null;
        BitSet flag = null;
        try {
            flag = new BitSet();
            ReadThruOptions readOptions;
            if (operationContext.Contains(OperationContextFieldName.ReadThruOptions)) {
                Object optionValue = operationContext.GetValueByField(OperationContextFieldName.ReadThruOptions);
                readOptions = optionValue instanceof ReadThruOptions ? (ReadThruOptions) optionValue : null;
            } else {
                readOptions = new ReadThruOptions(ReadMode.None);
            }

            if (readOptions.getReadMode() == ReadMode.ReadThruForced && getContext().getDsMgr() != null && getContext().getDsMgr().getIsReadThruEnabled()) {
                RefObject<CacheEntry> entryOutRef = new RefObject(null);
                RefObject<BitSet> flagRef = new RefObject(flag);
                getContext().getDsMgr().ResyncCacheItem(key instanceof String ? (String) key : null, entryOutRef, flagRef, null, null, ClientCacheReadThru, operationContext);
                flag = flagRef.argvalue;
                entry = entryOutRef.argvalue;
            } else {
                if (accessType == LockAccessType.MATCH_VERSION) {
                    RefObject<Object> l1LockIdRef = new RefObject(l1LockId);
                    RefObject<Date> l1LockDateRef = new RefObject(l1LockDate);
                    entry = super.Get(key, version, l1LockIdRef, l1LockDateRef, l1LockExpiration, LockAccessType.MATCH_VERSION, operationContext);
                    l1LockDate = l1LockDateRef.argvalue;
                    l1LockId = l1LockIdRef.argvalue;
                } else {

                    RefObject<Object> l1LockIdRef = new RefObject(l1LockId);
                    RefObject<Date> l1LockDateRef = new RefObject(l1LockDate);
                    entry = super.Get(key, version, l1LockIdRef, l1LockDateRef, l1LockExpiration, LockAccessType.DONT_ACQUIRE, operationContext);
                    l1LockDate = l1LockDateRef.argvalue;
                    l1LockId = l1LockIdRef.argvalue;
                }

                if (entry == null && getContext().getDsMgr() != null && getContext().getDsMgr().getIsReadThruEnabled()) {
                    RefObject<CacheEntry> entryOutRef = new RefObject(null);
                    RefObject<BitSet> flagRef = new RefObject(flag);
                    getContext().getDsMgr().ResyncCacheItem(key instanceof String ? (String) key : null, entryOutRef, flagRef, null, null, ClientCacheReadThru, operationContext);
                    flag = flagRef.argvalue;
                    entry = entryOutRef.argvalue;
                }
            } 
        } catch (LockingException e) {
            throw new RuntimeException(e);
        } catch (GeneralFailureException e) {
            throw new RuntimeException(e);
        } catch (OperationFailedException e) {
            throw new RuntimeException(e);
        } catch (CacheException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (entry != null) {
            long entryVersion = entry.getVersion();

            // if version doesn't match, return null
            if (accessType == LockAccessType.MATCH_VERSION) {
                // Example: the caller passes version 7 and the entry holds 9, so the entry is
                // dropped and version becomes 9. With 9 against 9 the entry is kept and version
                // stays 9.
                if (version.argvalue != entry.getVersion()) {
                    entry = null;
                }
            }

            version.argvalue = entryVersion;
        }

        if (entry != null) {
            boolean isLocked = false;
            // With no provider the entry is returned without any lock check, even for ACQUIRE.
            if (getClientCacheReadThruProvider() != null) {
                if (accessType == LockAccessType.ACQUIRE) {
                    if (lockExpiration != null) {
                        // The TTL of lockExpiration is passed as the lock time. A null
                        // lockExpiration asks for TimeSpan.Zero.
                        isLocked = getClientCacheReadThruProvider().Lock(key, lockId, lockDate, lockExpiration.getTTL());
                    } else {
                        isLocked = getClientCacheReadThruProvider().Lock(key, lockId, lockDate, TimeSpan.Zero);
                    }
                    if (!isLocked) {
                        entry = null;
                    }
                } else if (accessType == LockAccessType.DONT_ACQUIRE) {
                    // A key locked at the provider makes a DONT_ACQUIRE read return null.
                    // MATCH_VERSION and other access types skip the provider entirely.
                    isLocked = getClientCacheReadThruProvider().IsLocked(key, lockId, lockDate);
                    if (isLocked) {
                        entry = null;
                    }
                }
            }
        }
        return entry;
    }

    /**
     * Same flow as the overload above, but checked exceptions are kept: the listed types are
     * rethrown as new instances of the same type, and any other exception becomes
     * OperationFailedException. The version check differs. A mismatch drops the entry only when
     * the read mode is None, so a result under any other mode is kept even when its version
     * differs.
     */
    @Override
    public CacheEntry Get(Object key, RefObject<Long> version, RefObject<Object> lockId, RefObject<Date> lockDate, LockExpiration lockExpiration, LockAccessType accessType, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException {
        Object l1LockId = null;
        Date l1LockDate = new Date();
        LockExpiration l1LockExpiration = new LockExpiration();
        CacheEntry entry = null;
        BitSet flag = null;
        ReadThruOptions readOptions;
        try {
            flag = new BitSet();
            if (operationContext.Contains(OperationContextFieldName.ReadThruOptions)) {
                Object optionValue = operationContext.GetValueByField(OperationContextFieldName.ReadThruOptions);
                readOptions = optionValue instanceof ReadThruOptions ? (ReadThruOptions) optionValue : null;
            } else {
                readOptions = new ReadThruOptions(ReadMode.None);
            }

            if (readOptions.getReadMode() == ReadMode.ReadThruForced && getContext().getDsMgr() != null && getContext().getDsMgr().getIsReadThruEnabled()) {
                RefObject<CacheEntry> entryOutRef = new RefObject(null);
                RefObject<BitSet> flagRef = new RefObject(flag);
                getContext().getDsMgr().ResyncCacheItem(key instanceof String ? (String) key : null, entryOutRef, flagRef, null, null, ClientCacheReadThru, operationContext);
                flag = flagRef.argvalue;
                entry = entryOutRef.argvalue;
            } else {
                if (accessType == LockAccessType.MATCH_VERSION) {
                    RefObject<Object> l1LockIdRef = new RefObject(l1LockId);
                    RefObject<Date> l1LockDateRef = new RefObject(l1LockDate);
                    entry = super.Get(key, version, l1LockIdRef, l1LockDateRef, l1LockExpiration, LockAccessType.MATCH_VERSION, operationContext);
                    l1LockDate = l1LockDateRef.argvalue;
                    l1LockId = l1LockIdRef.argvalue;
                } else {

                    RefObject<Object> l1LockIdRef = new RefObject(l1LockId);
                    RefObject<Date> l1LockDateRef = new RefObject(l1LockDate);
                    entry = super.Get(key, version, l1LockIdRef, l1LockDateRef, l1LockExpiration, LockAccessType.DONT_ACQUIRE, operationContext);
                    l1LockDate = l1LockDateRef.argvalue;
                    l1LockId = l1LockIdRef.argvalue;
                }

                if (entry == null && getContext().getDsMgr() != null && getContext().getDsMgr().getIsReadThruEnabled()) {
                    RefObject<CacheEntry> entryOutRef = new RefObject(null);
                    RefObject<BitSet> flagRef = new RefObject(flag);
                    getContext().getDsMgr().ResyncCacheItem(key instanceof String ? (String) key : null, entryOutRef, flagRef, null, null, ClientCacheReadThru, operationContext);
                    flag = flagRef.argvalue;
                    entry = entryOutRef.argvalue;
                }
            }
            
        } catch (LockingException e) {
            throw new LockingException(e);
        } catch (GeneralFailureException e) {
            throw new GeneralFailureException(e);
        } catch (OperationFailedException e) {
            throw new OperationFailedException(e);
        } catch (CacheException e) {
            throw new CacheException(e);
        } catch (Exception e) {
            throw new OperationFailedException(e);
        }
        if (entry != null) {
            long itemVersion = entry.getVersion();

            // if version doesn't match, return null
            if (accessType == LockAccessType.MATCH_VERSION) {
                // Example: version 7 against entry version 9 drops the entry under ReadMode.None.
                // Under ReadThruForced the entry is returned and version becomes 9.
                if (version.argvalue != entry.getVersion() && readOptions.getReadMode() == ReadMode.None) {
                    entry = null;
                }
            }

            version.argvalue = itemVersion;
        }

        if (entry != null) {
            boolean isLocked = false;
            if (getClientCacheReadThruProvider() != null) {
                if (accessType == LockAccessType.ACQUIRE) {
                    if (lockExpiration != null) {
                        isLocked = getClientCacheReadThruProvider().Lock(key, lockId, lockDate, lockExpiration.getTTL());
                    } else {
                        isLocked = getClientCacheReadThruProvider().Lock(key, lockId, lockDate, TimeSpan.Zero);
                    }
                    if (!isLocked) {
                        entry = null;
                    }
                } else if (accessType == LockAccessType.DONT_ACQUIRE) {
                    isLocked = getClientCacheReadThruProvider().IsLocked(key, lockId, lockDate);
                    if (isLocked) {
                        entry = null;
                    }
                }
            }
        }
        return entry;
    }

    /**
     * Reads many keys. Keys found locally are replaced in the table by CompressedValueEntry
     * values, and keys the parent did not return are resynced in one ResyncCacheItem call that
     * writes into the same table. Unlike the single-key reads, this checks only that a data source
     * manager exists, not getIsReadThruEnabled. ReadThruForced sends all keys to the data source
     * and skips the local read.
     */
    @Override
    public HashMap Get(Object[] keys, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException, StateTransferException {
        HashMap table = null;
        CacheEntry[] entries = null;
        ReadThruOptions readOptions;
        if (operationContext.Contains(OperationContextFieldName.ReadThruOptions)) {
            Object optionValue = operationContext.GetValueByField(OperationContextFieldName.ReadThruOptions);
            readOptions = optionValue instanceof ReadThruOptions ? (ReadThruOptions) optionValue : null;
        } else {
            readOptions = new ReadThruOptions(ReadMode.None);
        }
        entries = new CacheEntry[keys.length];

        // keys must be a String array at runtime for the cast below. The table starts empty and is
        // filled only by the resync, with all flags starting null.
        if (readOptions.getReadMode() == ReadMode.ReadThruForced && getContext().getDsMgr() != null) {
            BitSet[] flags = new BitSet[keys.length];
            table = new HashMap();
            getContext().getDsMgr().ResyncCacheItem(table, (String[]) keys, entries, flags, ClientCacheReadThru, operationContext);
        } else {
            table = super.Get(keys, operationContext);
            // Holds the positions of missing keys in its first counter slots. Example: keys a, b,
            // c with only b found gives resyncIndexes [0, 2, 0] and counter 2.
            int[] resyncIndexes = new int[keys.length];
            int counter = 0;
            for (int i = 0; i < keys.length; i++) {
                // A key present with a null value is left as it is and is not resynced. Only keys
                // the parent did not return at all count as missing.
                if (table.containsKey(keys[i])) {
                    if (table.get(keys[i]) != null) {
                        CacheEntry entry = table.get(keys[i]) instanceof CacheEntry ? (CacheEntry) table.get(keys[i]) : null;
                        // Callers receive flag, type and value in a CompressedValueEntry rather
                        // than the CacheEntry itself.
                        CompressedValueEntry val = new CompressedValueEntry();
                        val.setFlag(entry.getFlag());
                        val.setType(entry.getType());
                        val.setValue(entry.getValue());
                        table.put(keys[i], val);
                    }
                } else {
                    resyncIndexes[counter++] = i;
                }
            }

            if (counter > 0 && getContext().getDsMgr() != null) // some keys not found in cache
            {
                if (readOptions.getReadMode() != ReadMode.ReadThruForced) {
                    // failedKeys, flags and the first counter slots of entries line up by
                    // position, so ResyncCacheItem sees failedKeys[i] together with entries[i] and
                    // flags[i].
                    String[] failedKeys = new String[counter];
                    BitSet[] flags = new BitSet[counter];

                    for (int i = 0; i < counter; i++) {
                        int index = resyncIndexes[i];
                        failedKeys[i] = keys[index] instanceof String ? (String) keys[index] : null;
                        // Keys at resync indexes are absent from the table, so the entry is null
                        // here and a fresh BitSet is used as the flag. Only the first counter
                        // slots of entries are filled.
                        entries[i] = table.get(keys[index]) instanceof CacheEntry ? (CacheEntry) table.get(keys[index]) : null;
                        flags[i] = entries[i] == null ? new BitSet() : entries[i].getFlag();
                    }

                    // Resynced values are written into the same table that is returned, next to
                    // the local hits.
                    getContext().getDsMgr().ResyncCacheItem(table, failedKeys, entries, flags, ClientCacheReadThru, operationContext);
                }
            }
        }
        return table;
    }

    /**
     * The provider manager is looked up by the lowercased read-thru name. This returns null when
     * there is no data source manager or the reader does not implement IClientCacheReadThru, and
     * the lock checks in Get are then skipped.
     */
    private IClientCacheReadThru getClientCacheReadThruProvider() {
        ReadThruProviderMgr providerMgr = getContext().getDsMgr() == null ? null : getContext().getDsMgr().getReadThruProviderMgr(ClientCacheReadThru.toLowerCase());
        if (providerMgr != null && providerMgr.getDsReader() instanceof IClientCacheReadThru) {
            return (IClientCacheReadThru) providerMgr.getDsReader();
        } else {
            return null;
        }
    }

    /**
     * Converts values between client and cache form. Client-bound data passes through untouched. A
     * cache-bound UserBinaryObject is joined into one byte array, decompressed when the flag says
     * so, and decrypted when the cache implementation is not in-process.
     */
    public static class OutprocDataFormatService implements IDataFormatService {

        /**
         * Supplies the cache implementation and the serialization context, both read on every
         * GetCacheData call.
         */
        private CacheRuntimeContext _context;

        public OutprocDataFormatService(CacheRuntimeContext context) {
            _context = context;
        }

        @Override
        public final Object GetClientData(Object data, RefObject<BitSet> flag) {
            // Returns data unchanged. The flag is neither read nor set.
            return data;
        }

        @Override
        public final Object GetCacheData(Object data, BitSet flag) {
            // Only a UserBinaryObject is converted. Any other value is returned as given.
            if (data instanceof UserBinaryObject) {
                byte[] serializedObject = ((UserBinaryObject) data).getFullObject();
                // bit 2 marks compressed data
                if (flag.IsAnyBitSet((byte) 2)) {
                    try {
                        // Decompression runs before decryption, and the flag is passed on to the
                        // decompressor.
                        serializedObject = CompressionUtil.Decompress(serializedObject, flag);
                    } catch (Exception e) {
                        // Decompression failures are rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                }

                // Decryption uses the serialization context and runs only when the cache
                // implementation reports it is not in-process. In-process caches get the
                // decompressed bytes as they are.
                if (!this._context.getCacheImpl().getIsInProc()) {
                    serializedObject = EncryptionUtil.DecryptData(serializedObject, _context.getSerializationContext());
                }
                return serializedObject;
            }
            return data;
        }

        @Override
        public final <T> T GetCacheData(Object data, BitSet flag, UserObjectType userObjectType) {
            // userObjectType is not used. The result is cast to T unchecked, so a wrong T fails
            // with ClassCastException where the caller assigns it.
            return (T) GetCacheData(data, flag);
        }
    }
}
