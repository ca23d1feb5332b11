/*
 * Holds one saved view over an application's parameters. It is built from a positional row, or
 * from a map whose values are rearranged into that same row, so both paths share one set of
 * conversions.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.Map;

/**
 * A saved view over application parameters. Row: id, name, application id, details JSON.
 */
public class AppParameterViewInfo extends JSONConverter {
    private int viewId;
    private String viewName;
    private long applicationId;
    private String viewDetails;

    /**
     * The row needs at least three elements. A null name becomes the text "null" through
     * String.valueOf, while an absent or null details column leaves viewDetails null.
     */
    public AppParameterViewInfo(Object[] row) {
        viewId = StringUtils.getAsInteger(row[0]);
        viewName = String.valueOf(row[1]);
        applicationId = StringUtils.getAsLong(row[2]);
        viewDetails = row.length > 3 && row[3] != null ? String.valueOf(row[3]) : null;
    }

    public AppParameterViewInfo(Map map) {
        this(new Object[]{map.get("viewId"), map.get("viewName"), map.get("applicationId"), map.get("viewDetails")});
    }

    public int getViewId() {
        return viewId;
    }

    public String getViewName() {
        return viewName;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public String getViewDetails() {
        return viewDetails;
    }
}
