package com.quavora.ncache.runtime.datasourceprovider;

/** A cache item as a provider reads or writes it. */
public class ProviderCacheItem extends ProviderItemBase {

    private Object value;

    public ProviderCacheItem(Object value) {
        this.value = value;
    }

    /** Returns the stored value as is; cls is a hint for subclasses. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<?> cls) {
        return (T) value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
