/*
 * Static factory for database dependencies; the two methods differ only in the DBDependencyType
 * they store.
 */
package com.quavora.ncache.runtime.dependencies;

/** Creates database dependencies. */
public final class DBDependencyFactory {

    /**
     * The private constructor blocks instances; use the static methods.
     */
    private DBDependencyFactory() {
    }

    public static DBCacheDependency createOleDbCacheDependency(String connectionString, String primaryKey) {
        return new DBCacheDependency(DBDependencyType.OleDbCacheDependency, connectionString, primaryKey);
    }

    public static DBCacheDependency createSqlCacheDependency(String connectionString, String primaryKey) {
        return new DBCacheDependency(DBDependencyType.SqlCacheDependency, connectionString, primaryKey);
    }
}
