/*
 * Pushes one metric payload and two transaction traces for a fresh agent through the data
 * processors, then checks which rows ApplogsQueryAPI returns under different filters, orderings,
 * paging and negation.
 */
package com.calvodex.apminsight.framework.applogs;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.server.dataprocessor.AgentPush;
import com.calvodex.apminsight.server.dataprocessor.MetricDataProcessor;
import com.calvodex.apminsight.server.dataprocessor.TransactionTraceProcessor;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ApplogsQueryAPITest {

    /**
     * Builds a one-trace payload for transaction/http/api/orders with a single method call lasting
     * the whole response time. For start 1000, responseTime 5000 and httpCode 200, the header
     * holds s_time 1000, r_time 5000 and httpcode 200.
     */
    private static List trace(long start, long responseTime, int httpCode) {
        return (List) JSONValue.parse("[[{\"t_name\":\"transaction/http/api/orders\",\"r_time\":" + responseTime + ",\"s_time\":" + start + ",\"httpcode\":" + httpCode + ","
                + "\"exact_url\":\"/api/orders\",\"http_method_name\":\"GET\"},[" + start + ",\"OrderServlet.doGet\",\"JAVA\"," + responseTime + "," + responseTime + ",{}]]]");
    }

    /** Traces and exceptions pushed by the processors, read back with filters, sort and range. */
    @Test
    void pushedTracesAndExceptionsAreQueried() throws Exception {
        AgentPush agent = AgentPush.start();
        long now = System.currentTimeMillis();
        // The logmetric entry records java.io.IOException with a count of 2. The exception query
        // later finds it as one row.
        new MetricDataProcessor(agent.appId, agent.insId, (List) JSONValue.parse("[[{\"ns\":\"transaction/http/api/orders\",\"name\":\"apdex\"},"
                + "[[1200,10,300,4,1.0,3,1,0,1],{\"logmetric\":{\"java.io.IOException\":2}}]]]"), new OperationContext(now)).run();
        // The two traces differ in response time (5000 ms against 3000 ms) and in status (200
        // against 500), so ordering and the status filter each give a distinct answer.
        new TransactionTraceProcessor(agent.appId, agent.insId, trace(now - 2000, 5000, 200), new OperationContext(now)).run();
        new TransactionTraceProcessor(agent.appId, agent.insId, trace(now - 1000, 3000, 500), new OperationContext(now)).run();
        // The window spans a minute either side of now, so it covers both trace starts, now-2000
        // and now-1000.
        Long[] window = {now - 60000, now + 60000};

        // Element 4 of each row is the response time as a double. Sorted by responsetime, the 5000
        // ms trace comes first.
        List<Object[]> slowestFirst = ApplogsQueryAPI.executeTraceQuery("applicationid=" + agent.appId, window, 10, "responsetime");
        assertEquals(2, slowestFirst.size());
        assertEquals(5000.0, slowestFirst.get(0)[4]);

        // Both traces match, so total_count is 2, but the page holds only one row. In ascending
        // order that row is the 3000 ms trace.
        JSONObject page = ApplogsQueryAPI.executeTraceFilterQuery("transactionname=\"api/orders\" and httpstatuscode in (200,500)", window, 1, 1, "responsetime", "ASC");
        assertEquals(2, ((Number) page.get("total_count")).intValue());
        assertEquals(3000.0, ((List<Object[]>) page.get("traces")).get(0)[4]);
        assertTrue(ApplogsQueryAPI.executeTraceQuery("applicationid!=" + agent.appId, window).isEmpty());

        // The count of 2 in the metric payload yields a single exception row, not two.
        JSONArray exceptions = ApplogsQueryAPI.executeExceptionQuery("applicationid=" + agent.appId + " and exceptionname=java.io.IOException", window);
        assertEquals(1, exceptions.size());
    }
}
