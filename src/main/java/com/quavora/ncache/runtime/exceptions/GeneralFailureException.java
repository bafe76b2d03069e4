package com.quavora.ncache.runtime.exceptions;

/** An unexpected failure inside the cache. */
public class GeneralFailureException extends CacheException {

    public GeneralFailureException(String message) {
        super(message);
    }

    public GeneralFailureException(Exception cause) {
        super(cause);
    }
}
