/*
 * SQL parameter types with codes 0 to 9 in declaration order, BigInt through VarChar.
 */
package com.quavora.ncache.runtime.dependencies;

/** SQL type of a command parameter. */
public enum CmdParamsType {
    BigInt(0),
    Binary(1),
    Bit(2),
    Char(3),
    DateTime(4),
    Decimal(5),
    Float(6),
    Int(7),
    NVarChar(8),
    VarChar(9);

    private final int code;

    CmdParamsType(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    /**
     * Linear search; a code outside 0 to 9, such as 10, gives null.
     */
    public static CmdParamsType forValue(int value) {
        for (CmdParamsType item : values()) {
            if (item.code == value) {
                return item;
            }
        }
        return null;
    }
}
