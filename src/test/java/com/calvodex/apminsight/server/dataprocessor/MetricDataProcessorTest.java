/*
 * Drives MetricDataProcessor with agent-style pushes and checks the resources it creates and the
 * raw rows it stores. push parses a JSON array of header and data pairs, where the header's ns and
 * name pick the kind of metric, and runs the processor at the current time. sum totals one column
 * over the application's current raw partition for a table type. names reads a named query for the
 * application into a map. Each test starts its own agent, so its sums cover only its own pushes.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MetricDataProcessorTest {

    private static void push(AgentPush agent, String metrics) {
        new MetricDataProcessor(agent.appId, agent.insId, (List) JSONValue.parse(metrics), new OperationContext(System.currentTimeMillis())).run();
    }

    private static long sum(AgentPush agent, APMDataTableType type, String column) throws Exception {
        String table = DefaultPartitionHandler.getCurrentPartitionTable(type, DataType.RAW, agent.appId);
        // SUM returns NULL when there are no rows, and COALESCE turns that into 0. This lets an
        // empty table sum to 0 instead of failing the Number cast.
        Object value = SQLQueryAPI.getFirstValue("SELECT COALESCE(SUM(" + column + "), 0) FROM " + table, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return ((Number) value).longValue();
    }

    private static Map names(String query, AgentPush agent) throws Exception {
        // The named query is bound with the application id as its only argument.
        return SQLQueryAPI.getAsMapForColumnKey(SQLQueryAPI.getSQLString(query, new Object[]{agent.appId}), 1, false, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
    }

    /** One push: transaction, exception, error code, DB operations, component and parameter created; their raw rows stored. */
    @Test
    void metricsCreateResourcesAndRawRows() throws Exception {
        AgentPush agent = AgentPush.start();
        push(agent, "[[{\"ns\":\"transaction/http/api/users/42\",\"name\":\"apdex\"},[[1200,10,300,4,1.0,3,1,0,1],"
                + "{\"httpcode\":{\"500\":1},\"logmetric\":{\"warning\":1,\"fatal\":0,\"java.io.IOException\":2},"
                + "\"components\":[{\"name\":\"MYSQL\",\"isExt\":1,\"ct\":3,\"rt\":400,\"error\":1,\"host\":\"db-1\",\"port\":3306}]}]],"
                + "[{\"ns\":\"transaction/http/api/users/42\",\"name\":\"db/SELECT/users\"},[50,5,20,3]],"
                + "[{\"ns\":\"\",\"name\":\"db/all/all\"},[50,5,20,3]],"
                + "[{\"ns\":\"\",\"name\":\"apdex\"},[[1200,10,300,4,1.0,3,1,0,0],{}]],"
                + "[{\"ns\":\"appparam\",\"name\":\"sum\"},[{\"cart.items\":5}]]]");

        assertTrue(names("get.transaction.byapp", agent).containsValue("api/users/*"));
        assertEquals(4, sum(agent, APMDataTableType.WT_APDEX_DATA, "count"));
        assertEquals(4, sum(agent, APMDataTableType.INS_APDEX_DATA, "count"));
        assertEquals(3, sum(agent, APMDataTableType.DBO_TIME_DATA, "count"));
        assertEquals(3, sum(agent, APMDataTableType.INS_DB_TIME_DATA, "count"));
        assertEquals(4, sum(agent, APMDataTableType.COMPONENTDETAILS_DATA, "count"));   // MYSQL 3, OTHERS (the rest of the time) 1
        // The app parameter cart.items is summed with value 5, which becomes the parameter row's
        // count.
        assertEquals(5, sum(agent, APMDataTableType.INS_PARAM_DATA, "count"));
        assertEquals(3, sum(agent, APMDataTableType.ERRORS_RAW, "count"));   // IOException 2, HTTP 500 once
        List<JSONObject> exceptions = agent.host.getInsightUtil().getAppLogs("s247apmexceptions");
        assertEquals(2, exceptions.size());
        // Besides the exception records, the push also yields metric records in the
        // s247metricsapmdata app logs.
        assertFalse(agent.host.getInsightUtil().getAppLogs("s247metricsapmdata").isEmpty());
    }

    /** Background metrics, also of a path, name a background transaction (no "nd/..." HTTP one). */
    @Test
    void backgroundMetricsNameBackgroundTransactions() throws Exception {
        AgentPush agent = AgentPush.start();
        // Both entries sit under transaction/bckgrnd. The second one carries a path, yet it must
        // reuse the same background transaction, so exactly one name, nightly/report, is expected.
        push(agent, "[[{\"ns\":\"transaction/bckgrnd/nightly/report\",\"name\":\"bckgrnd\"},[900,100,500,2,0]],"
                + "[{\"ns\":\"transaction/bckgrnd/nightly/report\",\"name\":\"apdex\",\"path\":\"shop;billing\"},[900,100,500,2,0,0,0,0,0]]]");
        Map txns = names("get.transaction.byapp", agent);
        assertEquals(1, txns.size());
        assertTrue(txns.containsValue("nightly/report"));
        // The bckgrnd entry's count of 2 reaches the background-transaction time table.
        assertEquals(2, sum(agent, APMDataTableType.BGT_TIME_DATA, "count"));
        // The path entry is recorded as TXN_PATH with its path string kept exactly as sent.
        assertTrue(agent.host.getInsightUtil().getAppLogs("s247metricsapmdata").stream().anyMatch(r -> "TXN_PATH".equals(r.get("entitytype")) && "shop;billing".equals(r.get("path"))));
    }

    /** A web transaction's apdex of eight values (no error count) still gives its app-logs record. */
    @Test
    void eightApdexValuesGiveTheTransactionRecord() throws Exception {
        AgentPush agent = AgentPush.start();
        // This apdex array has eight values, one fewer than the other tests send, and its count of
        // 3 must still reach the web-transaction table.
        push(agent, "[[{\"ns\":\"transaction/http/api/orders\",\"name\":\"apdex\"},[[900,100,500,3,1.0,3,0,0],{}]]]");
        assertEquals(3, sum(agent, APMDataTableType.WT_APDEX_DATA, "count"));
        assertTrue(agent.host.getInsightUtil().getAppLogs("s247metricsapmdata").stream().anyMatch(r -> "TRANSACTIONS".equals(r.get("entitytype")) && "api/orders".equals(r.get("entityname"))));
    }

    /** Names past the user's limit are dropped; idle, overflow and malformed entries store nothing. */
    @Test
    void namesPastTheLimitAndEmptyEntriesAreDropped() throws Exception {
        // The limit is set only around the agent's start and cleared in finally, so the test
        // relies on the limit being taken at start. Clearing it keeps other tests unlimited.
        System.setProperty("apminsight.limit", "1");
        AgentPush agent;
        try {
            agent = AgentPush.start();
        } finally {
            System.clearProperty("apminsight.limit");
        }
        // With a limit of 1, transaction a is kept and b is dropped. Of a's two DB operations and
        // two logged errors, one each is stored. The all-zero apdex, the 0verf10w namespace and
        // the entry with no data array add nothing.
        push(agent, "[[{\"ns\":\"transaction/http/a\",\"name\":\"apdex\"},[[100,10,90,1,1.0,1,0,0,0],{\"logmetric\":{\"E1\":1,\"E2\":1}}]],"
                + "[{\"ns\":\"transaction/http/b\",\"name\":\"apdex\"},[[100,10,90,1,1.0,1,0,0,0],{}]],"
                + "[{\"ns\":\"transaction/http/a\",\"name\":\"db/SELECT/t1\"},[5,5,5,1]],"
                + "[{\"ns\":\"transaction/http/a\",\"name\":\"db/UPDATE/t2\"},[5,5,5,1]],"
                + "[{\"ns\":\"\",\"name\":\"apdex\"},[[0,0,0,0,0,0,0,0,0],{}]],"
                + "[{\"ns\":\"0verf10w\",\"name\":\"apdex\"},[[100,10,90,1,1.0,1,0,0,0],{}]],"
                + "[{\"ns\":\"transaction/http/c\",\"name\":\"apdex\"}]]");
        assertEquals(1, names("get.transaction.byapp", agent).size());
        assertEquals(1, sum(agent, APMDataTableType.WT_APDEX_DATA, "count"));
        assertEquals(1, sum(agent, APMDataTableType.DBO_TIME_DATA, "count"));
        assertEquals(1, sum(agent, APMDataTableType.ERRORS_RAW, "count"));
        // The application-wide apdex was all zeros, so no instance apdex row is stored.
        assertEquals(0, sum(agent, APMDataTableType.INS_APDEX_DATA, "count"));
    }
}
