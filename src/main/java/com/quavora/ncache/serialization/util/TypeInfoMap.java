package com.quavora.ncache.serialization.util;

import java.util.List;
import java.util.Map;

/** Which classes are queryable and by which attributes. */
public class TypeInfoMap {

    private final Map<String, List<String>> classNameToAttributeNames;

    public TypeInfoMap(Map<String, List<String>> classNameToAttributeNames) {
        this.classNameToAttributeNames = classNameToAttributeNames;
    }

    /** The attribute names of a queryable class, or null when the class is not named. */
    public List<String> getAttributes(String className) {
        return classNameToAttributeNames.get(className);
    }
}
