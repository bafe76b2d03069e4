/*
 * Converts user values for out-of-process transfer and back. JSON is used for distributed data
 * types and for the Json format; otherwise the value goes through Java object serialization. The
 * serializing side sets JSON_DATA in the flag, and the deserializing side tests that same bit to
 * choose JSON parsing over Java deserialization, so the flag must travel with the bytes. Failures
 * from either library come out as OperationFailedException.
 */
package Quavora.NCache.Util;

import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.Enum.SerializationFormat;
import Quavora.NCache.Common.Enum.UserObjectType;
import Quavora.NCache.Common.JSON.BinaryJsonValue;

import com.google.gson.JsonParseException;
import com.quavora.ncache.runtime.exceptions.GeneralFailureException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.serialization.JSON.JsonBinaryFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import tangible.RefObject;

/** User values to and from the out-of-process form: Java serialization, or UTF-8 JSON marked in the flag. */
public class SerializationUtil {

    /**
     * Bit set on the flag for JSON payloads and tested on read; both sides must use this same
     * value.
     */
    private static final byte JSON_DATA = 4;

    /** A cache item gives byte[] (Binary: Java serialization; Json: UTF-8 JSON); a data-structure element its JSON text. */
    public static Object safeSerializeOutProc(Object value, String serializationContext, BitSet flag, boolean isSerializationEnabled,
            SerializationFormat format, RefObject<?> size, UserObjectType userObjectType, boolean isDataStructure)
            throws GeneralFailureException, OperationFailedException {
        if (value == null) {
            return null;
        }
        try {
            if (userObjectType == UserObjectType.DistributedDataType || format == SerializationFormat.Json) {
                // With a null flag the value is still written as JSON, but no bit records it.
                if (flag != null) {
                    flag.SetBit(JSON_DATA);
                }
                String json = JsonBinaryFormatter.toJson(value);
                // Data structures keep the JSON string; cache items get its bytes in the
                // formatter's charset.
                return userObjectType == UserObjectType.DistributedDataType ? json : json.getBytes(JsonBinaryFormatter.SERIALIZATION_CHARSET);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the stream in try-with-resources flushes it before toByteArray reads the
            // buffer.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            return bytes.toByteArray();
        } catch (IOException | JsonParseException e) {
            throw new OperationFailedException(e);
        }
    }

    /** The reverse: a BinaryJsonValue, or bytes whose flag marks JSON, parsed into cls (a plain value when null); other bytes by Java deserialization. */
    public static Object safeDeserializeOutProc(Object data, String serializationContext, BitSet flag, boolean isSerializationEnabled,
            UserObjectType userObjectType, Class<?> cls) throws GeneralFailureException, OperationFailedException {
        try {
            if (data instanceof BinaryJsonValue) {
                return JsonBinaryFormatter.fromJson(((BinaryJsonValue) data).getData(), cls);
            }
            // A String from the data-structure path, or any other non-byte value, comes back
            // unchanged.
            if (!(data instanceof byte[])) {
                return data;
            }
            if (flag != null && flag.IsAnyBitSet(JSON_DATA)) {
                return JsonBinaryFormatter.fromJson((byte[]) data, cls);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) data))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException | JsonParseException e) {
            throw new OperationFailedException(e);
        }
    }
}
