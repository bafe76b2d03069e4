/*
 * Checked root of the cache exceptions, built from either a message or a wrapped cause.
 */
package com.quavora.ncache.runtime.exceptions;

/** Base of the cache exceptions. */
public class CacheException extends Exception {

    public CacheException(String message) {
        super(message);
    }

    public CacheException(Exception cause) {
        super(cause);
    }
}
