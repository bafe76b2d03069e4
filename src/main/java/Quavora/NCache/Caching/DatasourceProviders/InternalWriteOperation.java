package Quavora.NCache.Caching.DatasourceProviders;

import com.quavora.ncache.runtime.datasourceprovider.ProviderCacheItem;
import com.quavora.ncache.runtime.datasourceprovider.WriteOperation;
import com.quavora.ncache.runtime.datasourceprovider.WriteOperationType;
import com.quavora.ncache.runtime.events.EventDataFilter;

/**
 * WriteOperation with routing and callback data. Only the constructor arguments reach the base
 * class; the rest lives here.
 */
public class InternalWriteOperation extends WriteOperation {

    /**
     * Denotes which store action is perforemd.
     */
    public enum WriteOption {

        /**
         * None of the stores are involved
         */
        None,
        /**
         * Cache is synced with store synchronously
         */
        WriteThru,
        /**
         * Cache in synced with store asynchronously
         */
        WriteBehind;

        /**
         * Indicates the number of bits required to serialize this option.
         *
         */
        public static final int SIZE = 32; //bits

        public int getValue() {
            // The value is the ordinal: None 0, WriteThru 1, WriteBehind 2. Reordering or
            // inserting constants changes the value of every later one.
            return this.ordinal();
        }

        public static WriteOption forValue(int value) {
            // No range check; a value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            return values()[value];
        }
    }
    /**
     * Stores store chain mode.
     */
    private WriteOption _writeOption = WriteOption.None;
    /**
     * Provider name
     */
    private String _providerName;
    /**
     * ClientId of this operation
     */
    private String _clientId;
    /**
     * Call backId for items update from cache ensure fairness for ItemUpdated
     * Callbacks
     */
    private short _clientUpdateCallbackID = -1;
    /**
     * Call backId for items update from cache ensure fairness for ItemRemoved
     * Callbacks
     */
    private short _clientRemoveCallbackID = -1;
    /**
     * Call backId for items update from store ensure fairness for Datasource
     * Item Updated Callbacks
     */
    private short _clientDSCallbackID = -1;
    /**
     * Filter for CacheItemUpdated Callback
     */
    private EventDataFilter _clientUpdateCallbackFilter;
    /**
     * Filter for CacheItemRemoved Callback
     */
    private EventDataFilter _clientRemoveCallbackFilter;
    /**
     * Version of the Item in L2Cache
     */
    private long _itemVersion;

    /**
     * Creates an instanceof InternalWriteOperation
     *
     * @param key Key of the entry
     * @param cacheItem Cache item value
     * @param opType Type of operation
     * @param retryCount retry count
     */
    public InternalWriteOperation(String key, ProviderCacheItem cacheItem, WriteOperationType opType, int retryCount) {
        // The write option starts as None and the three callback ids as -1 until their setters are
        // called.
        super(key, cacheItem, opType, retryCount);
    }

    /**
     * Gets store chain mode.It is assumed that all stores in the list will be
     * read only or read write.A mix of read only and read write stores is not
     * allowed.
     */
    public final WriteOption getOperationWriteOption() {
        return _writeOption;
    }

    /**
     * Sets store chain mode.It is assumed that all stores in the list will be
     * read only or read write.A mix of read only and read write stores is not
     * allowed.
     */
    public final void setOperationWriteOption(WriteOption value) {
        _writeOption = value;
    }

    /**
     * Gets the provider name
     */
    public final String getProviderName() {
        return _providerName;
    }

    /**
     * Sets the provider name
     */
    public final void setProviderName(String value) {
        _providerName = value;
    }

    /**
     * Gets the ClientId of this operation
     */
    public final String getClientID() {
        return _clientId;
    }

    /**
     * Sets the ClientId of this operation
     */
    public final void setClientID(String value) {
        _clientId = value;
    }

    /**
     * Gets the CallbackId for ItemUpdated
     */
    public final short getClientUpdateCallbackId() {
        return _clientUpdateCallbackID;
    }

    /**
     * Sets the CallbackId for ItemUpdated
     */
    public final void setClientUpdateCallbackId(short value) {
        // Ids are shorts, so callers holding wider values must narrow them first.
        _clientUpdateCallbackID = value;
    }

    /**
     * Gets the Update Callbackfilter for filtering the events
     */
    public final EventDataFilter getClientUpdateCallbackFilter() {
        return _clientUpdateCallbackFilter;
    }

    /**
     * Sets the Update Callbackfilter for filtering the events
     */
    public final void setClientUpdateCallbackFilter(EventDataFilter value) {
        _clientUpdateCallbackFilter = value;
    }

    /**
     * Gets the CallbackId for ItemRemoved
     */
    public final short getClientRemoveCallbackId() {
        return _clientRemoveCallbackID;
    }

    /**
     * Sets the CallbackId for ItemRemoved
     */
    public final void setClientRemoveCallbackId(short value) {
        _clientRemoveCallbackID = value;
    }

    /**
     * Gets the Remove Callbackfilter for filtering the events
     */
    public final EventDataFilter getClientRemoveCallbackFilter() {
        return _clientRemoveCallbackFilter;
    }

    /**
     * Sets the Remove Callbackfilter for filtering the events
     */
    public final void setClientRemoveCallbackFilter(EventDataFilter value) {
        _clientRemoveCallbackFilter = value;
    }

    /**
     * Gets the CallbackId for DataSource item Updated.
     */
    public final short getClientDsCallbackId() {
        return _clientDSCallbackID;
    }

    /**
     * Sets the CallbackId for DataSource item Updated.
     */
    public final void setClientDsCallbackId(short value) {
        _clientDSCallbackID = value;
    }

    /**
     * Gets Version of cache item are in Cache.
     *
     */
    public final long getL2CacheItemVersion() {
        // Returns 0 until setL2CacheItemVersion is called.
        return _itemVersion;
    }

    /**
     * Sets Version of cache item are in Cache.
     *
     */
    public final void setL2CacheItemVersion(long value) {
        _itemVersion = value;
    }
}
