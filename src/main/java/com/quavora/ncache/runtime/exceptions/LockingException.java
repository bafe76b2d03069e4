package com.quavora.ncache.runtime.exceptions;

/** A lock held on an item prevents the operation. */
public class LockingException extends CacheException {

    public LockingException(String message) {
        super(message);
    }

    public LockingException(Exception cause) {
        super(cause);
    }
}
