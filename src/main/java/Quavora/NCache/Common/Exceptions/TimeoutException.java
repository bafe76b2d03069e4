package Quavora.NCache.Common.Exceptions;

import com.quavora.ncache.runtime.exceptions.CacheException;

/** An operation did not finish in time. */
public class TimeoutException extends CacheException {

    public TimeoutException(String message) {
        super(message);
    }
}
