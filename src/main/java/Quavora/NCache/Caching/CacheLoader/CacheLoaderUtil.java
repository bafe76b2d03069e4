package Quavora.NCache.Caching.CacheLoader;

import Quavora.NCache.Util.Types;

import com.quavora.ncache.runtime.caching.NamedTagsDictionary;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Named tags in the form the provider wrappers write: values, and the Types code of each value. */
public class CacheLoaderUtil {

    /** Tag name to value; a value of a class Types has no code for is refused (IllegalArgumentException). */
    public static Map<String, Object> GetNamedTagsList(String cacheName, NamedTagsDictionary namedTags) {
        Map<String, Object> tags = new HashMap<>();
        for (Map.Entry<String, Object> tag : namedTags.getMap().entrySet()) {
            typeOf(tag.getKey(), tag.getValue());
            tags.put(tag.getKey(), tag.getValue());
        }
        return tags;
    }

    /** Tag name to the Types code (Integer) of its value's class. */
    public static Map<String, Object> GetNamedTagsInformation(String cacheName, NamedTagsDictionary namedTags) {
        Map<String, Object> types = new HashMap<>();
        for (Map.Entry<String, Object> tag : namedTags.getMap().entrySet()) {
            types.put(tag.getKey(), typeOf(tag.getKey(), tag.getValue()).getValue());
        }
        return types;
    }

    private static Types typeOf(String name, Object value) {
        if (value instanceof Integer) {
            return Types.intType;
        } else if (value instanceof Long) {
            return Types.longType;
        } else if (value instanceof Float) {
            return Types.floatType;
        } else if (value instanceof Double) {
            return Types.doubleType;
        } else if (value instanceof String) {
            return Types.stringType;
        } else if (value instanceof Character) {
            return Types.charType;
        } else if (value instanceof Boolean) {
            return Types.booleanType;
        } else if (value instanceof BigDecimal) {
            return Types.decimalType;
        } else if (value instanceof Date) {
            return Types.dateType;
        }
        throw new IllegalArgumentException("Named tag '" + name + "' has a value of an unsupported type");
    }
}
