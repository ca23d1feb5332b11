/*
 * Holds one component an application calls. It is built from a positional row, or from a map that
 * is turned into that same seven-element row, so both paths share one conversion. Only the first
 * three columns are required; the rest may be missing or null.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.Map;

/**
 * A component (database, cache, external service) an application calls. Row: id, name,
 * application id, external flag, host, port, mapped instance id.
 */
public class ComponentInfo extends JSONConverter {
    private long componentId;
    private String componentName;
    private long applicationId;
    private int isExtComponent;
    private String host;
    private Long port;
    private Long mappedInstanceId;

    /**
     * Each column after the third is checked for length and null before it is converted. A
     * three-element row therefore gives a non-external component with a null host, port and mapped
     * instance.
     */
    public ComponentInfo(Object[] row) {
        componentId = StringUtils.getAsLong(row[0]);
        componentName = String.valueOf(row[1]);
        applicationId = StringUtils.getAsLong(row[2]);
        // The external flag is stored as 1 or 0, not as a boolean. isExtComponent compares it with
        // 1, and a missing or null flag counts as 0.
        isExtComponent = row.length > 3 && row[3] != null ? (StringUtils.getAsBoolean(row[3]) ? 1 : 0) : 0;
        host = row.length > 4 && row[4] != null ? String.valueOf(row[4]) : null;
        port = row.length > 5 && row[5] != null ? StringUtils.getAsLong(row[5]) : null;
        mappedInstanceId = row.length > 6 && row[6] != null ? StringUtils.getAsLong(row[6]) : null;
    }

    public ComponentInfo(Map map) {
        this(new Object[]{map.get("componentId"), map.get("componentName"), map.get("applicationId"), map.get("isExtComponent"), map.get("host"), map.get("port"), map.get("mappedInstanceId")});
    }

    public long getComponentId() {
        return componentId;
    }

    public String getComponentName() {
        return componentName;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public boolean isExtComponent() {
        return isExtComponent == 1;
    }

    public String getHost() {
        return host;
    }

    public Long getPort() {
        return port;
    }

    public Long getMappedInstanceId() {
        return mappedInstanceId;
    }
}
