package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.ApmTestHost;
import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MetricDataProcessorTest {

    /** Behind the licence: an application and instance, then one metric push stored in the partitions. */
    @Test
    void metricsCreateTransactionsAndRawRows() throws Exception {
        ApmTestHost.startOnEmptyDatabase();
        Map<String, Object> connect = new HashMap<>();
        connect.put("application.name", "shop");
        connect.put("application.type", "JAVA");
        connect.put("agent.version", "6.0");
        connect.put("hostname", "app-1");
        connect.put("port", 8080);
        long appId = ApmInsightMOCreater.checkAndCreateApplication(connect);
        long insId = ApmInsightMOCreater.checkAndCreateInstance(appId, connect, -1L, false, false);
        assertTrue(appId > 0 && insId > 0);

        List payload = (List) JSONValue.parse("[[{\"ns\":\"transaction/http/api/users\",\"name\":\"apdex\"},[[1200,10,300,4,1.0,3,1,0,0],{\"httpcode\":{\"200\":4}}]],"
                + "[{\"ns\":\"\",\"name\":\"apdex\"},[[1200,10,300,4,1.0,3,1,0,0],{}]]]");
        new MetricDataProcessor(appId, insId, payload, new OperationContext(System.currentTimeMillis())).run();

        String txns = SQLQueryAPI.getSQLString("get.transaction.byapp", new Object[]{appId});
        assertTrue(SQLQueryAPI.getAsMapForColumnKey(txns, 1, false, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()).containsValue("api/users"));
        String table = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.WT_APDEX_DATA, DataType.RAW, appId);
        Object count = SQLQueryAPI.getFirstValue("SELECT SUM(count) FROM " + table, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        assertEquals(4, ((Number) count).intValue());
    }
}
