package Quavora.NCache.Common.JSON;

import Quavora.NCache.Common.Caching.UserBinaryObject;

import com.quavora.ncache.runtime.JSON.JsonValueBase;

/** JSON text held as UTF-8 bytes. */
public class BinaryJsonValue extends JsonValueBase {

    private final UserBinaryObject value;

    public BinaryJsonValue(UserBinaryObject value) {
        this.value = value;
    }

    /** The JSON bytes (for SerializationUtil). */
    public byte[] getData() {
        return value.getFullObject();
    }
}
