/*
 * Result a write-through provider returns for one write operation: the operation, a status, and
 * optionally an error message or exception, plus a flag asking the cache to update its copy.
 * Operation and status are fixed at construction; the rest can be absent.
 */
package com.quavora.ncache.runtime.datasourceprovider;

/** Outcome of a write operation on the data source. */
public class OperationResult {

    public enum Status {
        Success,
        Failure,
        FailureRetry
    }

    private final WriteOperation operation;
    private final Status operationStatus;
    private String error;
    private Exception exception;
    /**
     * Starts false and changes only through the setter.
     */
    private boolean updateInCache;

    public OperationResult(WriteOperation operation, Status operationStatus) {
        this.operation = operation;
        this.operationStatus = operationStatus;
    }

    /**
     * Chains to the two-argument form, so exception stays null when an error text is given.
     */
    public OperationResult(WriteOperation operation, Status operationStatus, String error) {
        this(operation, operationStatus);
        this.error = error;
    }

    /**
     * Likewise, error stays null here.
     */
    public OperationResult(WriteOperation operation, Status operationStatus, Exception exception) {
        this(operation, operationStatus);
        this.exception = exception;
    }

    public WriteOperation getOperation() {
        return operation;
    }

    public Status getOperationStatus() {
        return operationStatus;
    }

    public String getError() {
        return error;
    }

    public Exception getException() {
        return exception;
    }

    public boolean getUpdateInCache() {
        return updateInCache;
    }

    /** Asks the cache to store the item the provider returns in the operation. */
    public void setUpdateInCache(boolean value) {
        updateInCache = value;
    }
}
