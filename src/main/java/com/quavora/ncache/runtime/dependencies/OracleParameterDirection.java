/*
 * Oracle parameter directions with codes 0 to 3, Input through ReturnValue.
 */
package com.quavora.ncache.runtime.dependencies;

/** Direction of an Oracle command parameter. */
public enum OracleParameterDirection {
    Input(0),
    Output(1),
    InputOutput(2),
    ReturnValue(3);

    private final int code;

    OracleParameterDirection(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    /**
     * Linear search; codes outside 0 to 3, e.g. 4, give null.
     */
    public static OracleParameterDirection getOracleParameterDirection(int value) {
        for (OracleParameterDirection item : values()) {
            if (item.code == value) {
                return item;
            }
        }
        return null;
    }
}
