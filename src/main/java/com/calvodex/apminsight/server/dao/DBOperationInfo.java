/*
 * Holds one database operation on a table. It is read from a four-column row, or from a map
 * rebuilt into that row so both paths share the row constructor's conversions.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.Map;

/**
 * A database operation on a table. Row: id, operation, table, application id.
 */
public class DBOperationInfo extends JSONConverter {
    private long operationId;
    private String operationName;
    private String tableName;
    private long applicationId;

    /**
     * All four columns are required and none is length-checked. A null operation or table name is
     * stored as the text "null" by String.valueOf.
     */
    public DBOperationInfo(Object[] row) {
        operationId = StringUtils.getAsLong(row[0]);
        operationName = String.valueOf(row[1]);
        tableName = String.valueOf(row[2]);
        applicationId = StringUtils.getAsLong(row[3]);
    }

    public DBOperationInfo(Map map) {
        this(new Object[]{map.get("operationId"), map.get("operationName"), map.get("tableName"), map.get("applicationId")});
    }

    public long getOperationId() {
        return operationId;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getTableName() {
        return tableName;
    }

    public long getApplicationId() {
        return applicationId;
    }
}
