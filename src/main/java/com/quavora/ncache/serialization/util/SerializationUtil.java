package com.quavora.ncache.serialization.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/** Query info of a value: its queryable attributes read by reflection. */
public class SerializationUtil {

    /** Attribute name to value for a class the map names (fields of the class and its superclasses); else null. */
    public static HashMap getQueryInfo(Object value, TypeInfoMap typeInfoMap) throws IllegalAccessException {
        if (value == null || typeInfoMap == null) {
            return null;
        }
        List<String> attributes = typeInfoMap.getAttributes(value.getClass().getName());
        if (attributes == null) {
            return null;
        }
        HashMap<String, Object> queryInfo = new HashMap<>();
        for (String attribute : attributes) {
            for (Class<?> cls = value.getClass(); cls != null; cls = cls.getSuperclass()) {
                try {
                    Field field = cls.getDeclaredField(attribute);
                    field.setAccessible(true);
                    queryInfo.put(attribute, field.get(value));
                    break;
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
        }
        return queryInfo;
    }
}
