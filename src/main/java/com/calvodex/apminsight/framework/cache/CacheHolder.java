/*
 * Pairs a cache key with its value; both are fixed at construction, and the getter returns the
 * stored value as it is.
 */
package com.calvodex.apminsight.framework.cache;

/**
 * A cached value with its key.
 */
public class CacheHolder {
    private final String key;
    private final Object value;

    public CacheHolder(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getCacheAndUpdateStats() {
        return value;
    }
}
