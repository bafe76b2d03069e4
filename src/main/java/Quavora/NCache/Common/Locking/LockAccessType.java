package Quavora.NCache.Common.Locking;

/** How an operation treats item locks and versions. */
public enum LockAccessType {
    ACQUIRE,
    DONT_ACQUIRE,
    MATCH_VERSION,
    PRESERVE_VERSION,
    IGNORE_LOCK
}
