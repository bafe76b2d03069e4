package com.quavora.ncache.runtime.dependencies;

/** How the command text of a SQL dependency is read. */
public enum SqlCommandType {
    Text(0),
    StoredProcedure(1);

    private final int code;

    SqlCommandType(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    public static SqlCommandType getSqlCommandType(int value) {
        for (SqlCommandType item : values()) {
            if (item.code == value) {
                return item;
            }
        }
        return null;
    }
}
