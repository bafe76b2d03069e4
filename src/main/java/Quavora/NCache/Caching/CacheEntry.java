/*
 * Mutable holder for a cached value and its metadata: flags, version, lock data, expiration and
 * eviction hints, group, query info, sync dependency, timestamps and resync provider name.
 * Cache.Insert and DatasourceMgr.ResyncCacheItem build entries and fill them through setters, and
 * DatasourceMgr.ToProviderItem reads one back into a provider item. Entries are passed by
 * reference, and clone copies only the fields.
 */
package Quavora.NCache.Caching;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.CacheSynchronization.CacheSyncDependency;
import Quavora.NCache.Caching.DataGrouping.GroupInfo;
import Quavora.NCache.Caching.EvictionPolicies.EvictionHint;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.Locking.LockAccessType;

import com.quavora.ncache.common.caching.EntryType;

import java.util.Date;
import java.util.HashMap;

/**
 * An item as the cache stores it: the value and its metadata.
 */
public class CacheEntry implements Cloneable {

    private Object _value;
    /**
     * Starts as an empty BitSet, and setFlag keeps it non-null.
     */
    private BitSet _flag = new BitSet();
    /**
     * There is no setter, so every entry reports CacheItem.
     */
    private EntryType _type = EntryType.CacheItem;
    /**
     * Zero until set; DatasourceMgr passes it on as the provider item's version.
     */
    private long _version;
    private Object _lockId;
    private LockAccessType _lockAccessType;
    private ExpirationHint _expirationHint;
    private EvictionHint _evictionHint;
    private GroupInfo _groupInfo;
    private HashMap _queryInfo;
    private CacheSyncDependency _syncDependency;
    /**
     * Both timestamps are taken when the entry is constructed; the creation time has no setter,
     * while the modified time can be replaced, with null as well.
     */
    private Date _lastModifiedTime = new Date();
    private Date _creationTime = new Date();
    private String _resyncProviderName;

    public CacheEntry() {
    }

    /**
     * The eviction hint is set only here, since there is no setter for it.
     */
    public CacheEntry(Object value, ExpirationHint expirationHint, EvictionHint evictionHint) {
        _value = value;
        _expirationHint = expirationHint;
        _evictionHint = evictionHint;
    }

    /**
     * Shallow copy: the copy shares the value and every metadata object.
     */
    @Override
    public Object clone() {
        // The class implements Cloneable, so super.clone does not throw here, and the
        // AssertionError covers a case that cannot occur.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public final Object getValue() {
        return _value;
    }

    /**
     * Replaces only the value; the metadata stays as it was.
     */
    public final void setValue(Object value) {
        _value = value;
    }

    public final BitSet getFlag() {
        return _flag;
    }

    /**
     * A null flag resets to an empty one, so getFlag never returns null.
     */
    public final void setFlag(BitSet value) {
        _flag = value != null ? value : new BitSet();
    }

    public final EntryType getType() {
        return _type;
    }

    public final long getVersion() {
        return _version;
    }

    public final void setVersion(long value) {
        _version = value;
    }

    public final Object getLockId() {
        return _lockId;
    }

    public final void setLockId(Object value) {
        _lockId = value;
    }

    public final LockAccessType getLockAccessType() {
        return _lockAccessType;
    }

    public final void setLockAccessType(LockAccessType value) {
        _lockAccessType = value;
    }

    public final ExpirationHint getExpirationHint() {
        return _expirationHint;
    }

    public final void setExpirationHint(ExpirationHint value) {
        _expirationHint = value;
    }

    public final EvictionHint getEvictionHint() {
        return _evictionHint;
    }

    public final GroupInfo getGroupInfo() {
        return _groupInfo;
    }

    public final void setGroupInfo(GroupInfo value) {
        _groupInfo = value;
    }

    public final HashMap getQueryInfo() {
        return _queryInfo;
    }

    public final void setQueryInfo(HashMap value) {
        _queryInfo = value;
    }

    public final CacheSyncDependency getSyncDependency() {
        return _syncDependency;
    }

    public final void setSyncDependency(CacheSyncDependency value) {
        _syncDependency = value;
    }

    public final Date getLastModifiedTime() {
        return _lastModifiedTime;
    }

    public final void setLastModifiedTime(Date value) {
        _lastModifiedTime = value;
    }

    public final Date getCreationTime() {
        return _creationTime;
    }

    public final String getResyncProviderName() {
        return _resyncProviderName;
    }

    public final void setResyncProviderName(String value) {
        _resyncProviderName = value;
    }
}
