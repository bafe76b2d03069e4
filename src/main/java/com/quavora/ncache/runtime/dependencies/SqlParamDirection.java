/*
 * Maps parameter directions to codes 0 to 3 and back. forValue scans values() and returns null for
 * any other code, so a caller decoding 5 gets null.
 */
package com.quavora.ncache.runtime.dependencies;

/** Direction of a SQL command parameter. */
public enum SqlParamDirection {
    Input(0),
    Output(1),
    InputOutput(2),
    ReturnValue(3);

    private final int code;

    SqlParamDirection(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    public static SqlParamDirection forValue(int value) {
        for (SqlParamDirection item : values()) {
            if (item.code == value) {
                return item;
            }
        }
        return null;
    }
}
