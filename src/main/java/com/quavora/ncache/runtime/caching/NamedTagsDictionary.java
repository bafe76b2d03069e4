package com.quavora.ncache.runtime.caching;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named tags of a cache item, in insertion order. */
public class NamedTagsDictionary {

    private final Map<String, Object> map = new LinkedHashMap<>();

    public void add(String key, Object value) {
        map.put(key, value);
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
