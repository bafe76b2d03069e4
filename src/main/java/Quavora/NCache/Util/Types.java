package Quavora.NCache.Util;

/** Type codes of named tag values. */
public enum Types {
    intType(0),
    longType(1),
    floatType(2),
    doubleType(3),
    stringType(4),
    charType(5),
    booleanType(6),
    decimalType(7),
    dateType(8);

    private final int value;

    Types(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant with that code, or null. */
    public static Types forValue(int value) {
        for (Types type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
