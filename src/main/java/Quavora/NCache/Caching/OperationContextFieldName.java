/*
 * Keys of OperationContext's field table; each constant names one value an operation may carry,
 * and adding an existing name replaces its value.
 */
package Quavora.NCache.Caching;

/**
 * Names of the values an OperationContext carries.
 */
public enum OperationContextFieldName {
    ClientDataSourceCallbackID,
    ClientDeleteLockAccessType,
    ClientDeleteLockId,
    ClientId,
    ClientRemoveCallbackFilter,
    ClientRemoveCallbackID,
    ClientUpdateCallbackFilter,
    ClientUpdateCallbackID,
    GroupInfo,
    IsClientCacheOnlyOperation,
    IsClientCacheOperation,
    OperationType,
    ReadThru,
    ReadThruOptions
}
