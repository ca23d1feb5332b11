/*
 * Builds an application parameter from a positional database row, from a map of named values or
 * directly; all three paths end in the five-argument constructor, and only the map form can set a
 * resource id.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.Map;

/**
 * An application parameter the agent reports. Row: id, name, type, application id.
 */
public class AppParameterInfo extends JSONConverter {
    private int appParameterId;
    private String appParameterName;
    private int appParameterType;
    private long applicationId;
    private Long resourceId;

    public AppParameterInfo(Object[] row) {
        // String.valueOf turns a null name cell into the text "null"; the row carries no resource
        // id, so it stays null.
        this(StringUtils.getAsInteger(row[0]), String.valueOf(row[1]), StringUtils.getAsInteger(row[2]), StringUtils.getAsLong(row[3]), null);
    }

    public AppParameterInfo(Map map) {
        // The name is cast, so a value that is not a String throws ClassCastException; an absent
        // resourceId stays null rather than being converted.
        this(StringUtils.getAsInteger(map.get("appParameterId")), (String) map.get("appParameterName"), StringUtils.getAsInteger(map.get("appParameterType")),
                StringUtils.getAsLong(map.get("applicationId")), map.get("resourceId") == null ? null : StringUtils.getAsLong(map.get("resourceId")));
    }

    public AppParameterInfo(int appParameterId, String appParameterName, int appParameterType, long applicationId, Long resourceId) {
        this.appParameterId = appParameterId;
        this.appParameterName = appParameterName;
        this.appParameterType = appParameterType;
        this.applicationId = applicationId;
        this.resourceId = resourceId;
    }

    public int getAppParameterId() {
        return appParameterId;
    }

    public String getAppParameterName() {
        return appParameterName;
    }

    public int getAppParameterType() {
        return appParameterType;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public Long getResourceId() {
        return resourceId;
    }
}
