package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Time partitions of the raw tables. Each (table type, data type, id) has a run of tables, each
 * covering [fromtime, totime] (totime -1: the current one, open ended), recorded in
 * apm_partitioninfo under the type's lookup info. A partition table is created like the table
 * type's template table and named after its lookup info and start time, e.g.
 * wt_apdex_data_raw_12_1700000000000.
 */
public class DefaultPartitionHandler {

    private static Adapter adapter() {
        return SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter();
    }

    /** Gives the application a current partition of every table type that has none. */
    public static void checkAndCreateDataTables(long applicationId, String applicationType) throws Exception {
        long now = System.currentTimeMillis();
        for (APMDataTableType dtType : APMDataTableType.values()) {
            for (DataType dataType : dtType.getSupportedDataTypes()) {
                if (!dtType.isPartitionAtUserLevel(dataType) && findCurrentPartitionTable(dtType, dataType, applicationId) == null) {
                    createPartition(dtType, dataType, applicationId, now);
                }
            }
        }
    }

    /**
     * Ends every current partition of the application at the time and starts the next one there.
     * The host's partition swapper runs this.
     */
    public static void swapPartitionTables(long applicationId, long time) throws Exception {
        for (APMDataTableType dtType : APMDataTableType.values()) {
            for (DataType dataType : dtType.getSupportedDataTypes()) {
                if (dtType.isPartitionAtUserLevel(dataType)) {
                    continue;
                }
                String current = findCurrentPartitionTable(dtType, dataType, applicationId);
                if (current != null) {
                    SQLQueryAPI.executeUpdate("close.partition", new Object[]{time, current}, adapter());
                }
                createPartition(dtType, dataType, applicationId, time);
            }
        }
    }

    private static String createPartition(DataTableType dtType, DataType dataType, long id, long fromTime) throws Exception {
        String lookupInfo = dtType.getLookupInfo(dataType, id);
        String tableName = getPartitionTableName(lookupInfo, fromTime);
        SQLQueryAPI.executeUpdate("create.partition.table", new Object[]{tableName, dtType.name().toLowerCase()}, adapter());
        SQLQueryAPI.executeUpdate("add.partition.info", new Object[]{id, lookupInfo, tableName, fromTime}, adapter());
        APMInsightLogger.getLogger().log(Level.FINE, "Created partition {0}", tableName);
        return tableName;
    }

    public static String getPartitionTableName(String lookupInfo, long fromTime) {
        return lookupInfo.toLowerCase() + "_" + fromTime;
    }

    /** The open partition, null when there is none (or the lookup fails). */
    public static String getCurrentPartitionTable(DataTableType dtType, DataType dataType, long id) {
        try {
            return findCurrentPartitionTable(dtType, dataType, id);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to find the current partition of " + dtType.getLookupInfo(dataType, id), e);
            return null;
        }
    }

    private static String findCurrentPartitionTable(DataTableType dtType, DataType dataType, long id) throws Exception {
        String sql = SQLQueryAPI.getSQLString("get.current.partition.table", new Object[]{dtType.getLookupInfo(dataType, id)});
        return (String) SQLQueryAPI.getFirstValue(sql, adapter());
    }

    /** Every partition, oldest first. */
    public static String[] getTables(DataTableType dtType, DataType dataType, long id) throws Exception {
        String sql = SQLQueryAPI.getSQLString("get.partition.tables", new Object[]{dtType.getLookupInfo(dataType, id)});
        return toArray(SQLQueryAPI.getAsList(sql, 1, adapter()));
    }

    public static String[] getTables(PartitionContext context) throws Exception {
        return getTables(context.getDataTableType(), context.getDataType(), context.getApplicationId());
    }

    /** The partitions covering any part of [from, to], oldest first. */
    public static String[] getTables(PartitionContext context, long from, long to) throws Exception {
        String sql = SQLQueryAPI.getSQLString("get.partition.tables.inrange",
                new Object[]{context.getDataTableType().getLookupInfo(context.getDataType(), context.getApplicationId()), to, from});
        return toArray(SQLQueryAPI.getAsList(sql, 1, adapter()));
    }

    public static String[] getTables(PartitionContext context, long from, long to, Map<String, Object> queryParams) throws Exception {
        return getTables(context, from, to);
    }

    /** The partitions that ended before the time (those a retention of now minus time drops). */
    public static String[] getTablesEndedBefore(DataTableType dtType, DataType dataType, long id, long time) throws Exception {
        String sql = SQLQueryAPI.getSQLString("get.partition.tables.endedbefore", new Object[]{dtType.getLookupInfo(dataType, id), time});
        return toArray(SQLQueryAPI.getAsList(sql, 1, adapter()));
    }

    /** Forgets the partitions (after their tables are dropped). */
    public static void removePartitionInfo(String[] tableNames) throws Exception {
        for (String tableName : tableNames) {
            SQLQueryAPI.executeUpdate("delete.partition.info.bytable", new Object[]{tableName}, adapter());
        }
    }

    private static String[] toArray(List tables) {
        return (String[]) tables.toArray(new String[0]);
    }

    private DefaultPartitionHandler() {
    }
}
