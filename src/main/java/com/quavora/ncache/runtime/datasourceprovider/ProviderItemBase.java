/*
 * Common caching attributes for items passed to and from providers: expiration, resync options,
 * dependency, group, tags, named tags, priority and a read-through marker. Expiration and priority
 * start with defaults (no expiration, Normal); every other reference starts null and is stored as
 * given.
 */
package com.quavora.ncache.runtime.datasourceprovider;

import com.quavora.ncache.runtime.CacheItemPriority;
import com.quavora.ncache.runtime.caching.NamedTagsDictionary;
import com.quavora.ncache.runtime.caching.Tag;
import com.quavora.ncache.runtime.caching.datasource.ResyncOptions;
import com.quavora.ncache.runtime.caching.expiration.Expiration;
import com.quavora.ncache.runtime.caching.expiration.ExpirationType;
import com.quavora.ncache.runtime.dependencies.CacheDependency;
import com.quavora.ncache.runtime.util.TimeSpan;

import java.util.List;

/** Attributes shared by the items a provider reads or writes. */
public abstract class ProviderItemBase {

    /**
     * Expiration is never null: it starts as None with a zero span, and the setter keeps that
     * rule.
     */
    private Expiration expiration = new Expiration(ExpirationType.None, TimeSpan.Zero);
    private ResyncOptions resyncOptions;
    private CacheDependency dependency;
    private String group;
    private List<Tag> tags;
    private NamedTagsDictionary namedTags;
    private boolean isJavaReadThrough;
    private CacheItemPriority itemPriority = CacheItemPriority.Normal;

    public Expiration getExpiration() {
        return expiration;
    }

    /** null means no expiration. */
    public void setExpiration(Expiration value) {
        // E.g. setExpiration(null) after an absolute expiration resets it to None with
        // TimeSpan.Zero.
        expiration = value != null ? value : new Expiration(ExpirationType.None, TimeSpan.Zero);
    }

    public ResyncOptions getResyncOptions() {
        return resyncOptions;
    }

    public void setResyncOptions(ResyncOptions value) {
        resyncOptions = value;
    }

    public boolean getResyncItemOnExpiration() {
        // Missing resync options read as false, so callers need no null check here.
        return resyncOptions != null && resyncOptions.getResyncOnExpiration();
    }

    public CacheDependency getDependency() {
        return dependency;
    }

    public void setDependency(CacheDependency value) {
        dependency = value;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String value) {
        group = value;
    }

    public List<Tag> getTags() {
        return tags;
    }

    /**
     * The list is kept by reference, so later changes by the caller show in the item.
     */
    public void setTags(List<Tag> value) {
        tags = value;
    }

    public NamedTagsDictionary getNamedTags() {
        return namedTags;
    }

    public void setNamedTags(NamedTagsDictionary value) {
        namedTags = value;
    }

    public boolean getIsJavaReadThrough() {
        return isJavaReadThrough;
    }

    public void setIsJavaReadThrough(boolean value) {
        isJavaReadThrough = value;
    }

    public CacheItemPriority getItemPriority() {
        return itemPriority;
    }

    /**
     * No null check here, unlike setExpiration; a null priority is stored as given.
     */
    public void setItemPriority(CacheItemPriority value) {
        itemPriority = value;
    }
}
