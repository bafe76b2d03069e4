/*
 * Holds the key and cache id of an item in another cache that a local item is kept in sync with,
 * together with the sync cache handle and the credentials for it. GetStatus asks a
 * CacheSyncManager for the state of that key and cache id pair. The compact serialize and
 * deserialize pair carries only cache id, key and cache, in that order, so userId and password are
 * not part of the serialized form and are null after deserialize.
 */
package Quavora.NCache.Caching.CacheSynchronization;

import Quavora.NCache.Common.EncryptionUtil;

import com.quavora.ncache.serialization.core.io.ICompactSerializable;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;
import java.io.Serializable;

@Deprecated
public class CacheSyncDependency implements ICompactSerializable, Serializable {

    private String _key;
    private String _cacheId;
    private ISyncCache _cache;
    private String userId;
    private String password;

    public CacheSyncDependency() {
    }

    public CacheSyncDependency(String cacheId, String key, ISyncCache cache, String userid, byte[] password) {
        this._key = key;
        this._cacheId = cacheId;
        this._cache = cache;
        this.userId = userid;
        // The password arrives as bytes and is stored after EncryptionUtil.Decrypt, so getPassword
        // returns the decrypted string.
        this.password = EncryptionUtil.Decrypt(password);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public final String getKey() {
        return _key;
    }

    public final void setKey(String value) {
        _key = value;
    }

    public final String getCacheId() {
        // The id is lower-cased on every read, so ids set as "MyCache" and "mycache" give the same
        // sync lookup, while the stored field keeps its original case.
        return _cacheId != null ? _cacheId.toLowerCase() : null;
    }

    public final void setCacheId(String value) {
        _cacheId = value;
    }

    public final ISyncCache getSyncCache() {
        return _cache;
    }

    public final void setSyncCache(ISyncCache value) {
        _cache = value;
    }

    public final DependencyStatus GetStatus(CacheSyncManager synchronizer) {
        // With no synchronizer there is nothing to check against, so the dependency counts as
        // Expired.
        DependencyStatus status = DependencyStatus.Expired;
        if (synchronizer != null) {
            status = synchronizer.GetDependencyStatus(new CacheSyncManager.SyncItem(getKey(), getCacheId()));
        }
        return status;
    }

    @Override
    public final void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException {
        // Reads must follow the write order of serialize: cache id, key, cache. A value of an
        // unexpected type becomes null instead of raising a cast error.
        Object cacheId = reader.readObject();
        _cacheId = cacheId instanceof String ? (String) cacheId : null;
        Object key = reader.readObject();
        _key = key instanceof String ? (String) key : null;
        Object cache = reader.readObject();
        _cache = cache instanceof ISyncCache ? (ISyncCache) cache : null;
    }

    @Override
    public final void serialize(NCacheObjectOutput writer) throws IOException {
        writer.writeObject(_cacheId);
        writer.writeObject(_key);
        writer.writeObject(_cache);
    }
}
