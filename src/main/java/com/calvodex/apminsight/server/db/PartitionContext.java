package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;

/**
 * Which partitions a query spans: an application's tables of one type and data type (RAW unless set).
 */
public class PartitionContext {
    private final long applicationId;
    private DataTableType dataTableType;
    private DataType dataType = DataType.RAW;

    public PartitionContext(long applicationId) {
        this.applicationId = applicationId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public DataTableType getDataTableType() {
        return dataTableType;
    }

    public void setDataTableType(DataTableType dataTableType) {
        this.dataTableType = dataTableType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
