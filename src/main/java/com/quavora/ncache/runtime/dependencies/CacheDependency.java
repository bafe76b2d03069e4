package com.quavora.ncache.runtime.dependencies;

/** Base of the dependencies an item can have. */
public class CacheDependency {
}
