/*
 * Maps row versions to codes 0 to 3 and back. getSqlDataRowVersion scans values() and returns null
 * for any other code, for example -1 or 4.
 */
package com.quavora.ncache.runtime.dependencies;

/** Row version a SQL parameter reads. */
public enum SqlDataRowVersion {
    Original(0),
    Current(1),
    Proposed(2),
    Default(3);

    private final int code;

    SqlDataRowVersion(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    public static SqlDataRowVersion getSqlDataRowVersion(int value) {
        for (SqlDataRowVersion item : values()) {
            if (item.code == value) {
                return item;
            }
        }
        return null;
    }
}
