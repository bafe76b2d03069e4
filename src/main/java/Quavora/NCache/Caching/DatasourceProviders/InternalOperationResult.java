/*
 * Extends the provider OperationResult with a cache item version, and the three constructors
 * forward their arguments unchanged to the matching superclass constructors.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import com.quavora.ncache.runtime.datasourceprovider.OperationResult;
import com.quavora.ncache.runtime.datasourceprovider.WriteOperation;

public class InternalOperationResult extends OperationResult {

    public InternalOperationResult(WriteOperation writeOperation, Status operationStatus) {
        super(writeOperation, operationStatus);
        
    }

    public InternalOperationResult(WriteOperation writeOperation, Status operationStatus, String errorMessage) {
        super(writeOperation, operationStatus, errorMessage);
        
    }

    public InternalOperationResult(WriteOperation writeOperation, Status operationStatus, Exception exception) {
        super(writeOperation, operationStatus, exception);
        
    }

    /**
     * Gets cache item's version on L2 cacheManager.
     */
    private long _version = 0;
    /**
     * The version starts at 0 from the field initializer and changes only through setItemVersion,
     * so a result never given a version reports 0.
     */
    public final long getItemVersion()
    {
        return _version;
    }
    /**
     * Sets cache item's version on L2 cacheManager.
     */
    public final void setItemVersion(long value)
    {
        _version = value;
    }
    
}
