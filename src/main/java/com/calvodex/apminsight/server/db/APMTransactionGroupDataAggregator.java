/*
 * Rolls one transaction group's raw metrics for a time window into group-level tables.
 * handleTxnGroupData makes three fetch-then-persist passes: transaction data (apdex tables for
 * HTTP groups, time tables otherwise), component details and errors. Each fetch runs a group query
 * over the raw partitions, and each persist reshapes the rows around the group's transaction id
 * and the window end. The rows build up in insertQueries as multi-row insert statements, which are
 * executed only after all three passes.
 */
package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.dataprocessor.DataProcessorAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class APMTransactionGroupDataAggregator {
    private Long applicationId;
    private Long groupId;
    /**
     * timeWindow[0] and timeWindow[1] go to the table lookup and the query parameters, and
     * timeWindow[1] is also stored in every group row.
     */
    private Long[] timeWindow;
    private TransactionInfo txnInfo;
    public boolean isWebTxnGroup = Boolean.FALSE;
    // per insert query name: element 0 is the row count, the rest are batched insert statements
    private Map<String, List<Object>> insertQueries = new HashMap<>();
    /**
     * When the row count reaches a multiple of this, the next row starts a new statement.
     */
    public static final int INSERT_QUERY_MAXIMUM_ROW_COUNT = 500;

    public APMTransactionGroupDataAggregator(Long applicationId, Long groupId, Long[] timeWindow, TransactionInfo txnInfo) {
        this.applicationId = applicationId;
        this.groupId = groupId;
        this.timeWindow = timeWindow;
        this.txnInfo = txnInfo;
        if (txnInfo.getType().equals(TransactionType.HTTP_GROUP.name())) {
            isWebTxnGroup = Boolean.TRUE;
        }
    }

    public void handleTxnGroupData() {
        List<Object[]> txnData = fetchAndAggregateMetricsData(isWebTxnGroup ? APMDataTableType.WT_APDEX_DATA : APMDataTableType.BGT_TIME_DATA, isWebTxnGroup ? "get.allmetrics.group.transactions" : "get.allmetrics.group.bgtransactions");
        persistMetricsLevelData(isWebTxnGroup ? APMDataTableType.WT_GROUP_APDEX_DATA : APMDataTableType.BGT_GROUP_TIME_DATA, txnData);

        List<Object[]> compData = fetchAndAggregateMetricsData(APMDataTableType.COMPONENTDETAILS_DATA, "get.allmetrics.group.components");
        persistMetricsLevelData(APMDataTableType.COMPONENTDETAILS_GROUP_DATA, compData);

        List<Object[]> errorData = fetchAndAggregateMetricsData(APMDataTableType.ERRORS_RAW, "get.allmetrics.group.error");
        persistMetricsLevelData(APMDataTableType.ERRORS_GROUP_RAW, errorData);

        // Element 0 is the row count, so only the statements after it are executed, one call each.
        for (Map.Entry<String, List<Object>> eachQuery: insertQueries.entrySet()){
            if(eachQuery.getValue().size() > 1){
                for (Object insertQuery : eachQuery.getValue().subList(1, eachQuery.getValue().size())){
                    DataProcessorAPI.insertData(insertQuery.toString());
                }
            }
        }
    }

    /**
     * Failures are logged and give an empty list, so the matching persist call adds nothing; no
     * row limit is set.
     */
    public List<Object[]> fetchAndAggregateMetricsData(DataTableType dataTableType, String queryName){
        List<Object[]> result = new ArrayList<>();
        try{
            PartitionContext context = new PartitionContext(applicationId);
            context.setDataTableType(dataTableType);
            context.setDataType(DataType.RAW);
            String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
            APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, timeWindow);
            Object[] params = {null, groupId, timeWindow[0], timeWindow[1]};
            // The null argument picks the Object[] overload, so with several raw partitions the
            // union template gets a fresh one-slot array.
            String query = qC.constructQuery(queryName, context, params, null);
            result = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e){
            APMInsightLogger.getLogger().log(Level.WARNING,"Exception occured while fetching metrics for group aggregation table.", e);
        }
        return result;
    }

    public void persistMetricsLevelData(DataTableType dataTableType, List<Object[]> data){
        boolean isComponentMetrics = dataTableType.toString().equals(APMDataTableType.COMPONENTDETAILS_GROUP_DATA.name());
        for (Object[] row : data) {
            Object[] groupInfo;
            if (dataTableType.toString().equals(APMDataTableType.ERRORS_GROUP_RAW.name())) {
                // Example: row {404, x, 7} becomes {404, txnId, x, end, 7, 1}. Only three row
                // columns are copied, and the last slot is 1 when row[0] is 400 or more.
                groupInfo = new Object[row.length+3];
                groupInfo[0] = row[0];
                groupInfo[1] = txnInfo.getTransactionId();
                groupInfo[2] = row[1];
                groupInfo[3] = timeWindow[1];
                groupInfo[4] = row[2];
                groupInfo[5] = StringUtils.getAsLong(row[0]) >= 400 ? 1 : 0;
            } else {
                // Example: row {a, b, c} becomes {txnId, a, end, b, c}.
                groupInfo = new Object[row.length+2];
                groupInfo[0] = txnInfo.getTransactionId();
                groupInfo[1] = row[0];
                groupInfo[2] = timeWindow[1];
                System.arraycopy(row,1,groupInfo,3,row.length-1);
            }
            Object rowData = null;
            // Component rows stay arrays. Other types become maps through constructMap, and a null
            // result drops the row.
            if(!isComponentMetrics){
                rowData = dataTableType.constructMap(DataType.RAW, applicationId, groupInfo, null);
            } else {
                rowData = groupInfo;
            }
            if (rowData != null) {
                addOrUpdateInsertQuery(dataTableType,rowData);
            }
        }
    }

    /**
     * A count that is a multiple of 500, including 0, appends an empty slot, so the row opens a
     * new statement with the full insert template. Any other count extends the last statement with
     * ", " and the ".valuesonly" template. Example: the 500th row extends statement one and the
     * 501st opens statement two.
     */
    private void addOrUpdateInsertQuery(DataTableType dtType, Object metricData) {
        String queryName = dtType.getInsertQueryName();
        try{
            if(metricData != null) {
                if (!insertQueries.containsKey(queryName)) {
                    insertQueries.put(queryName, new ArrayList<>());
                    insertQueries.get(queryName).add(0);
                }

                String finalQuery = "";
                if(StringUtils.getAsInteger(insertQueries.get(queryName).get(0)) % INSERT_QUERY_MAXIMUM_ROW_COUNT != 0){
                    finalQuery = insertQueries.get(queryName).get(insertQueries.get(queryName).size()-1).toString();
                } else {
                    insertQueries.get(queryName).add("");
                }

                if(metricData instanceof Map) {
                    Map metricMap = ((Map)metricData);
                    if(StringUtils.isEmptyString(finalQuery)) {
                        finalQuery = SQLQueryAPI.getSQLString(queryName, metricMap);
                    }
                    else {
                        finalQuery = finalQuery + ", " +SQLQueryAPI.getSQLString(queryName+".valuesonly", metricMap);
                    }
                }
                else if (metricData instanceof Object[]) {
                    Object[] metricArray = (Object[]) metricData;
                    // An empty finalQuery means a new statement is being opened, because filled
                    // slots always hold non-empty text.
                    if(StringUtils.isEmptyString(finalQuery)) {
                        Object[] data = new Object[metricArray.length + 1];
                        String lookupInfo = dtType.getLookupInfo(DataType.RAW, applicationId);
                        String tableName = DefaultPartitionHandler.getCurrentPartitionTable(dtType, DataType.RAW, applicationId);
                        if(tableName == null){
                            APMInsightLogger.getLogger().log(Level.SEVERE, "No current partition table exist for lookup"+lookupInfo);
                            // The fresh slot is dropped and the count left as it was, so the next
                            // row tries to open a statement again.
                            insertQueries.get(queryName).remove(insertQueries.get(queryName).size()-1);
                            return;
                        }
                        // Only a statement's first row passes the partition table name as
                        // parameter 0; later rows use the values-only template.
                        data[0] = tableName;
                        System.arraycopy(metricArray, 0, data, 1, metricArray.length);
                        finalQuery = SQLQueryAPI.getSQLString(queryName, data);
                    }
                    else {
                        finalQuery = finalQuery + ", " +SQLQueryAPI.getSQLString(queryName+".valuesonly", metricArray);
                    }
                }

                // The count grows only when text was produced, so rows that failed to render are
                // not counted.
                if(!StringUtils.isEmptyString(finalQuery)){
                    insertQueries.get(queryName).set(insertQueries.get(queryName).size()-1,finalQuery);
                    int count = StringUtils.getAsInteger(insertQueries.get(queryName).get(0));
                    insertQueries.get(queryName).set(0, ++count);
                }
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.WARNING,"Exception while inserting grouped metric data for the query name "+queryName+" with the data "+metricData,ex);
        }
    }
}
