/*
 * Answers retention lookups from per-type millisecond values copied in at construction, so later
 * changes to the caller's map have no effect.
 */
package com.calvodex.apminsight.framework.datamgmt;

import java.util.EnumMap;
import java.util.Map;

/**
 * How long each data type is kept, in milliseconds.
 */
public class DataManagementPolicy {
    private final Map<DataType, Long> retention = new EnumMap<>(DataType.class);

    public DataManagementPolicy(Map<DataType, Long> retentionMillis) {
        retention.putAll(retentionMillis);
    }

    public long getRetentionFor(DataType dataType) {
        Long millis = retention.get(dataType);
        // A type with no entry gives 0.
        return millis == null ? 0 : millis;
    }
}
