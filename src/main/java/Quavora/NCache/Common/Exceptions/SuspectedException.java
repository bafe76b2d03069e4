package Quavora.NCache.Common.Exceptions;

import com.quavora.ncache.runtime.exceptions.CacheException;

/** A node is suspected to have left. */
public class SuspectedException extends CacheException {

    public SuspectedException(String message) {
        super(message);
    }
}
