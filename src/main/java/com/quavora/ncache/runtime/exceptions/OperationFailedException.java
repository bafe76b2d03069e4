package com.quavora.ncache.runtime.exceptions;

/** A cache operation could not be done. */
public class OperationFailedException extends CacheException {

    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(Exception cause) {
        super(cause);
    }
}
