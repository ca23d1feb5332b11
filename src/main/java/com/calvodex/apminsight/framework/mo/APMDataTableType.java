/*
 * Describes each partitioned raw table type as an id column plus an ordered column list, and turns
 * a positional row into the named-value map that an insert template is filled from. constructMap
 * is the main path: it asks DefaultPartitionHandler for the current partition table, then walks
 * the columns in order. The enum's column order must therefore match the layout of the rows that
 * callers build. getInsertQueryName and getLookupInfo build their names from the constant's name,
 * so renaming a constant renames both.
 */
package com.calvodex.apminsight.framework.mo;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The raw schema: each partitioned table type with its columns in row order. A positional row
 * fills the columns in this order; columns the row lacks take the SQL DEFAULT (text columns an
 * empty string). Insert templates are named add.&lt;type&gt; (with .valuesonly for the values
 * part), and take the partition table as dataTableName, then the columns.
 */
public enum APMDataTableType implements DataTableType {
    /**
     * The first argument is the id column that getIdColumnName returns; every later argument, here
     * a shared array, is a row column.
     */
    INS_APDEX_DATA("resourceid", Cols.APDEX),
    WT_APDEX_DATA("resourceid", Cols.APDEX),
    BGT_TIME_DATA("resourceid", Cols.RT),
    WT_GROUP_APDEX_DATA("resourceid", Cols.APDEX),
    BGT_GROUP_TIME_DATA("resourceid", Cols.RT),
    DBO_TIME_DATA("operationid", "operationid", "parentid", "transactionid", "collectiontime", "responsetime", "minresponsetime", "maxresponsetime", "count", "errorcount"),
    /**
     * Here the id column, operationid, sits fourth in the row while parentid comes first, so the
     * id column's place in the row cannot be assumed.
     */
    INS_DB_TIME_DATA("operationid", "parentid", "applicationid", "operationid", "collectiontime", "responsetime", "minresponsetime", "maxresponsetime", "count", "errorcount"),
    INS_PARAM_DATA("paramid", "instanceid", "collectiontime", "paramid", "total", "minvalue", "maxvalue", "count"),
    COMPONENTDETAILS_DATA("componentid", "transactionid", "instanceid", "collectiontime", "componentid", "responsetime", "count", "errorcount"),
    COMPONENTDETAILS_GROUP_DATA("componentid", "transactionid", "instanceid", "collectiontime", "componentid", "responsetime", "count", "errorcount"),
    ERRORS_RAW("exceptionid", "exceptionid", "transactionid", "instanceid", "collectiontime", "count", "iserror"),
    ERRORS_GROUP_RAW("exceptionid", "exceptionid", "transactionid", "instanceid", "collectiontime", "count", "iserror"),
    TRACE_INFO("transactionid", "transactionid", "instanceid", "collectiontime", "responsetime", "details", "traceinfo", "iserrortrace",
            "exceptions", "exccount", "operations", "sqltime", "bytesin", "bytesout", "methodcount", "distributedtracecount",
            "parameters", "httpcode", "blockid", "tracesize", "cputime", "memalloc", "trace_reason") {
        // Only this type reports META; every other constant keeps the RAW default defined further
        // down.
        @Override
        public DataType[] getSupportedDataTypes() {
            return new DataType[]{DataType.META};
        }
    },
    JVM_METRIC_DATA("resourceid", "resourceid", "parentid", "collectiontime", "heapused", "heapcommitted", "nonheapused", "nonheapcommitted",
            "threadcount", "daemonthreadcount", "loadedclasscount", "cpuusage"),
    JVM_MEMORY_METRIC_DATA("resourceid", "resourceid", "parentid", "collectiontime", "pooltype", "poolvalue", "used", "committed", "maxsize"),
    JVM_GC_DATA("resourceid", "resourceid", "parentid", "collectiontime", "gcname", "gccount", "gctime"),
    JVM_DLT_DATA("resourceid", "resourceid", "parentid", "collectiontime", "threadid", "threadname", "threadstate", "stacktraceinfo");

    /**
     * The shared column arrays sit in a nested class because enum constant arguments are evaluated
     * before the enum's own static fields are set, while a nested class is initialized on first
     * use, in time for the constants.
     */
    private static class Cols {
        static final String[] APDEX = {"resourceid", "parentid", "collectiontime", "responsetime", "minresponsetime", "maxresponsetime", "count",
                "apdex", "satisfied", "tolerating", "frustrated", "errorcount", "warning", "fatal", "cputime", "errorresponsetime",
                "bytesout", "minbytesout", "maxbytesout", "bytesoutcount", "bytesin", "minbytesin", "maxbytesin", "bytesincount"};
        static final String[] RT = {"resourceid", "parentid", "collectiontime", "responsetime", "minresponsetime", "maxresponsetime", "count",
                "errorcount", "cputime", "errorresponsetime"};
    }

    /** Columns holding text (quoted in the templates). */
    public static final List<String> TEXT_COLUMNS = Collections.unmodifiableList(Arrays.asList(
            "details", "exceptions", "operations", "parameters", "httpcode", "blockid", "trace_reason", "gcname", "threadname", "threadstate", "stacktraceinfo"));

    private final String idColumnName;
    private final String[] columns;

    APMDataTableType(String idColumnName, String... columns) {
        this.idColumnName = idColumnName;
        this.columns = columns;
    }

    /**
     * The list is a view over the constant's array, and that array is shared by every type built
     * from the same Cols array: set writes through to all of them, while add and remove throw
     * UnsupportedOperationException.
     */
    public List<String> getColumns() {
        return Arrays.asList(columns);
    }

    /**
     * For example, WT_APDEX_DATA gives add.wt_apdex_data.
     */
    public String getInsertQueryName() {
        return "add." + name().toLowerCase();
    }

    /** e.g. WT_APDEX_DATA_RAW_12 for the raw web apdex data of application 12. */
    public String getLookupInfo(DataType dataType, long id) {
        return name() + "_" + dataType.name() + "_" + id;
    }

    public DataType[] getSupportedDataTypes() {
        return new DataType[]{DataType.RAW};
    }

    /**
     * No type is partitioned per user, whatever the data type.
     */
    public boolean isPartitionAtUserLevel(DataType dataType) {
        return false;
    }

    /**
     * The row by column name, the current partition table under dataTableName, then the partial
     * columns over them. Null when the application has no current partition of this type.
     */
    public Map constructMap(DataType dataType, long applicationId, Object[] row, Map partialColumns) {
        // Checked first, so no map is built when there is no table to name.
        String tableName = DefaultPartitionHandler.getCurrentPartitionTable(this, dataType, applicationId);
        if (tableName == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("dataTableName", tableName);
        for (int i = 0; i < columns.length; i++) {
            // A null row, or one shorter than the columns, leaves the missing tail null, and row
            // entries past the last column are ignored. For example, BGT_TIME_DATA with row {12,
            // 3, 1000} fills resourceid 12, parentid 3 and collectiontime 1000, and its seven
            // other columns take DEFAULT.
            Object value = row != null && i < row.length ? row[i] : null;
            map.put(columns[i], value != null ? value : (TEXT_COLUMNS.contains(columns[i]) ? "" : "DEFAULT"));
        }
        // Partial columns only replace keys already in the map, so an unknown name is dropped;
        // dataTableName is such a key too and would be replaced. Their nulls follow the same
        // DEFAULT or empty-string rule.
        if (partialColumns != null) {
            for (Object key : partialColumns.keySet()) {
                if (map.containsKey(String.valueOf(key))) {
                    Object value = partialColumns.get(key);
                    map.put(String.valueOf(key), value != null ? value : (TEXT_COLUMNS.contains(String.valueOf(key)) ? "" : "DEFAULT"));
                }
            }
        }
        // Insertion order is kept: dataTableName first, then the columns in row order.
        return map;
    }

    public String getIdColumnName() {
        return idColumnName;
    }
}
