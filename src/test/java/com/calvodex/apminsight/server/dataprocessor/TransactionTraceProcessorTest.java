/*
 * Tests the path of a transaction trace from an agent batch to storage and push. In each test, a
 * metric batch is run first so that transaction/http/api/orders exists for the instance. A slow
 * trace of that transaction then leaves three results: a JSON file under the instance's trace
 * directory, a row in the application's TRACE_INFO META partition, and trace and span documents
 * read back from the host's insight util. Fast traces, traces of unregistered names and traces of
 * unknown ids push nothing. The last test checks the id-list format on its own.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

class TransactionTraceProcessorTest {

    /**
     * Builds a one-trace batch. The header map carries the name, response time and start time, and
     * extra is pasted raw inside that map, so it must be empty or begin with a comma. The header
     * is followed by a root span lasting responseTime and one SELECT child span that starts 10 ms
     * later and lasts 1000, so each trace yields two spans.
     */
    private static List trace(String name, long start, long responseTime, String extra) {
        return (List) JSONValue.parse("[[{\"t_name\":\"" + name + "\",\"r_time\":" + responseTime + ",\"s_time\":" + start + ",\"httpcode\":200,"
                + "\"exact_url\":\"/api/orders?id=7\",\"http_method_name\":\"GET\",\"trace_id\":\"t-1\"" + extra + "},"
                + "[" + start + ",\"OrderServlet.doGet\",\"JAVA\"," + responseTime + ",4000,{},[[" + (start + 10) + ",\"SELECT orders\",\"POSTGRES\",1000,1000,{\"query\":\"select * from orders\"}]]]]]");
    }

    /** A slow trace of a connected instance: its file is written, its TRACE_INFO row stored, the trace and its spans pushed, the request attribute (defined through ApmInsightMOCreater) evaluated. */
    @Test
    void slowTraceIsWrittenStoredAndPushed() throws Exception {
        AgentPush agent = AgentPush.start();
        APMRequestAttribute tenant = APMRequestAttribute.fromJSON("{\"name\":\"Tenant\",\"data_type\":1,\"es_field\":\"tenant\","
                + "\"criteria\":\"[{\\\"type\\\":0,\\\"request\\\":{\\\"httpMethod\\\":\\\"GET\\\"}}]\",\"condition\":\"AND\",\"is_sensitve\":false,"
                + "\"data_sources\":[{\"source_type\":3,\"parameter_name\":\"x-tenant\",\"priority\":1,\"processing\":[]}]}");
        tenant.setUserId(1L);
        assertTrue(ApmInsightMOCreater.createRequestAttribute(tenant, tenant.getCriteria()));   // as the user defines it
        long now = System.currentTimeMillis();
        // Registers the transaction before any trace arrives; without it the trace counts as an
        // unknown transaction and is skipped, as the next test shows.
        new MetricDataProcessor(agent.appId, agent.insId, (List) JSONValue.parse("[[{\"ns\":\"transaction/http/api/orders\",\"name\":\"apdex\"},[[1200,10,300,4,1.0,3,1,0,0],{}]]]"), new OperationContext(now)).run();

        // as receiveData hands a trace batch on once the licence allows
        DataProcessorAPI.processTraceData(agent.appId, agent.insId, trace("transaction/http/api/orders", now, 5000, ",\"http_headers\":{\"x-tenant\":[\"acme\"]}"), new OperationContext(now));

        String date = APMInsightConstants.TRACE_DIR_FMT.format(now);
        // The file sits in a per-day directory under the instance's trace home and is named from
        // the instance id, a literal 1 and the trace's start time now.
        File file = new File(APMInsightConstants.INS_TRACE_HOME_PREFIX + agent.insId + File.separator + date, agent.insId + "_1_" + now + ".json");
        assertTrue(file.isFile(), file.toString());
        // TRACE_INFO is partitioned as META data only; its RAW lookup returns null in
        // DefaultPartitionHandlerTest.
        String table = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.TRACE_INFO, DataType.META, agent.appId);
        assertEquals(5000, ((Number) SQLQueryAPI.getFirstValue("SELECT responsetime FROM " + table, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter())).intValue());
        List<JSONObject> traces = agent.host.getInsightUtil().getAppLogs("s247apmtraces");
        assertEquals(1, traces.size());
        assertEquals("acme", traces.get(0).get("tenant"));
        List<JSONObject> spans = agent.host.getInsightUtil().getAppLogs("s247apmsamplingtrace");
        assertEquals(2, spans.size());
        // The child SELECT span lasts 1000 and the root span lasts the response time of 5000;
        // sorting makes the check independent of push order.
        assertEquals(List.of(1000L, 5000L), spans.stream().map(span -> ((Number) span.get("dur")).longValue()).sorted().toList());
    }

    /** A fast trace, one for an unknown transaction, one without a namespace and one for an unknown application are skipped. */
    @Test
    void fastUnknownAndOverflowTracesAreSkipped() throws Exception {
        AgentPush agent = AgentPush.start();
        long now = System.currentTimeMillis();
        new MetricDataProcessor(agent.appId, agent.insId, (List) JSONValue.parse("[[{\"ns\":\"transaction/http/api/orders\",\"name\":\"apdex\"},[[1200,10,300,4,1.0,3,1,0,0],{}]]]"), new OperationContext(now)).run();
        // The three are skipped for different reasons: a 50 ms response, a name no metric
        // registered, and a name without the transaction/http/ prefix.
        for (List each : new List[]{trace("transaction/http/api/orders", now, 50, ""), trace("transaction/http/api/unknown", now, 5000, ""), trace("api/orders", now, 5000, "")}) {
            new TransactionTraceProcessor(agent.appId, agent.insId, each, new OperationContext(now)).run();
        }
        // Ids offset by 100 belong to no created application or instance.
        new TransactionTraceProcessor(agent.appId + 100, agent.insId + 100, trace("transaction/http/api/orders", now, 5000, ""), new OperationContext(now)).run();
        assertTrue(agent.host.getInsightUtil().getAppLogs("s247apmtraces").isEmpty());
    }

    /** A trace's id list past its limit keeps the first ids (the smallest), whatever their values. */
    @Test
    void idListPastTheLimitKeepsTheFirstIds() throws Exception {
        AgentPush agent = AgentPush.start();
        TreeSet<Long> ids = new TreeSet<>();
        for (long id = 1001; id <= 1025; id++) {
            ids.add(id);
        }
        // An empty trace list suffices because only the formatter is called. The TreeSet iterates
        // ascending, so the 20 kept ids are 1001 to 1020.
        String stored = new TransactionTraceProcessor(agent.appId, agent.insId, List.of(), new OperationContext(System.currentTimeMillis())).toMultiValueFormat(ids, 20L);
        assertTrue(stored.startsWith("_1001__1002_"));
        assertTrue(stored.endsWith("_1020_"));
        // Each id is wrapped in underscores, giving "_1001__1002_..._1020_"; splitting on "__"
        // yields exactly 20 pieces.
        assertEquals(20, stored.split("__").length);
    }
}
