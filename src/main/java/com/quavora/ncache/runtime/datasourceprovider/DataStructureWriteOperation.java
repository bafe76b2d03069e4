/*
 * Mutable bean describing one data structure change for a write-through provider: the key, the
 * kind of change, the structure type, the item, and how often it has been retried.
 */
package com.quavora.ncache.runtime.datasourceprovider;

/** A data structure operation handed to a write-through provider. */
public class DataStructureWriteOperation {

    private String key;
    private int retryCount;
    private DataStructureOperationType operationType;
    private DistributedDataStructureType dataType;
    private ProviderDataStructureItem<?> providerItem;

    /**
     * Leaves every reference null and the retry count 0 until the setters run.
     */
    public DataStructureWriteOperation() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        key = value;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int value) {
        retryCount = value;
    }

    public DataStructureOperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(DataStructureOperationType value) {
        operationType = value;
    }

    public DistributedDataStructureType getDataType() {
        return dataType;
    }

    public void setDataType(DistributedDataStructureType value) {
        dataType = value;
    }

    public ProviderDataStructureItem<?> getProviderItem() {
        return providerItem;
    }

    /**
     * The item is typed with a wildcard, so any element type is accepted; it is kept by reference,
     * not copied.
     */
    public void setProviderItem(ProviderDataStructureItem<?> value) {
        providerItem = value;
    }
}
