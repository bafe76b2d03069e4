/*
 * Carries one cache item change to a write-through provider: the key, the item, the kind of change
 * and the retry count.
 */
package com.quavora.ncache.runtime.datasourceprovider;

/** A cache item operation handed to a write-through provider. */
public class WriteOperation {

    private String key;
    private ProviderCacheItem providerCacheItem;
    private WriteOperationType operationType;
    private int retryCount;

    /**
     * Leaves references null and the retry count 0 for the setters to fill.
     */
    public WriteOperation() {
    }

    /**
     * Sets all four fields at once; the values are stored as given, without checks.
     */
    public WriteOperation(String key, ProviderCacheItem providerCacheItem, WriteOperationType operationType, int retryCount) {
        this.key = key;
        this.providerCacheItem = providerCacheItem;
        this.operationType = operationType;
        this.retryCount = retryCount;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        key = value;
    }

    /**
     * The item is returned by reference, so a provider's changes to it stay on this operation.
     */
    public ProviderCacheItem getProviderCacheItem() {
        return providerCacheItem;
    }

    public void setProviderCacheItem(ProviderCacheItem value) {
        providerCacheItem = value;
    }

    public WriteOperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(WriteOperationType value) {
        operationType = value;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int value) {
        retryCount = value;
    }
}
