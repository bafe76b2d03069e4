package com.quavora.ncache.runtime.caching;

/** A tag attached to a cache item. */
public class Tag {

    private final String tagName;

    public Tag(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }
}
