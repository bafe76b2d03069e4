package com.quavora.ncache.serialization.JSON;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** JSON text as bytes: the charset and the Gson calls. */
public class JsonBinaryFormatter {

    public static final Charset SERIALIZATION_CHARSET = StandardCharsets.UTF_8;

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /** Parses UTF-8 JSON into cls, or into a plain value (String, Long, Double, Boolean, List, Map) when cls is null. */
    public static Object fromJson(byte[] json, Class<?> cls) {
        return GSON.fromJson(new String(json, SERIALIZATION_CHARSET), cls != null ? cls : Object.class);
    }
}
