/*
 * Key dependency modes with codes UpdateOrRemove 0 and RemoveOnly 1.
 */
package com.quavora.ncache.runtime.dependencies;

/** What change of a key a key dependency reacts to. */
public enum KeyDependencyType {
    UpdateOrRemove(0),
    RemoveOnly(1);

    private final int code;

    KeyDependencyType(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    /**
     * Any code besides 0 and 1, e.g. 2, gives null, so callers must check the result before use.
     */
    public static KeyDependencyType forValue(int value) {
        for (KeyDependencyType item : values()) {
            if (item.code == value) {
                return item;
            }
        }
        return null;
    }
}
