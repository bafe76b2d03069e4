/*
 * Holds one data structure for a provider, with its kind and either its content or, for counters,
 * a long value. The constructor picks which field is filled; the setters change them independently
 * and keep no link between type and content.
 */
package com.quavora.ncache.runtime.datasourceprovider;

import com.quavora.ncache.runtime.exceptions.OperationFailedException;

/** A data structure (list, queue, set, map or counter) as a provider reads or writes it. */
public class ProviderDataStructureItem<T> extends ProviderItemBase {

    private DistributedDataStructureType type;
    private T data;
    private long counter;

    public ProviderDataStructureItem(DistributedDataStructureType type) {
        this.type = type;
    }

    /**
     * Counter form: type is Counter and data stays null.
     */
    public ProviderDataStructureItem(long counter) {
        this.type = DistributedDataStructureType.Counter;
        this.counter = counter;
    }

    /**
     * Data form leaves counter at 0; callers must catch or declare OperationFailedException.
     */
    public ProviderDataStructureItem(T data, DistributedDataStructureType type) throws OperationFailedException {
        this.data = data;
        this.type = type;
    }

    public DistributedDataStructureType getType() {
        return type;
    }

    public void setType(DistributedDataStructureType value) {
        type = value;
    }

    public T getData() {
        return data;
    }

    public void setData(T value) {
        data = value;
    }

    public long getCounter() {
        return counter;
    }

    public void setCounter(long value) {
        counter = value;
    }
}
