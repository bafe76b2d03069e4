/*
 * Writes lists and maps as a count followed by each element through the compact writer, and reads
 * them back in the same order. A count of -1 marks null, so null and empty survive the round trip
 * as different values.
 */
package Quavora.NCache.Common.Util;

import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Lists and maps in the compact form: a count (-1 for null), then the elements by WriteObject. */
public class SerializationUtility {

    public static void serializeList(List<?> list, CompactWriter writer) throws IOException {
        // Null writes -1; an empty list writes 0 and nothing after it.
        writer.Write(list == null ? -1 : list.size());
        if (list != null) {
            for (Object item : list) {
                writer.WriteObject(item);
            }
        }
    }

    public static ArrayList<?> deserializeList(CompactReader reader) throws IOException {
        int count = reader.ReadInt32();
        // Any negative count yields null, not only -1.
        if (count < 0) {
            return null;
        }
        ArrayList<Object> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(reader.ReadObject());
        }
        return list;
    }

    public static void serializeDictionaryWithCompact(Map<?, ?> map, CompactWriter writer) throws IOException {
        writer.Write(map == null ? -1 : map.size());
        if (map != null) {
            // Entries go out in the map's own iteration order, each key before its value.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writer.WriteObject(entry.getKey());
                writer.WriteObject(entry.getValue());
            }
        }
    }

    public static HashMap<?, ?> deserializeDictionaryWithCompact(CompactReader reader) throws IOException {
        int count = reader.ReadInt32();
        if (count < 0) {
            return null;
        }
        HashMap<Object, Object> map = new HashMap<>();
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the key is read before its value; a
            // repeated key keeps the later value.
            map.put(reader.ReadObject(), reader.ReadObject());
        }
        return map;
    }
}
