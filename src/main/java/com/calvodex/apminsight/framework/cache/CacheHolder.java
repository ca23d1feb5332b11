package com.calvodex.apminsight.framework.cache;

/**
 * A cached value with its key and how often it was read.
 */
public class CacheHolder {
    private final String key;
    private final Object value;
    private long hits;

    public CacheHolder(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getCacheAndUpdateStats() {
        hits++;
        return value;
    }
}
