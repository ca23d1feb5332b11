/*
 * Stores one JVM sample for a monitored resource: it upserts the JVM metadata row, then builds
 * insert statements for the raw JVM, memory-pool, garbage-collector and deadlocked-thread tables
 * in each table's current partition. Rows for the same table are merged into one multi-row
 * statement held in insertQueries, keyed by insert query name. The statements run only at the end
 * of run(), so every builder must finish before that loop. Deadlock stack traces are written to
 * files and referenced by a hash, and deadlock rows that already exist are updated directly
 * instead of being buffered.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.common.util.HashCodeUtil;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.util.ExceptionHandler;
import com.calvodex.apminsight.server.util.JvmStackTraceFileAPI;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONObject;

public class JvmMetricDataInserter extends ThreadLocalsPropagator implements Runnable, MetricConstants {
    protected final Object[] jvmRawData;
    protected final Object[] jvmMetaData;
    protected final JSONObject garbageCollectorInfo;
    protected final JSONObject memoryPoolInfo;
    protected final JSONObject deadlockThreadsInfo;
    protected final long resourceId;
    protected final long parentId;
    protected final long userId;
    /**
     * Index 0 is resourceId, index 1 is parentId and index 2 is the collection end time in millis;
     * the whole array is placed in front of every metric row.
     */
    protected final Object[] idAndTimeInfo;
    /**
     * Each value starts as a full insert statement that includes the table name, and further rows
     * are appended as ", values" fragments; run() executes each value once.
     */
    private Map<String,String> insertQueries=new HashMap<>();

    public JvmMetricDataInserter(Object[] jvmRawData, Object[] jvmMetaData, JSONObject garbageCollectorInfo,
                                 JSONObject memoryPoolInfo, JSONObject deadlockThreadsInfo, Object[] idAndTimeInfo,long userId){
        this.jvmRawData=jvmRawData;
        this.jvmMetaData=jvmMetaData;
        this.garbageCollectorInfo=garbageCollectorInfo;
        this.memoryPoolInfo=memoryPoolInfo;
        this.deadlockThreadsInfo=deadlockThreadsInfo;
        this.userId=userId;
        this.idAndTimeInfo=idAndTimeInfo;
        // Parsing goes through toString, so any element whose text is numeric works; a non-numeric
        // value makes the constructor throw NumberFormatException.
        resourceId = Long.parseLong(idAndTimeInfo[0].toString());
        parentId = Long.parseLong(idAndTimeInfo[1].toString());
    }
    @Override
    public void run() {
        APMInsightLogger.getLogger().log(Level.FINER, "JVM Metrics insertion started");
        // The metadata upsert executes immediately, while the calls after it only fill
        // insertQueries, apart from the direct deadlock-row updates.
        checkAndUpdateJvmMetaData();
        insertJvmMetrics();
        insertJvmMemoryMetrics();
        insertGarbageCollectorMetrics();
        // garbageCollectorInfo gets no such check, so a null value ends in that method's catch
        // block, which logs a warning and adds no GC rows.
        if (deadlockThreadsInfo != null) {
            insertDeadLockThreadsInfo();
        }
        //batch execution
        for (Map.Entry<String,String> eachQuery : insertQueries.entrySet()) {
            DataProcessorAPI.insertData(eachQuery.getValue());
        }

    }

    private void checkAndUpdateJvmMetaData() {
        APMInsightLogger.getLogger().log(Level.FINER, "JVM Meta Data insertion or updation started");
        try {
            String sql = SQLQueryAPI.getSQLString("get.jvminfo.entry", new Object[]{resourceId});
            // Only the first column of the first row is read, and a null result means no metadata
            // row exists for this resource yet.
            Object entryExists = SQLQueryAPI.getResultFromColumn(sql,1,null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            if(entryExists==null){
                Object[] idInfo={resourceId,parentId};
                // For the insert the ids come first, while for the update the metadata comes first
                // and resourceId comes last.
                Object[] metaData = Utils.mergeArrays(idInfo, jvmMetaData);
                String insertQuery= SQLQueryAPI.getSQLString("add.jvm.info",metaData);
                SQLQueryAPI.executeUpdate(insertQuery,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            }
            else{
                Object[] idInfo={resourceId};
                Object[] metaData = Utils.mergeArrays(jvmMetaData, idInfo);
                String updateQuery= SQLQueryAPI.getSQLString("update.jvm.info",metaData);
                SQLQueryAPI.executeUpdate(updateQuery,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            }
        } catch (Exception ex) {
            // A failure here is only logged, and the metric inserts in run() still proceed.
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add or update jvm meta data", ex);
        }
    }

    private void insertJvmMetrics() {
        APMInsightLogger.getLogger().log(Level.FINER, "JVM Raw Data insertion started");
        try {
            String queryName = APMDataTableType.JVM_METRIC_DATA.getInsertQueryName();
            // Partition tables are looked up per application (parentId) for RAW data, and null
            // means no partition exists, so this table is skipped.
            String tableName = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.JVM_METRIC_DATA, DataType.RAW, parentId);
            if (tableName == null) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "No current partition table exist for JVM_METRIC_DATA for RAW data for application :: " + parentId);
                return;
            }
            // The parameter layout is tableName followed by the id/time values and then the raw
            // values; for example, 3 id/time values and 5 raw values give 9 parameters.
            Object[] jvmMetrics=Utils.mergeArrays(idAndTimeInfo,jvmRawData);
            Object[] data = new Object[jvmMetrics.length + 1];
            data[0] = tableName;
            System.arraycopy(jvmMetrics, 0, data, 1, jvmMetrics.length);
            String insertQuery= SQLQueryAPI.getSQLString(queryName,data);
            // This is the only row for this table, so put simply stores the finished statement.
            insertQueries.put(queryName,insertQuery);
        } catch (SQLException e) {
            ExceptionHandler.handleMetricInsertionException(e);
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception while inserting jvm metric data ", ex);
        }
    }

    private void insertJvmMemoryMetrics() {
        // Unlike the other sections, a missing memory pool map is skipped without any log message.
        if (memoryPoolInfo != null) {
            String queryName = APMDataTableType.JVM_MEMORY_METRIC_DATA.getInsertQueryName();
            String tableName = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.JVM_MEMORY_METRIC_DATA, DataType.RAW, parentId);
            if (tableName == null) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "No current partition table exist for JVM_MEMORY_METRIC_DATA for RAW data for application :: " + parentId);
                return;
            }
            try {
                for (Object eachMemoryPool : memoryPoolInfo.entrySet()) {
                    Map.Entry<String, List> eachMemoryPoolEntry = (Map.Entry) eachMemoryPool;
                    if (eachMemoryPoolEntry.getKey() != null && eachMemoryPoolEntry.getValue() != null) {
                        String memoryPoolName = eachMemoryPoolEntry.getKey();
                        // Single quotes are stripped before the name lookup, and pools that
                        // MemoryPool does not recognise are dropped.
                        memoryPoolName = memoryPoolName.replace("'", "");
                        MemoryPool mp = MemoryPool.getPoolNameForValue(memoryPoolName);
                        if (mp != null) {
                            // The row layout is the id/time values, then pool type and pool value,
                            // then the pool's own metric list in the order received.
                            List memoryPoolMetrics = new ArrayList();
                            memoryPoolMetrics.addAll(Arrays.asList(idAndTimeInfo));
                            memoryPoolMetrics.add(mp.getPoolType());
                            memoryPoolMetrics.add(mp.getPoolValue());
                            memoryPoolMetrics.addAll(eachMemoryPoolEntry.getValue());
                            // The first row uses the full template with the table name, and later
                            // rows use the ".valuesonly" template appended after ", ", so two
                            // pools produce one statement with two value groups.
                            if (insertQueries.containsKey(queryName) && !StringUtils.isEmptyString(insertQueries.get(queryName))){
                                String newQuery=SQLQueryAPI.getSQLString(queryName+".valuesonly",memoryPoolMetrics.toArray());
                                insertQueries.put(queryName,(insertQueries.get(queryName)+", "+newQuery));
                            }
                            else {
                                Object[] data=new Object[memoryPoolMetrics.size()+1];
                                data[0] = tableName;
                                System.arraycopy(memoryPoolMetrics.toArray(),0,data,1,memoryPoolMetrics.toArray().length);
                                insertQueries.put(queryName,SQLQueryAPI.getSQLString(queryName,data));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception while inserting jvm memory metric data ", e);
            }
        }
    }

    private void insertGarbageCollectorMetrics() {
        APMInsightLogger.getLogger().log(Level.FINER, "JVM garbage collector metrics insertion started");
        try {
            String queryName = APMDataTableType.JVM_GC_DATA.getInsertQueryName();
            String tableName = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.JVM_GC_DATA, DataType.RAW, parentId);
            if (tableName == null) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "No current partition table exist for JVM_GC_DATA of RAW data type for application ::" + parentId);
                return;
            }
            // Keys are collector names and values are metric lists; the lists are changed in
            // place, so the caller's JSON object is modified.
            Iterator<String> garbageCollectorIterator = garbageCollectorInfo.keySet().iterator();
            while (garbageCollectorIterator.hasNext()) {
                String gcName = garbageCollectorIterator.next().toString();
                List gcMetricsList = (List) garbageCollectorInfo.get(gcName);
                // The trimmed collector name becomes the first value of the row, ahead of its
                // metrics.
                gcMetricsList.add(0, gcName.trim());
                Object[] gcMetrics = gcMetricsList.toArray();
                Object[] gcData= Utils.mergeArrays(idAndTimeInfo, gcMetrics);
                // This uses the same first-row/append pattern as the memory pool rows, which
                // yields a single multi-row insert for all collectors.
                if (insertQueries.containsKey(queryName) && !StringUtils.isEmptyString(insertQueries.get(queryName))){
                    String newQuery=SQLQueryAPI.getSQLString(queryName+".valuesonly",gcData);
                    insertQueries.put(queryName,(insertQueries.get(queryName)+", "+newQuery));
                }
                else {
                    Object[] data=new Object[gcData.length+1];
                    data[0] = tableName;
                    System.arraycopy(gcData,0,data,1,gcData.length);
                    insertQueries.put(queryName,SQLQueryAPI.getSQLString(queryName,data));
                }
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add garbage collector metrics", ex);
        }
    }

    private void insertDeadLockThreadsInfo() {
        APMInsightLogger.getLogger().log(Level.FINER, "JVM deadlocked thread metrics insertion started");
        try {
            String queryName = APMDataTableType.JVM_DLT_DATA.getInsertQueryName();
            String tableName = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.JVM_DLT_DATA, DataType.RAW, parentId);
            if (tableName == null) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "No current partition table exist for JVM_DLT_DATA and RAW data type and applicationid ::" + parentId);
                return;
            }
            Iterator deadlockedThreadsIterator = deadlockThreadsInfo.keySet().iterator();
            while (deadlockedThreadsIterator.hasNext()) {
                // Keys are thread ids held as strings; the key is parsed to a Long and converted
                // back to a string to read its value.
                Long threadId = Long.parseLong(deadlockedThreadsIterator.next().toString());
                List dlThreadInfoList = (List) deadlockThreadsInfo.get(threadId.toString());
                // After this insert the list holds the thread id, then the thread details, with
                // the stack trace list as its last element.
                dlThreadInfoList.add(0, threadId);
                List<String> stackTrace = (List) dlThreadInfoList.get(dlThreadInfoList.size() - 1);
                //Collection time will be in millis
                long endTimeInMillis = Long.parseLong(idAndTimeInfo[2].toString());
                // The hash of the thread id and collection time names the stored trace and is
                // saved in the row in place of the trace itself.
                Long stackTraceInfo = HashCodeUtil.generateHashCode(threadId, endTimeInMillis);
                //Writing stack trace data into new file.
                writeStackTraceDataIntoFile(stackTraceInfo, endTimeInMillis, stackTrace);  //file insertion.
                //checking old entry for this current dl data.
                Map oldEntryMap = checkForOldDlEntries(tableName, resourceId, parentId, dlThreadInfoList);
                // A matching row has its old trace file deleted and is updated at once with the
                // new hash and time, so this path never touches insertQueries.
                if (!oldEntryMap.isEmpty()) {
                    //update is required.
                    long oldEntryId = StringUtils.getAsLong(oldEntryMap.get("metricdataid"));
                    long oldSnapShotTime = StringUtils.getAsLong(oldEntryMap.get("collectiontime"));
                    long oldTraceInfo = StringUtils.getAsLong(oldEntryMap.get("stacktraceinfo"));
                    //delete previous one before updating with the new one.
                    JvmStackTraceFileAPI.deleteStoredTraceInfo(oldSnapShotTime, oldTraceInfo, resourceId); //To delete old stack trace  Data
                    Object[] dlData = {stackTraceInfo.toString(), endTimeInMillis, oldEntryId};
                    Object[] data=new Object[dlData.length+1];
                    data[0]=tableName;
                    System.arraycopy(dlData,0,data,1,dlData.length);
                    SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("update.dl.data",data), SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                } else {
                    // The stack trace list is replaced by the hash string, so the inserted row
                    // stores only the reference to the trace file.
                    dlThreadInfoList.set(dlThreadInfoList.size() - 1, stackTraceInfo.toString());
                    Object[] dlThreadInfo = dlThreadInfoList.toArray();
                    Object[] dlData= Utils.mergeArrays(idAndTimeInfo, dlThreadInfo);
                    if (insertQueries.containsKey(queryName) && !StringUtils.isEmptyString(insertQueries.get(queryName))){
                        String newQuery=SQLQueryAPI.getSQLString(queryName+".valuesonly",dlData);
                        insertQueries.put(queryName,(insertQueries.get(queryName)+", "+newQuery));
                    }
                    else {
                        Object[] data=new Object[dlData.length+1];
                        data[0] = tableName;
                        System.arraycopy(dlData,0,data,1,dlData.length);
                        insertQueries.put(queryName,SQLQueryAPI.getSQLString(queryName,data));
                    }
                }
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add deadlocked thread info", ex);
        }
    }

    /**
     * Returns the first matching row as a map keyed by column name (metricdataid, collectiontime,
     * stacktraceinfo). A missing row or any error gives an empty map, which makes the caller
     * insert a new row.
     */
    private Map checkForOldDlEntries(String tableName, long resourceId, long parentId, List dlThreadInfoList) {
        try {
            String queryKey="get.dl.data";
            Object[] params={tableName,resourceId,parentId};
            Object[] dlThreadInfoArray=dlThreadInfoList.toArray();
            Object[] queryParams = Utils.mergeArrays(params, dlThreadInfoArray);
            Map resultMap=new HashMap();
            String sql = SQLQueryAPI.getSQLString(queryKey, queryParams);
            SQLQueryAPI.fillFirstResultInMap(sql, resultMap, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            return resultMap;
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to check old deadlock thread entries", ex);
            return new HashMap();
        }
    }

    /**
     * The trace list is wrapped under the "stacktrace" key and stored by resourceId, collection
     * time and hash; the full JSON is logged at FINE level.
     */
    private void writeStackTraceDataIntoFile(long stackTraceInfo, long endTimeInMillis, List<String> stackTrace) throws Exception {
        JSONObject dlStackTraceAsJson = new JSONObject();
        dlStackTraceAsJson.put("stacktrace", stackTrace);
        JvmStackTraceFileAPI.writeStackTraceDataIntoFile(resourceId, endTimeInMillis, stackTraceInfo, dlStackTraceAsJson.toString());
        APMInsightLogger.getLogger().log(Level.FINE, "Stack Trace json generated= " + dlStackTraceAsJson.toString());
    }

}
