package com.quavora.ncache.runtime.JSON;

/** Base of JSON values. */
public abstract class JsonValueBase {
}
