/*
 * Holds one object an agent reports as leaking memory. It can be built directly, from a positional
 * row, or from a map keyed by field name, and each path ends in the eight-argument constructor.
 * Ids and capture time are boxed Longs. getDataAsJSON() gives the JSON form without null fields.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;
import org.json.simple.JSONObject;

import java.util.Map;

/**
 * An object an agent reports as leaking memory.
 */
public class MemoryLeakInfo extends JSONConverter {
    private Long objectId;
    private String objectType;
    private String className;
    private Long applicationId;
    private Long instanceId;
    private String description;
    private Long captureTime;
    private boolean removed;

    public MemoryLeakInfo(Long objectId, String objectType, String className, Long applicationId, Long instanceId, String description, Long captureTime, boolean removed) {
        this.objectId = objectId;
        this.objectType = objectType;
        this.className = className;
        this.applicationId = applicationId;
        this.instanceId = instanceId;
        this.description = description;
        this.captureTime = captureTime;
        this.removed = removed;
    }

    /** Row: object id, type, class, application id, instance id, description, capture time, removed (1/0). */
    public MemoryLeakInfo(Object[] row) {
        // Text columns are cast with (String) instead of String.valueOf, so a null stays null but
        // a non-string value throws ClassCastException. All eight columns must be present.
        this(StringUtils.getAsLong(row[0]), (String) row[1], (String) row[2], StringUtils.getAsLong(row[3]), StringUtils.getAsLong(row[4]),
                (String) row[5], StringUtils.getAsLong(row[6]), StringUtils.getAsBoolean(row[7]));
    }

    public MemoryLeakInfo(Map map) {
        // Reads each value by field name instead of by position, so a missing key reaches the
        // converters and casts as null.
        this(StringUtils.getAsLong(map.get("objectId")), (String) map.get("objectType"), (String) map.get("className"), StringUtils.getAsLong(map.get("applicationId")),
                StringUtils.getAsLong(map.get("instanceId")), (String) map.get("description"), StringUtils.getAsLong(map.get("captureTime")), StringUtils.getAsBoolean(map.get("removed")));
    }

    public Long getObjectId() {
        return objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getClassName() {
        return className;
    }

    public Long getApplicationId() {
        return applicationId;
    }

    public Long getInstanceId() {
        return instanceId;
    }

    public String getDescription() {
        return description;
    }

    public Long getCaptureTime() {
        return captureTime;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Delegates with includeNulls false, so null fields such as a missing description are left out
     * of the JSON object instead of appearing as null.
     */
    public JSONObject getDataAsJSON() {
        return getDataAsJSON(false);
    }
}
