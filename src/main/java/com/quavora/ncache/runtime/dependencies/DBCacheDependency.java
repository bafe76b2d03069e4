/*
 * Immutable database dependency: its kind, connection string and primary key.
 */
package com.quavora.ncache.runtime.dependencies;

/** Makes an item depend on a database row named by its primary key. */
public class DBCacheDependency extends CacheDependency {

    /**
     * All three fields are final and set only by the constructor.
     */
    private final DBDependencyType dbDependencyType;
    private final String connectionString;
    private final String primaryKey;

    /**
     * Package-private, so code outside this package gets instances through DBDependencyFactory.
     */
    DBCacheDependency(DBDependencyType dbDependencyType, String connectionString, String primaryKey) {
        this.dbDependencyType = dbDependencyType;
        this.connectionString = connectionString;
        this.primaryKey = primaryKey;
    }

    public DBDependencyType getDBDependencyType() {
        return dbDependencyType;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }
}
