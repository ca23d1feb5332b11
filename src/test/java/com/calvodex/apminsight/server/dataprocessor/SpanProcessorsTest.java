/*
 * Checks the trace paths that write span records into the s247apmtracedata app logs. OpenTelemetry
 * spans, grouped by instrumentation library, go through
 * DataProcessorAPI.processOpentelemetryTraces. AWS X-Ray BatchGetTraces answers go through
 * AWSxRayDataProcessor.processTraceData, where each segment carries its document as a JSON string.
 * Records are then found by span_id and checked for duration, root and error flags, exception
 * classes, service and linkage fields. Each test starts an agent first, so the host whose app logs
 * are read exists.
 */
package com.calvodex.apminsight.server.dataprocessor;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SpanProcessorsTest {

    /** OTLP spans of two libraries to the app-logs store; a span without parentSpanId is a root span. */
    @Test
    void opentelemetrySpansArePushed() throws Exception {
        AgentPush agent = AgentPush.start();
        // Span a1 runs from 1000000000 to 1002500000 ns, a difference of 2500000 ns that must come
        // out as duration 2.5, so durations are in milliseconds. Its parentSpanId is empty, while
        // b1 has no parentSpanId key at all.
        List libs = (List) JSONValue.parse("[{\"instrumentationLibrary\":{\"name\":\"io.opentelemetry.jdbc\",\"version\":\"1.2\"},\"spans\":["
                + "{\"spanId\":\"a1\",\"traceId\":\"t1\",\"startTimeUnixNano\":1000000000,\"endTimeUnixNano\":1002500000,\"name\":\"SELECT orders\",\"parentSpanId\":\"\",\"kind\":3,"
                + "\"status\":{\"code\":\"STATUS_CODE_ERROR\"},\"attributes\":[{\"key\":\"db.system\",\"value\":{\"stringValue\":\"postgresql\"}}],"
                + "\"events\":[{\"attributes\":[{\"key\":\"exception.type\",\"value\":{\"stringValue\":\"java.sql.SQLException\"}}]}]}]},"
                + "{\"instrumentationLibrary\":{\"name\":\"io.opentelemetry.http\",\"version\":\"1.0\"},\"spans\":[{\"spanId\":\"b1\",\"traceId\":\"t1\",\"name\":\"HTTP GET\"}]}]");
        // The service name and type are passed in rather than read from the spans, and shop must
        // come back as service_name.
        DataProcessorAPI.processOpentelemetryTraces(libs, "shop", "JAVA");

        List<JSONObject> rows = agent.host.getInsightUtil().getAppLogs("s247apmtracedata");
        assertEquals(2, rows.size());
        JSONObject row = rows.stream().filter(r -> "a1".equals(r.get("span_id"))).findFirst().get();
        // b1, with no parentSpanId key, counts as root just like a1 with an empty one.
        assertEquals(true, rows.stream().filter(r -> "b1".equals(r.get("span_id"))).findFirst().get().get("root"));
        assertEquals(2.5, ((Number) row.get("duration")).doubleValue());
        assertEquals("postgresql", row.get("type"));
        // The string status STATUS_CODE_ERROR sets the error flag.
        assertEquals(true, row.get("error"));
        assertEquals(true, row.get("root"));
        // exception_class collects the exception.type values of the span's events as a list.
        assertEquals("[\"java.sql.SQLException\"]", JSONValue.toJSONString(row.get("exception_class")));
        assertEquals("shop", row.get("service_name"));
    }

    /** The numeric error status marks a span as an error; an exception event with a boolean attribute keeps the span. */
    @Test
    void numericErrorStatusAndBooleanEventAttribute() throws Exception {
        AgentPush agent = AgentPush.start();
        // The status code here is the number 2, not a string. The single event mixes a string
        // attribute with a boolean one, and the span must still be stored with its exception.type
        // kept.
        List libs = (List) JSONValue.parse("[{\"instrumentationLibrary\":{\"name\":\"io.opentelemetry.http\",\"version\":\"1.0\"},\"spans\":["
                + "{\"spanId\":\"c1\",\"traceId\":\"t2\",\"name\":\"HTTP POST\",\"parentSpanId\":\"\",\"status\":{\"code\":2},"
                + "\"events\":[{\"attributes\":[{\"key\":\"exception.type\",\"value\":{\"stringValue\":\"java.io.IOException\"}},{\"key\":\"exception.escaped\",\"value\":{\"boolValue\":false}}]}]}]}]");
        DataProcessorAPI.processOpentelemetryTraces(libs, "shop", "JAVA");

        List<JSONObject> rows = agent.host.getInsightUtil().getAppLogs("s247apmtracedata");
        assertEquals(1, rows.size());
        assertEquals(true, rows.get(0).get("error"));
        assertEquals("[\"java.io.IOException\"]", JSONValue.toJSONString(rows.get(0).get("exception_class")));
    }

    /** An X-Ray BatchGetTraces answer: the segment and its subsegment become linked records; bad JSON stores nothing. */
    @Test
    void xrayTraceBecomesLinkedRecords() throws Exception {
        AgentPush agent = AgentPush.start();
        // Start and end times are fractional seconds. The subsegment's 1.25 must come back as
        // start_time 1250, so stored times are milliseconds.
        String document = "{\"id\":\"s1\",\"name\":\"checkout\",\"origin\":\"AWS::Lambda::Function\",\"trace_id\":\"1-abc\",\"start_time\":1.0,\"end_time\":2.5,"
                + "\"subsegments\":[{\"id\":\"ss1\",\"name\":\"DynamoDB\",\"start_time\":1.25,\"end_time\":1.75,\"aws\":{\"resource_names\":[\"orders\"]}}]}";
        JSONObject segment = new JSONObject();
        segment.put("Id", "s1");
        segment.put("Document", document);
        // The segment document is a string inside the Segments entry, so it is parsed a second
        // time after the answer.
        String answer = "{\"Traces\":[{\"Segments\":[" + segment.toJSONString() + "]}]}";

        assertTrue(AWSxRayDataProcessor.processTraceData(answer));
        List<JSONObject> rows = agent.host.getInsightUtil().getAppLogs("s247apmtracedata");
        assertEquals(2, rows.size());
        JSONObject sub = rows.stream().filter(r -> "ss1".equals(r.get("span_id"))).findFirst().get();
        // The subsegment's service_name is its first aws resource name, orders, not its own name
        // DynamoDB. origin_name and parent_id link it to segment s1.
        assertEquals("orders", sub.get("service_name"));
        assertEquals("checkout", sub.get("origin_name"));
        assertEquals("s1", sub.get("parent_id"));
        assertEquals(1250L, ((Number) sub.get("start_time")).longValue());

        // Malformed JSON makes processTraceData return false.
        assertFalse(AWSxRayDataProcessor.processTraceData("{\"Traces\":[ not json"));
        assertEquals(2, rows.size());
    }

    /** A segment without origin, whose parent is a subsegment, gets its own resource names. */
    @Test
    void xraySegmentUnderASubsegmentKeepsItsOwnResource() throws Exception {
        AgentPush agent = AgentPush.start();
        JSONObject top = new JSONObject();
        top.put("Id", "s1");
        top.put("Document", "{\"id\":\"s1\",\"name\":\"checkout\",\"origin\":\"AWS::Lambda::Function\",\"trace_id\":\"1-abc\",\"start_time\":1.0,\"end_time\":2.5,"
                + "\"subsegments\":[{\"id\":\"ss1\",\"name\":\"Lambda\",\"start_time\":1.25,\"end_time\":1.75,\"aws\":{\"resource_names\":[\"orders\"],\"function_arn\":\"arn:orders\"}}]}");
        JSONObject child = new JSONObject();
        child.put("Id", "s2");
        // s2 has no origin, and its parent_id ss1 is the Lambda subsegment of s1 in the same
        // trace.
        child.put("Document", "{\"id\":\"s2\",\"parent_id\":\"ss1\",\"name\":\"payments\",\"trace_id\":\"1-abc\",\"start_time\":1.3,\"end_time\":1.7,"
                + "\"aws\":{\"resource_names\":[\"payments\"],\"function_arn\":\"arn:payments\"},"
                + "\"subsegments\":[{\"id\":\"ss2\",\"name\":\"S3\",\"start_time\":1.4,\"end_time\":1.5}]}");
        assertTrue(AWSxRayDataProcessor.processTraceData("{\"Traces\":[{\"Segments\":[" + top.toJSONString() + "," + child.toJSONString() + "]}]}"));
        JSONObject row = agent.host.getInsightUtil().getAppLogs("s247apmtracedata").stream().filter(r -> "s2".equals(r.get("span_id"))).findFirst().get();
        // s2 must keep its own resource name and function ARN rather than taking those of the
        // subsegment ss1 above it.
        assertEquals("payments", row.get("service_name"));
        assertEquals("arn:payments", row.get("resource_arn"));
    }
}
