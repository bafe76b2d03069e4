package com.quavora.ncache.runtime.datasourceprovider;

/** Writes cache operations to a data source. */
public interface WriteThruProvider {

    OperationResult writeToDataSource(WriteOperation operation) throws Exception;
}
