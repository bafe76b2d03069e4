package Quavora.NCache.Common.Enum;

/** How user data is serialized. */
public enum SerializationFormat {
    Binary,
    Json
}
