package com.quavora.ncache.runtime.dependencies;

/** Kind of database dependency; stored by ordinal, so keep the order. */
public enum DBDependencyType {
    OleDbCacheDependency,
    SqlCacheDependency
}
