package Quavora.NCache.Caching;

/**
 * Write operation sent to a data source.
 */
public enum OpCode {
    Add,
    Update,
    Remove
}
