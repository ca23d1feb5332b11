/*
 * Holds one exception class seen by an application. It is read from a three-column row, or from a
 * map reordered into that row.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.Map;

/**
 * An exception class seen by an application. Row: id, name, application id.
 */
public class ExceptionInfo extends JSONConverter {
    private long exceptionId;
    private String exceptionName;
    private long applicationId;

    /**
     * Every column is read without a length check, so the row needs three elements. A null name is
     * stored as the text "null".
     */
    public ExceptionInfo(Object[] row) {
        exceptionId = StringUtils.getAsLong(row[0]);
        exceptionName = String.valueOf(row[1]);
        applicationId = StringUtils.getAsLong(row[2]);
    }

    public ExceptionInfo(Map map) {
        this(new Object[]{map.get("exceptionId"), map.get("exceptionName"), map.get("applicationId")});
    }

    public long getExceptionId() {
        return exceptionId;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public long getApplicationId() {
        return applicationId;
    }
}
