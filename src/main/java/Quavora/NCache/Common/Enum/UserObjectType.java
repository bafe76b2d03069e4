package Quavora.NCache.Common.Enum;

/** What kind of user object is serialized. */
public enum UserObjectType {
    CacheItem,
    DistributedDataType
}
