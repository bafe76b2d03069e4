package com.quavora.ncache.runtime.caching.datasource;

/** Whether an item is reloaded from its provider when it expires. */
public class ResyncOptions {

    private final boolean resyncOnExpiration;
    private final String providerName;

    public ResyncOptions(boolean resyncOnExpiration, String providerName) {
        this.resyncOnExpiration = resyncOnExpiration;
        this.providerName = providerName;
    }

    public boolean getResyncOnExpiration() {
        return resyncOnExpiration;
    }

    public String getProviderName() {
        return providerName;
    }
}
