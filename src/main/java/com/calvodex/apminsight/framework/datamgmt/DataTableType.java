package com.calvodex.apminsight.framework.datamgmt;

import java.util.Map;

/**
 * A kind of partitioned data table: its insert template, how its partitions are looked up and how
 * a positional row maps onto its columns.
 */
public interface DataTableType {
    String name();

    String getInsertQueryName();

    /** The key under which the partitions of this table type for the id are recorded. */
    String getLookupInfo(DataType dataType, long id);

    DataType[] getSupportedDataTypes();

    boolean isPartitionAtUserLevel(DataType dataType);

    /**
     * The row as column name to value, plus the current partition table under "TABLENAME";
     * partialColumns adds or overrides columns.
     */
    Map constructMap(DataType dataType, long applicationId, Object[] row, Map partialColumns);

    String getIdColumnName();
}
