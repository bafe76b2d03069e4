/*
 * Oracle parameter types with codes 0 to 6 in declaration order, Char through Varchar2.
 */
package com.quavora.ncache.runtime.dependencies;

/** Oracle type of a command parameter. */
public enum OracleCmdParamsType {
    Char(0),
    Date(1),
    Decimal(2),
    Double(3),
    Int32(4),
    Int64(5),
    Varchar2(6);

    private final int code;

    OracleCmdParamsType(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    /**
     * Linear search; codes outside 0 to 6, e.g. 7, give null.
     */
    public static OracleCmdParamsType getOracleCmdParamsType(int value) {
        for (OracleCmdParamsType item : values()) {
            if (item.code == value) {
                return item;
            }
        }
        return null;
    }
}
