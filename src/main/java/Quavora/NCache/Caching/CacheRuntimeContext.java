package Quavora.NCache.Caching;

import Quavora.NCache.Caching.DatasourceProviders.DatasourceMgr;
import Quavora.NCache.Caching.Topologies.Local.LocalCacheImpl;
import Quavora.NCache.Common.Logger.ILogger;

/**
 * What the parts of one cache share: its logger, serialization context, data source manager and store.
 */
public class CacheRuntimeContext {

    private final ILogger _logger;
    private final String _serializationContext;
    private boolean _isDbSyncCoordinator;
    private DatasourceMgr _dsMgr;
    private LocalCacheImpl _cacheImpl;

    public CacheRuntimeContext(ILogger logger, String serializationContext, boolean isDbSyncCoordinator) {
        _logger = logger;
        _serializationContext = serializationContext;
        _isDbSyncCoordinator = isDbSyncCoordinator;
    }

    public final ILogger getNCacheLog() {
        return _logger;
    }

    public final String getSerializationContext() {
        return _serializationContext;
    }

    /**
     * True when this node registers sync dependencies with the remote caches.
     */
    public final boolean getIsDbSyncCoordinator() {
        return _isDbSyncCoordinator;
    }

    /**
     * Set when this node becomes the coordinator; CacheSyncManager.run then registers the
     * dependencies that waited.
     */
    public final void setIsDbSyncCoordinator(boolean value) {
        _isDbSyncCoordinator = value;
    }

    public final DatasourceMgr getDsMgr() {
        return _dsMgr;
    }

    public final void setDsMgr(DatasourceMgr value) {
        _dsMgr = value;
    }

    public final LocalCacheImpl getCacheImpl() {
        return _cacheImpl;
    }

    public final void setCacheImpl(LocalCacheImpl value) {
        _cacheImpl = value;
    }
}
