/*
 * Oracle command kinds with codes Text 0 and StoredProcedure 1.
 */
package com.quavora.ncache.runtime.dependencies;

/** How the command text of an Oracle dependency is read. */
public enum OracleCommandType {
    Text(0),
    StoredProcedure(1);

    private final int code;

    OracleCommandType(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    /**
     * Any code other than 0 or 1 gives null rather than a default.
     */
    public static OracleCommandType forValue(int value) {
        for (OracleCommandType item : values()) {
            if (item.code == value) {
                return item;
            }
        }
        return null;
    }
}
