package Quavora.NCache.Caching.Exceptions;

import com.quavora.ncache.runtime.exceptions.CacheException;

/**
 * Thrown when an operation meets data that is being moved between nodes.
 */
public class StateTransferException extends CacheException {

    public StateTransferException(String reason) {
        super(reason);
    }
}
