/*
 * Tests the roll-up of a transaction group over one time window. Metrics are pushed for three web
 * transactions, and a group whose regex api/.* matches two of them is created as a user would
 * create it. The group's transaction id and group id are then resolved and handed to the
 * aggregator. Its apdex, error and component rows are expected under the group transaction in the
 * group partition tables, summing only the two members.
 */
package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.ApmTestHost;
import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.dataprocessor.DataProcessorAPI;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class APMTransactionGroupDataAggregatorTest {

    /**
     * Reads the first column of the first row from the raw-data database as a long.
     */
    private static long value(String sql) throws Exception {
        return ((Number) SQLQueryAPI.getFirstValue(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter())).longValue();
    }

    /** A group of two transactions: their window's apdex, component and error rows rolled up under the group. */
    @Test
    void groupWindowIsRolledUp() throws Exception {
        ApmTestHost.startOnEmptyDatabase();
        Map<String, Object> connect = new HashMap<>();
        connect.put("application.name", "shop");
        connect.put("application.type", "JAVA");
        connect.put("agent.version", "6.0");
        connect.put("hostname", "app-1");
        connect.put("port", 8080);
        long appId = ApmInsightMOCreater.checkAndCreateApplication(connect);
        long insId = ApmInsightMOCreater.checkAndCreateInstance(appId, connect, -1L, false, false);
        long end = System.currentTimeMillis();
        // The OperationContext time end - 1000 puts these rows inside the window [end - 60000,
        // end] used below. Only api/a and api/b match the group's regex; "other" does not, so its
        // values must stay out of every sum.
        DataProcessorAPI.processMetricData(appId, insId, (List) JSONValue.parse("[[{\"ns\":\"transaction/http/api/a\",\"name\":\"apdex\"},[[100,10,90,2,1.0,2,0,0,0],{\"httpcode\":{\"500\":1},\"components\":[]}]],"
                + "[{\"ns\":\"transaction/http/api/b\",\"name\":\"apdex\"},[[300,10,90,3,1.0,3,0,0,0],{\"httpcode\":{\"500\":2},\"components\":[]}]],"
                + "[{\"ns\":\"transaction/http/other\",\"name\":\"apdex\"},[[300,10,90,5,1.0,5,0,0,0],{}]]]"), new OperationContext(end - 1000));

        // the group as the user creates it: its members by regex, under the group's monitor
        HashMap<String, Object> group = new HashMap<>();
        group.put("isGroup", true);
        group.put("isWebTxn", true);
        group.put("groupName", "api");
        group.put("regex", "api/.*");
        // Creates both the group transaction and the monitor behind it, which the next two lines
        // look up.
        ApmInsightMOCreater.checkAndCreateKeyTransactionMonitor(new ArrayList<>(), appId, group);
        long groupTxnId = APMInsightDBUtil.getTransactionIdByName("api", appId, TransactionType.HTTP_GROUP.name());
        // getAllKeyTxnId maps a transaction id, as a string, to its key-transaction monitor id;
        // for the group, that is the group id the aggregator and member look-up need.
        long groupId = Long.parseLong(String.valueOf(APMInsightDBUtil.getAllKeyTxnId(appId).get(String.valueOf(groupTxnId))));
        // Only api/a and api/b match; a third member would mean "other" had matched.
        assertEquals(2, APMInsightDBUtil.getTxnsAssociatedWithGroup(groupId).size());
        TransactionInfo groupTxn = APMInsightDBUtil.getTxnInfoById(String.valueOf(groupTxnId), appId);

        // The window is the last minute up to end.
        new APMTransactionGroupDataAggregator(appId, groupId, new Long[]{end - 60000, end}, groupTxn).handleTxnGroupData();

        String apdex = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.WT_GROUP_APDEX_DATA, DataType.RAW, appId);
        // 5 is the 2 of api/a plus the 3 of api/b from their metric rows; the 5 of "other" is
        // excluded.
        assertEquals(5, value("SELECT SUM(count) FROM " + apdex + " WHERE resourceid = " + groupTxnId + " AND parentid = " + insId));
        String errors = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.ERRORS_GROUP_RAW, DataType.RAW, appId);
        // The 500 codes of the members, 1 and 2, add up to 3 error rows.
        assertEquals(3, value("SELECT SUM(count) FROM " + errors + " WHERE transactionid = " + groupTxnId + " AND iserror = 1"));
        String components = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.COMPONENTDETAILS_GROUP_DATA, DataType.RAW, appId);
        assertEquals(2, value("SELECT SUM(count) FROM " + components + " WHERE transactionid = " + groupTxnId));   // OTHERS of a and b
    }
}
