/*
 * Maps dependency classes to the integer codes used on the wire, and codes back to constants.
 * forValue turns a code into a constant, and getDependencyTypeInfo turns a dependency object into
 * a code; both fall back to UNKNOWN's -1 for anything they don't recognise.
 */
package Quavora.NCache.Util;

import com.quavora.ncache.runtime.dependencies.AggregateCacheDependency;
import com.quavora.ncache.runtime.dependencies.CacheDependency;
import com.quavora.ncache.runtime.dependencies.DBCacheDependency;
import com.quavora.ncache.runtime.dependencies.FileDependency;
import com.quavora.ncache.runtime.dependencies.KeyDependency;
import com.quavora.ncache.runtime.dependencies.OracleCacheDependency;
import com.quavora.ncache.runtime.dependencies.SqlCacheDependency;

/** Type codes of dependencies on the wire; UNKNOWN stands for any other code. */
public enum DependencyType {
    UNKNOWN(-1),
    KEY_DEPENEDENCY(0),
    File_DEPENEDENCY(1),
    AGGREGATE_CACHE_DEPENEDENCY(2),
    SQL_CACHE_DEPENEDENCY(3),
    ORACLE_CACHE_DEPENEDENCY(4),
    DB_CACHE_DEPENEDENCY(5);

    private final int value;

    DependencyType(int value) {
        this.value = value;
    }

    /**
     * Linear scan over the constants; e.g. 3 gives SQL_CACHE_DEPENEDENCY, and 9 gives UNKNOWN.
     */
    public static DependencyType forValue(int value) {
        for (DependencyType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /** The code of the dependency's class. */
    public static int getDependencyTypeInfo(CacheDependency dependency) {
        // The checks use instanceof, so a subclass gets its parent's code; null and a plain
        // CacheDependency match none and give -1. E.g. an AggregateCacheDependency gives 2,
        // whatever it holds.
        if (dependency instanceof KeyDependency) {
            return KEY_DEPENEDENCY.value;
        } else if (dependency instanceof FileDependency) {
            return File_DEPENEDENCY.value;
        } else if (dependency instanceof AggregateCacheDependency) {
            return AGGREGATE_CACHE_DEPENEDENCY.value;
        } else if (dependency instanceof SqlCacheDependency) {
            return SQL_CACHE_DEPENEDENCY.value;
        } else if (dependency instanceof OracleCacheDependency) {
            return ORACLE_CACHE_DEPENEDENCY.value;
        } else if (dependency instanceof DBCacheDependency) {
            return DB_CACHE_DEPENEDENCY.value;
        }
        return UNKNOWN.value;
    }
}
