package Quavora.NCache.Caching;

/**
 * Kind of operation an OperationContext describes.
 */
public enum OperationContextOperationType {
    CacheOperation
}
