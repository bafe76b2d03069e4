package Quavora.NCache.Caching.DatasourceProviders;

import Quavora.NCache.Caching.CacheSynchronization.CacheSyncDependency;
import Quavora.NCache.Caching.CacheSynchronization.ISyncCache;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.Locking.LockAccessType;

import com.quavora.ncache.common.caching.EntryType;
import com.quavora.ncache.runtime.datasourceprovider.ProviderCacheItem;

/**
 * ProviderCacheItem with cache-side metadata. Every field is a plain get/set with no checks, so
 * null is accepted wherever the type allows.
 */
public class InternalProviderCacheItem extends ProviderCacheItem {

    private ISyncCache _syncCache;
    private String _username;
    /**
     * Kept as the string it was given; unlike CacheSyncDependency there is no decrypt step here.
     */
    private String _pwd;
    /**
     * Both times default to when this object was constructed, not when the item is stored. The
     * getters return the same Date object, so changing it changes this item.
     */
    private java.util.Date _lastModifiedTime = new java.util.Date();
    private java.util.Date _creationTime = new java.util.Date();
    private Object _lockId;
    private LockAccessType _accessType;
    /**
     * Version, the collection flag and internal size start at 0 or false until set.
     */
    private long _version;
    private boolean _isCollectionItem;
    private EntryType _entryType;
    /**
     * Held as a plain string with no check against known data types.
     */
    private String _groupdataType;

    public InternalProviderCacheItem(Object data) {
        super(data);
    }

    /**
     * Gets group Data Type specified for this particular item
     */
    public final String getGroupDataType() {
        return _groupdataType;
    }

    /**
     * Sets group Data Type specified for this particular item
     */
    public final void setGroupDataType(String value) {
        _groupdataType = value;
    }

    /**
     * Gets the SyncCache for this item.
     */
    public final ISyncCache getSyncCache() {
        return _syncCache;
    }

    /**
     * Sets the SyncCache for this item.
     */
    public final void setSyncCache(ISyncCache value) {
        _syncCache = value;
    }

    /**
     * Gets the SyncCache Username for this item.
     */
    public final String getSyncCacheUserName() {
        return _username;
    }

    /**
     * Sets the SyncCache Username for this item.
     */
    public final void setSyncCacheUserName(String value) {
        _username = value;
    }

    /**
     * Gets the SyncCache Password for this item.
     */
    public final String getSyncCachePassword() {
        return _pwd;
    }

    /**
     * Sets the SyncCache Password for this item.
     */
    public final void setSyncCachePassword(String value) {
        _pwd = value;
    }

    /**
     * Get the last modified time for this item.
     */
    public final java.util.Date getLastModifiedTime() {
        return _lastModifiedTime;
    }

    /**
     * Set the last modified time for this item.
     */
    public final void setLastModifiedTime(java.util.Date value) {
        _lastModifiedTime = value;
    }

    /**
     * Get the creation time for this item.
     */
    public final java.util.Date getCreationTime() {
        return _creationTime;
    }

    /**
     * Set the creation time for this item.
     */
    public final void setCreationTime(java.util.Date value) {
        _creationTime = value;
    }

    /**
     * Get the access type information for this item.
     */
    public final LockAccessType getAccessType() {
        return _accessType;
    }

    /**
     * Set the access type information for this item.
     */
    public final void setAccessType(LockAccessType value) {
        _accessType = value;
    }

    /**
     * Version for this item.
     */
    public final long getVersion() {
        return _version;
    }

    /**
     * Version for this item.
     */
    public final void setVersion(long value) {
        _version = value;
    }

    /**
     * LockId for this item.
     */
    public final Object getLockId() {
        return _lockId;
    }

    /**
     * LockId for this item.
     */
    public final void setLockId(Object value) {
        _lockId = value;
    }
    private String ClientID;
    /**
     * Raw HashMap; key and value types are not checked at compile time. The getter returns this
     * map itself.
     */
    private java.util.HashMap queryInfo;
    /**
     * This BitSet is Quavora.NCache.Common.BitSet, not java.util.BitSet.
     */
    private BitSet flags;
    /**
     * Not computed from the data; it holds whatever the caller sets.
     */
    private int internalSize;

    /**
     * Get or Sets the ClientId of the item
     *
     */
    public final String getClientID() {
        return ClientID;
    }

    /**
     * Get or Sets the ClientId of the item
     *
     */
    public final void setClientID(String value) {
        ClientID = value;
    }

    /**
     * Get or Sets QueryInfo of the item
     *
     */
    public final java.util.HashMap getQueryInfo() {
        return queryInfo;
    }

    /**
     * Get or Sets QueryInfo of the item
     *
     */
    public final void setQueryInfo(java.util.HashMap value) {
        queryInfo = value;
    }

    /**
     * Gets or sets the flags of the item
     *
     */
    public final BitSet getFlags() {
        return flags;
    }

    /**
     * Gets or sets the flags of the item
     *
     */
    public final void setFlags(BitSet value) {
        flags = value;
    }

    /**
     * Gets or sets internal size of object. Only to be used internally
     *
     */
    public final int getInternalSize() {
        return internalSize;
    }

    /**
     * Gets or sets internal size of object. Only to be used internally
     *
     */
    public final void setInternalSize(int value) {
        internalSize = value;
    }

    /**
     * Separate from _syncCache, _username and _pwd above; setting one does not update the others.
     */
    private CacheSyncDependency syncDependency;

    /**
     * Gets or sets the synchronous CacheItem dependency
     *
     */
    public final CacheSyncDependency getSyncDependency() {
        return syncDependency;
    }

    /**
     * Gets or sets the synchronous CacheItem dependency
     *
     */
    public final void setSyncDependency(CacheSyncDependency value) {
        syncDependency = value;
    }

    /**
     * Get flag that states whether this is a collection item
     */
    public final boolean getIsCollectionItem() {
        return _isCollectionItem;
    }

    /**
     * Sets flag that states whether this is a collection item
     */
    public final void setIsCollectionItem(boolean value) {
        _isCollectionItem = value;
    }

    /**
     * Gets or Sets the Entry Type(Object or String) of the cache item
     *
     */
    public final EntryType getEntryType() {
        return _entryType;
    }

    /**
     * Gets or Sets the Entry Type(Object or String) of the cache item
     *
     */
    public final void setEntryType(EntryType value) {
        _entryType = value;
    }

}
