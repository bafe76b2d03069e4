/*
 * Wraps one queued write so that run sends the stored key, entry and operation code through the
 * context's DatasourceMgr.WriteThru to the named provider. It does so with a new, empty
 * OperationContext rather than the caller's.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.OpCode;
import Quavora.NCache.Caching.OperationContext;

/**
 * A write operation queued to run later through its write-thru provider.
 */
public class DSWriteBehindOperation implements Runnable {

    private final Object _key;
    private final CacheEntry _entry;
    private final OpCode _opCode;
    private final String _providerName;
    private final CacheRuntimeContext _context;
    private boolean _clientCacheImplementations;

    public DSWriteBehindOperation(String serializationContext, Object key, Object value, CacheEntry entry, OpCode opCode, String providerName, long delay, String taskId, String source, WriteBehindAsyncProcessor.TaskState state, CacheRuntimeContext context) {
        _key = key;
        _entry = entry;
        _opCode = opCode;
        _providerName = providerName;
        _context = context;
    }

    public void setClientCacheImplementations(boolean value) {
        _clientCacheImplementations = value;
    }

    @Override
    public void run() {
        // The key must be a String or the cast throws ClassCastException; the returned
        // OperationResult is not kept, and a name with no provider makes WriteThru return null
        // without any error.
        _context.getDsMgr().WriteThru((String) _key, _entry, _opCode, _providerName, new OperationContext());
    }
}
