/*
 * Data structure kinds with codes 0 to 4 in declaration order, List through Counter.
 */
package com.quavora.ncache.runtime.datasourceprovider;

/** Kind of a distributed data structure. */
public enum DistributedDataStructureType {
    List(0),
    Queue(1),
    Set(2),
    Map(3),
    Counter(4);

    private final int code;

    DistributedDataStructureType(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    /**
     * Linear search over the constants; an unknown code such as 7 gives null.
     */
    public static DistributedDataStructureType forValue(int value) {
        for (DistributedDataStructureType type : values()) {
            if (type.code == value) {
                return type;
            }
        }
        return null;
    }
}
